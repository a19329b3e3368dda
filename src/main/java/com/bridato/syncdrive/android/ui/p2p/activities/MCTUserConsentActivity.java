/*
 * Shows a data collection consent screen where Continue stays disabled until the data use
 * disclosure box is checked, while the analytics box is optional. onCreate sets up the action bar
 * and then initializeConsentUI, which finds the views and calls validateUserSelection to wire the
 * two check boxes; their listeners keep the boolean fields in step with the boxes. On Continue
 * both choices are stored as "yes" or "no" and recorded, then navigateToHomeScreen picks the next
 * screen; the exit link leaves the app instead.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.activities.ContentTransferBaseActivity;
import com.bridato.syncdrive.android.ui.p2p.MobileContentTransferIntro;
import com.bridato.syncdrive.android.ui.p2p.activities.util.ActivityHelper;

public class MCTUserConsentActivity extends ContentTransferBaseActivity {

    private static final String TAG = "MCT_UserConsent";
    Button continueButton;
    TextView exitButtonTextView;
    TextView consentTextView;
    CheckBox dataAnalyticsCheck;
    TextView dataAnalyticsMessage;

    /**
     * Starts false, so an untouched analytics box is saved as "no" when Continue is pressed.
     */
    boolean dataAnalyticsChecked = false;
    CheckBox dataUseDisclosureCheck;
    /**
     * Set only by the disclosure listener, which also toggles Continue, so this is true whenever
     * Continue can be clicked.
     */
    boolean dataUseDisclosureChecked = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mct_data_collection_user_consent);
        setActionBarTitle(R.string.mct_consent_title);
        // A boolean resource chooses between showing the two chart icons in the action bar and
        // just hiding the back navigation button.
        if (getResources().getBoolean(R.bool.isAnalyticsIconsRequired)) {
            showActionBarIcons(R.drawable.ic_data_barchart, R.drawable.ic_data_piechart, R.string.mct_consent_title, R.string.mct_consent_title, false, false);
        } else {
            hideBackNavigationButton();
        }
        // Runs after setContentView, because the view lookups in initializeConsentUI need the
        // inflated layout.
        initializeConsentUI();
    }

    private void initializeConsentUI() {
        continueButton = findViewById(R.id.continueButton);
        exitButtonTextView = findViewById(R.id.exitButton_Textview);
        consentTextView = findViewById(R.id.consent_text);
        String consentText = getString(R.string.mct_data_collection_constent_text);
        // Rendered through Html.fromHtml so markup in the string resource shows as formatted text.
        consentTextView.setText(Html.fromHtml(consentText));
        // continueButton must be assigned before this call, because validateUserSelection disables
        // it without a null check.
        validateUserSelection();
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mLog.d(TAG, "Allow/Accepted Data Use Disclosure");
                // Both choices are saved before recording and navigating, so the stored values
                // match the boxes at the moment of the click.
                saveUserConsentSelection(dataAnalyticsChecked ? "yes" : "no");
                saveDataUseDisclosure(dataUseDisclosureChecked ? "yes" : "no");
                recordUserConsentSelection();
                navigateToHomeScreen();
            }
        });

        exitButtonTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mLog.d(TAG, "Do not Allow Data Collection and Exit app");
                // Neither choice is saved on this path.
                doExitApp();
            }
        });
    }

    /**
     * Continue starts disabled and only the disclosure box's listener turns it on or off, so the
     * analytics box never blocks moving on.
     */
    public void validateUserSelection() {
        dataAnalyticsMessage = findViewById(R.id.dataAnalyticsMessage);
        // The app label fills the format argument of the analytics message.
        String dataAnalyticsText = getString(R.string.data_analytics_message, getString(R.string.application_label));
        dataAnalyticsMessage.setText(dataAnalyticsText);
        continueButton.setEnabled(false);
        dataAnalyticsCheck = findViewById(R.id.dataAnalyticsCheck);
        dataAnalyticsCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.d(TAG, "onCheckedChanged: Data Analytics : checked == " + isChecked);
                dataAnalyticsChecked = isChecked;
            }
        });

        dataUseDisclosureCheck = findViewById(R.id.dataUseDisclosureCheck);
        dataUseDisclosureCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.d(TAG, "onCheckedChanged: Data Use Disclosure : checked == " + isChecked);
                dataUseDisclosureChecked = isChecked;
                if (continueButton != null) {
                    continueButton.setEnabled(isChecked);
                }
            }
        });
    }

    public void navigateToHomeScreen() {
        // The configured opco decides the next screen: "att" goes to the AT&T overview, others to the intro.
        String opco = getResources().getString(R.string.mct_data_collector_opco);
        if(!opco.isEmpty() && opco.equalsIgnoreCase("att")) {
            ActivityHelper.launchClearTop(MCTUserConsentActivity.this,
                    ATTOverviewTransferActivity.class);
        } else {
            startActivity(MobileContentTransferIntro.class);
        }
    }

    @Override
    protected Object getTag() {
        return TAG;
    }
}
