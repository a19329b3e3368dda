package com.bridato.syncdrive.android.ui.gui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bridato.syncdrive.android.model.configuration.DebugProperties;
import com.bridato.syncdrive.android.model.util.ToastFactory;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.p2p.activities.MctContentRetrievingAbstractActivity;
import com.minonia.mct.sdk.pairing.qr.QRCode;
import com.minonia.mct.ui.adapters.ContentSelectionAdapter;
import com.minonia.mct.ui.adapters.MctSelection;
import com.minonia.p2p.containers.Item;
import com.minonia.p2p.containers.TransferableCategory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

/**
 * The content picker: lists the categories of the other phone's inventory with their counts and
 * sizes, lets the user switch each one on or off, and writes the choice into the inventory (the
 * filter of what the transfer fetches) before the transfer starts. Messages need this app to be
 * the default messaging app; when the user declines, they are left out.
 */
public abstract class AbstractSelectDynamicContentActivity extends MctContentRetrievingAbstractActivity implements
        ContentSelectionAdapter.OnItemListener {

    private static final String LOG_TAG = "SelectDynamicContent";
    public static final int REQUEST_CODE_DEFAULT_MESSAGING_APP = 31;
    /** Inventory timespan for "all of it". */
    protected static final int TIMESPAN_ALL = -1;
    private static final String[] MESSAGE_KEYS = { "sms.sync", "mms.sync", "mms.sync.attachments", "messages.sync" };

    @Inject
    protected DebugProperties mDebugProperties;
    @Inject
    protected ToastFactory mToastFactory;

    protected ContentSelectionAdapter mSelectionAdapter;
    protected ListView mListView;
    protected TextView mSummaryTextView;
    protected TextView mErrorTextView;
    protected Button mTransferButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        mListView = new ListView(this);
        mListView.setId(R.id.items);
        root.addView(mListView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        mSummaryTextView = new TextView(this);
        mSummaryTextView.setId(R.id.contentEstSizeText);
        root.addView(mSummaryTextView);
        mErrorTextView = new TextView(this);
        mErrorTextView.setId(R.id.contentError);
        mErrorTextView.setVisibility(View.GONE);
        root.addView(mErrorTextView);
        mTransferButton = new Button(this);
        mTransferButton.setId(R.id.next_btn);
        mTransferButton.setText(R.string.mct_button_contuine);
        mTransferButton.setEnabled(false);
        mTransferButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTransferClicked();
            }
        });
        root.addView(mTransferButton);
        setContentView(root);

        mSelectionAdapter = new ContentSelectionAdapter(this, this, R.layout.mct_content_selection_item,
                getString(R.string.client), mLog);
        mSelectionAdapter.setIsDisplaySize(true);
        mListView.setAdapter(mSelectionAdapter);
    }

    /**
     * Called when the user confirms the choice; the transfer screen comes next.
     */
    protected abstract void startTransferScreen();

    /**
     * Fills the list from the inventory retrieved from the other phone, leaving out what the
     * source's OS cannot send.
     */
    protected void populateSelection(QRCode.Os sourceOs) {
        ArrayList<MctSelection> selection = filterSelection(buildSelection(), sourceOs);
        final List<String> order = Arrays.asList(getResources().getStringArray(R.array.mct_transfer_classes_ordered_list));
        Collections.sort(selection, new Comparator<MctSelection>() {
            @Override
            public int compare(MctSelection a, MctSelection b) {
                return rank(order, a.getKey()) - rank(order, b.getKey());
            }
        });
        mSelectionAdapter.setNotifyOnChange(false);
        mSelectionAdapter.clear();
        for (MctSelection item : selection) {
            mSelectionAdapter.add(item);
        }
        mSelectionAdapter.notifyDataSetChanged();
        updateSummary();
    }

    private static int rank(List<String> order, String key) {
        int index = order.indexOf(key);
        return index < 0 ? order.size() : index;
    }

    /**
     * One row a category: the standard categories (SMS, MMS and their attachments joined as
     * messages), then the media categories.
     */
    protected ArrayList<MctSelection> buildSelection() {
        ArrayList<MctSelection> list = new ArrayList<MctSelection>();
        ArrayList<String> keys = new ArrayList<String>();
        int messagesCount = 0;
        long messagesSize = 0;
        Map<String, Item> standardItems = mMobileContentTransfer.getStandardCategoryListFromInventory();
        if (standardItems != null) {
            for (Map.Entry<String, Item> entry : standardItems.entrySet()) {
                String key = entry.getKey();
                Item item = entry.getValue();
                if ("sms.sync".equals(key) || "mms.sync".equals(key)) {
                    messagesCount += item.getCount();
                    messagesSize += item.getSizeInBytes();
                } else if ("mms.sync.attachments".equals(key)) {
                    messagesSize += item.getSizeInBytes();
                } else if (isCloudContent(key)) {
                    if (item.getCount() > 0) {
                        String name = getCategoryName(key, false);
                        list.add(new MctSelection(key, name, item.getCount(), getCategoryIcon(key),
                                MctSelection.SelectionType.NON_TRANSFERABLE, name));
                        keys.add(key);
                    }
                } else if (!"messages.sync".equals(key)) {
                    list.add(newSelection(key, item.getCount(), item.getSizeInBytes()));
                    keys.add(key);
                }
            }
        }
        if (messagesCount > 0) {
            list.add(newSelection("messages.sync", messagesCount, messagesSize));
            keys.add("messages.sync");
        }
        List<TransferableCategory> media = mMobileContentTransfer.getCategoryListFromInventory(TIMESPAN_ALL, false);
        if (media != null) {
            for (TransferableCategory category : media) {
                if (!keys.contains(category.getName())) {
                    list.add(newSelection(category.getName(), category.getCount(), category.getSizeInBytes()));
                    keys.add(category.getName());
                }
            }
        }
        return list;
    }

    private MctSelection newSelection(String key, int count, long size) {
        // A category with items starts switched on.
        return new MctSelection(key, getCategoryName(key, false), count, 0, size, count > 0, getCategoryIcon(key),
                mMobileContentTransferUtils.readableFileSize(size));
    }

    /**
     * Shows the size of the choice; the transfer can start when something is chosen and it fits
     * in the free space of this phone.
     */
    protected void updateSummary() {
        long size = mSelectionAdapter.getSizeInBytes();
        int count = mSelectionAdapter.getCheckedCount();
        mSummaryTextView.setText(getString(R.string.label_mobiletransfer_transfer_est_size) + " "
                + mMobileContentTransferUtils.readableFileSize(size));
        boolean fits = size <= getAvailableSpace();
        mErrorTextView.setText(fits ? "" : getString(R.string.snt_label_mobiletransfer_transfer_error_msg_space));
        mErrorTextView.setVisibility(fits ? View.GONE : View.VISIBLE);
        mTransferButton.setEnabled(count > 0 && fits);
    }

    protected long getAvailableSpace() {
        return mMobileContentTransferUtils.getAvailableSpace(mMobileContentTransferUtils.getDestination());
    }

    @Override
    public void onConnected(int type) {
        // the list stays as it is
    }

    /**
     * The link to the other phone dropped while choosing: nothing can be fetched any more.
     */
    @Override
    public void onDisconnected() {
        if (!isOTGModeActive()) {
            dismissProgressDialog();
            mTransferButton.setEnabled(false);
            showLostConnectionDialog();
        }
    }

    @Override
    public void OnItemCheckedChanged(MctSelection selection) {
        mLog.d(LOG_TAG, "OnItemCheckedChanged(%s, %b)", selection.getKey(), selection.isChecked());
        updateSummary();
    }

    @Override
    public void OnItemPressed(MctSelection selection) {
        // Rows that cannot be chosen only tell what they are.
        mToastFactory.newToast(selection.getSummaryTitle(this), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void OnNewLinkPressed(MctSelection selection) {
        if (selection.isSelectable() && !selection.isChecked()) {
            selection.setChecked(true);
            mSelectionAdapter.notifyDataSetChanged();
            updateSummary();
        }
    }

    protected void onTransferClicked() {
        applySelectionToInventory();
        int messages = getCheckedMessagesCount();
        if (messages > 0 && mDefaultMessagingAppUtils != null && mDefaultMessagingAppUtils.needToBeDefault(false)) {
            mDefaultMessagingAppUtils.enableMessagingComponents();
            Intent intent = new Intent(this, SetDefaultMessagingAppQuestionActivity.class);
            intent.putExtra(SetDefaultMessagingAppQuestionActivity.MESSAGES_COUNT, messages);
            startActivityForResult(intent, REQUEST_CODE_DEFAULT_MESSAGING_APP);
            return;
        }
        startTransferScreen();
    }

    private int getCheckedMessagesCount() {
        MctSelection messages = mSelectionAdapter.getItem("messages.sync");
        return messages != null && messages.isSelectable() && messages.isChecked() ? messages.getCount() : 0;
    }

    /**
     * Marks each category of the inventory as wanted or not; the transfer then fetches only the
     * wanted ones.
     */
    protected void applySelectionToInventory() {
        for (MctSelection item : mSelectionAdapter.getAllAdapterItems()) {
            String key = item.getKey();
            boolean selected = item.isSelectable() && item.isChecked();
            if (isMessagesCategory(key)) {
                setMessagesSelected(selected);
            } else {
                mMobileContentTransfer.setCategoryStatusInInventory(key, selected, TIMESPAN_ALL);
            }
            if ("contacts.sync".equals(key)) {
                mIsContactsSelected = selected;
            } else if ("calllogs.sync".equals(key)) {
                mIsCallLogsSelected = selected;
            }
            mLog.d(LOG_TAG, "category %s selected=%b", key, selected);
        }
    }

    private void setMessagesSelected(boolean selected) {
        for (String key : MESSAGE_KEYS) {
            mMobileContentTransfer.setCategoryStatusInInventory(key, selected, TIMESPAN_ALL);
        }
        mIsMessagesSelected = selected;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_DEFAULT_MESSAGING_APP) {
            if (resultCode != RESULT_OK) {
                // Not the default messaging app: the messages cannot be written, leave them out.
                setMessagesSelected(false);
            }
            startTransferScreen();
        }
    }
}
