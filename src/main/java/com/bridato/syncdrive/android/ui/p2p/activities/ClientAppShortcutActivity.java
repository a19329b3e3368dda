/*
 * Shows the app shortcuts found in the restored data as a selectable list and puts each chosen one
 * on the home screen as a shortcut that opens the app's store page. Afterwards it moves on to the
 * transfer summary. The list is loaded from RestoreManager when the screen opens. It is loaded
 * again whenever the RESTORE_APP_SHORTCUTS preferences record a restore time later than this
 * activity's start. The Continue button, onResume and the empty-list path all call
 * navigateToSummaryScreen, which uses labelNum as a cursor into a snapshot of the selection: on
 * Android O and later it pins one shortcut per call, while older versions broadcast every shortcut
 * at once and jump past the end.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.Toast;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.activities.ContentTransferBaseActivity;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails;
import com.bridato.syncdrive.android.ui.p2p.adapters.MctAppShortcutAdapter;
import com.minonia.mct.sdk.content.restore.RestoreManager;
import com.minonia.p2p.containers.ApplicationShortcut;

import java.util.ArrayList;

public class ClientAppShortcutActivity extends ContentTransferBaseActivity implements MctAppShortcutAdapter.OnItemListener {

    protected final static String TAG = ClientAppShortcutActivity.class.getSimpleName();

    private Switch selectAll;
    private Button continueButton;
    private ListView appShortcutList;
    private MctAppShortcutAdapter mShortcutAdapter;
    /**
     * Snapshot of the selected items taken on the first step of navigateToSummaryScreen; later
     * steps index into it, so later changes to the list do not move the cursor.
     */
    private ArrayList<ApplicationShortcut> ashSelection;
    /**
     * Set only when the user presses OK in the restore dialog; until then every select action
     * shows the dialog again.
     */
    private boolean isAlertMessageDisplyed = false;
    private SharedPreferences sprefs = null;
    private SharedPreferences.OnSharedPreferenceChangeListener mSprefListener = null;
    /**
     * Compared with the restore time stored in preferences, so only restores finished after this
     * screen opened reload the list.
     */
    private long      initTime;

    private String    LABEL_PREFIX = "Install";
    private String    ownPackageName;
    /**
     * Step counter for navigateToSummaryScreen: 0 means no shortcut has been handled yet, and any
     * value above the selection size means the summary screen may open.
     */
    private int       labelNum = 0;
    private Context   ctx;
    private PackageManager pm;
    /**
     * Read from the launch intent and forwarded to the summary screen only when it equals 225.
     */
    public  int       reason = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initTime = System.currentTimeMillis();
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if (bundle.containsKey("stop_summary_type")) {
                reason = bundle.getInt("stop_summary_type");
            }
        }

        setContentView(R.layout.mct_app_shortcut_layout);
        appShortcutList = (ListView) findViewById(R.id.appShortcut_List);

        hideBackNavigationButton();
        setActionBarTitle(getString(R.string.mct_transfer_applications_shortcuts_title));

        // The switch and button fields must be set before inflateShortcutsAdapter enables or
        // disables them; its null checks would otherwise skip them silently. Passing false makes
        // an empty list show a wait toast instead of leaving the screen.
        initShortcutInfoBase();
        initializeAppShortcut();
        inflateShortcutsAdapter(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A value above zero means a shortcut sequence has started, so each return to this screen
        // advances it by one step.
        if (labelNum > 0) {
            navigateToSummaryScreen();
        }
    }

    @Override
    protected void onDestroy() {
        // The listener is held in a field so the same instance can be unregistered here.
        if (mSprefListener != null) {
            sprefs.unregisterOnSharedPreferenceChangeListener(mSprefListener);
            mSprefListener = null;
        }
        super.onDestroy();
    }

    private SharedPreferences.OnSharedPreferenceChangeListener getSprefListener() {
        if (mSprefListener == null) {
            mSprefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

                @Override
                public void onSharedPreferenceChanged ( SharedPreferences prefs, String key){
                    mLog.d(TAG, "shared event: key=%s", key);
                    if (key.equalsIgnoreCase("RESTORED_SHORTCUTS_TIME")) {
                        // A missing value reads as 0, which never passes the time check below.
                        long updTime = prefs.getLong(key, 0);
                        mLog.d(TAG, "shared event: upd time=%d, activity init time=%d", updTime, initTime);
                        if (updTime > initTime) {
                            // Passing true here means that an empty list after extraction has
                            // finished leaves the screen with a toast instead of waiting.
                            ClientAppShortcutActivity.this.inflateShortcutsAdapter(true);
                            if (ClientAppShortcutActivity.this.mShortcutAdapter != null) {
                                ClientAppShortcutActivity.this.mShortcutAdapter.notifyDataSetChanged();
                                mLog.d(TAG, "Alerted that underlying data has changed...");
                            }
                        }
                    }
                }
            };
        }
        return mSprefListener;
    }

    public void initializeAppShortcut() {
        // Registering here makes restore updates written by other components trigger a reload
        // through getSprefListener.
        sprefs = getApplicationContext().getSharedPreferences("RESTORE_APP_SHORTCUTS", Context.MODE_PRIVATE);
        sprefs.registerOnSharedPreferenceChangeListener( getSprefListener() );
        
        selectAll = (Switch) findViewById(R.id.appShortcut_selection_switch);
        selectAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {


            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mLog.d(TAG, "Select All : " + isChecked);
                // Any change to the switch, including the one made from OnItemCheckedChanged, can
                // show the restore dialog.
                showAppShortcutRestoreMessage();
                if (mShortcutAdapter != null) {
                    if (isChecked) {
                        mShortcutAdapter.setSelectAll(isChecked);
                    } else if (mShortcutAdapter.getSelectedItems().size() == mShortcutAdapter.getCount()) {
                        mShortcutAdapter.setSelectAll(isChecked);
                    }
                    mShortcutAdapter.notifyDataSetChanged();
                }
            }
        });

        continueButton = (Button) findViewById(R.id.appShortcutContinueButton);
        continueButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                navigateToSummaryScreen();
            }

        });
    }

    private void enableSwitchAllContinueButton(boolean enalbed) {
        if( this.selectAll != null ) {
            this.selectAll.setEnabled(enalbed);
        }
        if( this.continueButton != null ) {
            this.continueButton.setEnabled(enalbed);
        }
    }

    /**
     * Each call handles one step. For 2 selected items on O or later, Continue pins item 0 and
     * sets labelNum to 1, and the next onResume pins item 1 and sets it to 2. The third call finds
     * no item left and raises labelNum to 3, which exceeds the size 2 and opens the summary. An
     * empty selection goes straight from 0 to 1 and leaves.
     */
    protected void navigateToSummaryScreen() {

        if (mShortcutAdapter != null) {
            // Only the first step refreshes the label prefix and takes the selection snapshot.
            if( labelNum == 0 ) {
                initShortcutInfoBase();
                ashSelection = mShortcutAdapter.getSelectedItems();
            }
            if( ashSelection != null && labelNum < ashSelection.size() ) {
                ApplicationShortcut  appshort = ashSelection.get(labelNum);
                mLog.d(TAG, "AppShort on %s device: label=%s, package=%s, selected=%b", Build.MODEL,
                        appshort.getShortLabel(),
                        appshort.getPackageName(),
                        appshort.isChecked());

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    addShortcut(appshort);
                    labelNum++;
                } else {
                    for (ApplicationShortcut ash : ashSelection) {
                        oldShortcutInstallation(ash);
                    }
                    // Size plus one is already above the size, so the check below leaves on this
                    // same call.
                    labelNum = ashSelection.size() + 1;
                }
            } else {
                // want to get out
                mLog.d(TAG, "want to get out of this crap: %d were installed", labelNum++);
            }
        }
        // With no adapter or no snapshot, ashSelection stays null and the summary opens at once.
        if( ashSelection == null || ashSelection.size() < labelNum ) {
            mLog.v(TAG, "navigateToTransferSummaryScreen");
            Intent intent = new Intent(getApplicationContext(), ClientTransferSummaryActivity.class);
            // Clearing the task leaves nothing behind the summary screen to go back to.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            if (reason == 225) {
                intent.putExtra("stop_summary_type", reason);
            }
            startActivity(intent);
        }
    }

    
    private void inflateShortcutsAdapter(boolean withNoShortcutsMessage) {
        mLog.d(TAG, "inflateShortcutsAdapter() - START");
        // Any null or empty result counts as "no shortcuts yet", and the outcome depends on the
        // flag.
        ArrayList<ApplicationShortcut> listOfAppShortcuts = RestoreManager.getAppShortcuts();

        if (listOfAppShortcuts != null && listOfAppShortcuts.size() > 0) {
            // A fresh adapter replaces the old one on each reload, so earlier check marks are not
            // kept.
            mShortcutAdapter = new MctAppShortcutAdapter(this,this,mLog);
            mShortcutAdapter.addAll(listOfAppShortcuts);
            appShortcutList.setAdapter(mShortcutAdapter);
            enableSwitchAllContinueButton(true);
        } else if (withNoShortcutsMessage) {
            Toast.makeText(this, R.string.mct_no_original_shortcuts, Toast.LENGTH_LONG).show();
            // Raising labelNum first makes navigateToSummaryScreen leave even when an adapter from
            // an earlier load exists.
            labelNum++;
            navigateToSummaryScreen();
        } else {
            enableSwitchAllContinueButton(false);
            Toast.makeText(this, R.string.mct_wait_for_shorts_extracted, Toast.LENGTH_SHORT).show();
        }
        mLog.d(TAG, "inflateShortcutsAdapter() - END");
    }

    /**
     * Keeps the "select all" switch in step with the checked state of the list items.
     */
    @Override
    public void OnItemCheckedChanged(ApplicationShortcut appShort, boolean isChecked) {
        mLog.d(TAG, "OnItemCheckedChanged : " + isChecked);
        if (isChecked == true) {
            showAppShortcutRestoreMessage();
        }

        if (appShort != null) {
            appShort.setChecked(isChecked);
            Switch appShortcutSelectAll = (Switch) findViewById(R.id.appShortcut_selection_switch);
            // Setting the switch runs its own listener: checking it selects every item, and
            // unchecking it clears the selection only when all items are still counted as
            // selected.
            if (mShortcutAdapter.getSelectedItems().size() == mShortcutAdapter.getCount()) {
                appShortcutSelectAll.setChecked(true);
            } else {
                appShortcutSelectAll.setChecked(false);
            }
        }
    }

    private void showAppShortcutRestoreMessage() {
        mLog.d(TAG, "showAppShortcutRestoreMessage");
        if (isAlertMessageDisplyed == false) {
            Resources res = getResources();
            String title = res.getString(R.string.mct_transfer_app_details);
            String app_name = res.getString(R.string.mct_integrated_application_label);
            String message = this.getString(R.string.mct_transfer_app_notification, app_name, app_name);
            // The app label fills both placeholders of the notification text.
            DialogDetails dd = new DialogDetails(this, DialogDetails.MessageType.ERROR, title, message, res.getString(R.string.ok), null);

            dd.setPositiveButtonListener(new android.content.DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The flag is set only from the OK button, so closing the dialog any other way
                    // lets it appear again.
                    isAlertMessageDisplyed = true;
                    dialog.cancel();
                }
            });
            dd.setMultiStyleHTMLText(true);
            mDialogFactory.createGenericAlertDialog(dd).show();
        }
    }

    @Override
    protected Object getTag() {
        return "MCT_AppShortcutTarget";
    }

    private void initShortcutInfoBase() {
        // The trailing space separates the prefix from the app label in createShortcutLabel.
        LABEL_PREFIX = getResources().getString(R.string.mct_install_app_shortcut_prefix) + " ";
        ownPackageName = getPackageName();
        pm = getPackageManager();
        ctx = this;
    }

    private String createShortcutID(String pName) {
        // One id per target package, so pinning the same package again reuses the same shortcut
        // id.
        return ownPackageName + "-" + pName;
    }

    private CharSequence createShortcutLabel(String label) {
        return LABEL_PREFIX + label;
    }

    @SuppressLint("NewApi")
    private void addShortcut(ApplicationShortcut appshort) {
        ShortcutInfoCompat pinShortcutInfo =
                new ShortcutInfoCompat.Builder(ctx, createShortcutID(appshort.getPackageName()))
                        .setShortLabel(createShortcutLabel(appshort.getShortLabel())) // short label
                        .setIcon(IconCompat.createWithBitmap(appshort.getIcon())) // icon
                        .setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appshort.getPackageName()))) // launch intent ("how to open app")
                        .build();        // build the shortcut info

        // When pinning is unsupported the step is only logged, but navigateToSummaryScreen still
        // counts it.
        if (ShortcutManagerCompat.isRequestPinShortcutSupported(ctx)) {
            boolean rc = ShortcutManagerCompat.requestPinShortcut(ctx, pinShortcutInfo, null);
            mLog.d(TAG, "tried to pin %s(%d). rc=%b", createShortcutLabel(appshort.getShortLabel()), labelNum, rc);
        } else {
            mLog.d(TAG, "pinned Shortcut is not supported here, osVer=%s(%d)", Build.VERSION.CODENAME, Build.VERSION.SDK_INT);
        }
    }

    private void oldShortcutInstallation(ApplicationShortcut appshort) {
        Intent intent = new Intent();

        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appshort.getPackageName())));
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, createShortcutLabel(appshort.getShortLabel()));
        intent.putExtra(Intent.EXTRA_SHORTCUT_ICON, appshort.getIcon());
        // Legacy launchers read this extra to avoid creating a second shortcut with the same name.
        intent.putExtra("duplicate", false);

        intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        ctx.sendBroadcast(intent);
        mLog.d(TAG, "sent broadcast to install shortcut for %s(%d)", createShortcutLabel(appshort.getShortLabel()), labelNum);
    }
}
