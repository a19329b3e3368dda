/*
 * Shows a feedback survey as a list of answers plus a free-text comment of up to 250 characters,
 * then packages the choices into the local data collection and uploads them. The feedback_type
 * argument picks the variant. Type 3 shows shuffled single-choice reasons, and its submit button
 * stays disabled until a choice is made and, for the Other choice, until text is entered. Other
 * types use a layout with Cancel and Submit, where type 0 loads multiple-choice questions. Submit
 * runs an AsyncTask whose onPreExecute fills the Feedback record, wraps it in a MergedCollection
 * and uploads it; then the progress dialog is dismissed and the host activity is asked to replace
 * the fragment. The instance is retained, so a pending submission can re-show its dialog after
 * reattachment.
 */
package com.bridato.syncdrive.android.ui.feedback;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.accessibility.AccessibilityManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.bridato.syncdrive.android.model.application.UncaughtExceptionHelper;
import com.bridato.syncdrive.android.model.p2p.contenttransfer.mct.DataCollectorHandler;
import com.bridato.syncdrive.android.model.util.AsyncTask;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.fragments.AbstractBaseFragment;
import com.bridato.syncdrive.android.ui.gui.fragments.FragmentsReplaceableInterface;
import com.minonia.android.instrumentation.InstrumentationManager;
import com.minonia.dc.DataCollectionWrapper;
import com.minonia.p2p.containers.datacollector.DataCollection;
import com.minonia.p2p.containers.datacollector.Feedback;
import com.minonia.p2p.containers.datacollector.MergedCollection;
import com.minonia.p2p.containers.datacollector.NPValue;
import com.minonia.p2p.containers.datacollector.NPValues;
import com.minonia.storage.preferences.PreferencesEndPoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

/**
 * Acts as its own TextWatcher for the comment box and its own click listener for the Cancel and
 * Submit buttons.
 */
public class InAppFeedbackCommentsFragment extends AbstractBaseFragment implements TextWatcher, View.OnClickListener { 
    public static String TAG = "InAppFeedbackComments";

    /**
     * Enforced by the LengthFilter on the comment box and used as the base of the
     * remaining-characters count.
     */
    public static final int COMMENTS_MAX_CHARACTERS = 250;

    /**
     * Read from the feedback_type argument in onCreate; 0 and 3 are the values the layout and
     * submission code handle.
     */
    protected int mFeedbackType = 0;

    @Inject
    protected PreferencesEndPoint mPreferencesEndPoint;
    @Inject
    protected DataCollectionWrapper mDataCollectionWrapper;
    
    @Inject
    protected InstrumentationManager mInstrumentationManager;
    @Inject
    protected UncaughtExceptionHelper mUncaughtExceptionHelper;

    private TextView mCharactersRemainingTextView;
    private EditText mCommentsTextEditText;
    private LinearLayout mListViewContainer;
    private LinearLayout mCommentsContainer;
    private LinearLayout mCommentsTextLayout;
    /**
     * Non-null from doSubmit until onSubmissionComplete; onAttach uses it to tell whether a
     * submission is still pending.
     */
    private AsyncTask<Void, Void, Void> mSubmissionTask;

    /**
     * Built in doSubmit's onPreExecute just before uploadFeedbackDataCollection sends it.
     */
    MergedCollection collection;

    private ProgressDialog mProgressDialog;
    /**
     * Milliseconds since the epoch when onCreate ran; doSubmit turns the elapsed time into whole
     * seconds for the survey exit time.
     */
    private long feedbackScreenEntryTime = 0;

    SelectionAdapter mSelectionAdapter;
    ViewHolder viewHolder = null;
    /**
     * Loaded from an integer resource in onCreate and used as the first answer id, so question i
     * gets id startIndex + i.
     */
    private int startIndex = 0;
    
    /**
     * Static, so every instance of the fragment shares the one set by the latest onCreate.
     */
    static private AccessibilityManager accessibilityManager;

    /**
     * Only set in the type 3 layout and null otherwise, which afterTextChanged checks before
     * touching it.
     */
    private Button stopFeedBackButton;

    public int selected = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retaining the instance keeps mSubmissionTask, collection and the adapter's selections
        // across configuration changes, which onAttach relies on.
        setRetainInstance(true);

        accessibilityManager = (AccessibilityManager) getActivity().getSystemService(Context.ACCESSIBILITY_SERVICE);
        feedbackScreenEntryTime = System.currentTimeMillis();
        
        startIndex = getResources().getInteger(R.integer.in_app_feedback_stoptransfer_start_index);

        Bundle args = getArguments();
        if (args != null) {
            // A missing key keeps the current value, 0 by default.
            mFeedbackType = args.getInt("feedback_type", mFeedbackType);
        }


    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // A retained fragment that is reattached while its submission is still pending gets a
        // fresh progress dialog for the new activity.
        if (mSubmissionTask != null && !mSubmissionTask.isCancelled()) {
            showProgressDialog();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // The dialog belongs to the activity being left, so it is dismissed here; onAttach
        // recreates it if the submission is still running.
        dismissProgressDialog();
    }

    /**
     * Places the comments area below the list, restores the list background
     * and hides the keyboard.
     */
    private void initiateCommentsEditor() {
       
        // Copying the current params keeps the container's size and margins while its positioning
        // rules are replaced.
        RelativeLayout.LayoutParams listviewLayoutParams = new RelativeLayout.LayoutParams(mCommentsContainer
                .getLayoutParams());

        RelativeLayout.LayoutParams listviewLayoutTextParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, dpToPx(110));// 110 - initial height of the
                                                                   // edit text

        listviewLayoutParams.addRule(RelativeLayout.BELOW, R.id.listViewContainer);
        mCommentsContainer.setLayoutParams(listviewLayoutParams);

        listviewLayoutTextParams.addRule(RelativeLayout.BELOW, R.id.comments_container);
        listviewLayoutTextParams.addRule(RelativeLayout.ABOVE, R.id.button_layout);
        mCommentsTextLayout.setLayoutParams(listviewLayoutTextParams);
        mListViewContainer.setBackgroundColor(getResources().getColor(R.color.white));
        mListViewContainer.setAlpha((float) 1.0);
        hideKeyboard(mCommentsTextEditText);
    }

    /**
     * Expands the comments area for typing: the comments container moves directly below the icon
     * container, the text area fills the space down to the buttons, and the list is made fully
     * transparent.
     */
    private void handleOnTouchCommentsEditor() {

        RelativeLayout.LayoutParams listviewLayoutParams = new RelativeLayout.LayoutParams(mCommentsContainer
                .getLayoutParams());

        RelativeLayout.LayoutParams listviewLayoutTextParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);

        listviewLayoutParams.addRule(RelativeLayout.BELOW, R.id.icon_container);
        // An anchor of 0 removes any ABOVE rule copied from the old params, so the container is no
        // longer pinned above another view.
        listviewLayoutParams.addRule(RelativeLayout.ABOVE, 0);

        mCommentsContainer.setLayoutParams(listviewLayoutParams);

        listviewLayoutTextParams.addRule(RelativeLayout.BELOW, R.id.comments_container);
        listviewLayoutTextParams.addRule(RelativeLayout.ABOVE, R.id.button_layout);
        mCommentsTextLayout.setLayoutParams(listviewLayoutTextParams);
        mListViewContainer.setAlpha((float) 0);
    }

    private void hideKeyboard(View v) {

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a container there is nothing to attach views to, so no view is created.
        if (container == null) {
            return null;
        }
        String[] stringArray = null;
        View v;
        ListView listView;
        // Type 3 lists reasons for stopping a transfer, with one selectable at a time.
        if (mFeedbackType == 3) {
            v = inflater.inflate(R.layout.stop_feedback, null);
            listView = (ListView) v.findViewById(R.id.list);
            stringArray = getResources().getStringArray(
                    R.array.in_app_feedback_p2p_stoptransfer_questions);
            if (stringArray != null) {
                List<Item> list = new ArrayList<Item>();
                for (int i = 0; i < stringArray.length; i++) {
                    // Ids are assigned before shuffling, so each answer keeps the id of its
                    // resource order. For example, with startIndex 3 the second string always has
                    // id 4 wherever it lands in the list.
                    list.add(new Item(startIndex + i, stringArray[i]));
                }
                Collections.shuffle(list);
                mSelectionAdapter = new SelectionAdapter(getActivity(), list);
                listView.setAdapter(mSelectionAdapter);
            }
            stopFeedBackButton = (Button) v.findViewById(R.id.button_submit);
            // Stays disabled until afterTextChanged or a row click sees a valid choice.
            stopFeedBackButton.setEnabled(false);
            stopFeedBackButton.setOnClickListener(this);
        } else {
            v = inflater.inflate(R.layout.in_app_feedback_comments, null);
            listView = (ListView) v.findViewById(R.id.list);
            // Only type 0 loads questions here; for any other type stringArray stays null and no
            // adapter is set.
            if (mFeedbackType == 0) {
                stringArray = getResources().getStringArray(
                        R.array.in_app_feedback_p2p_comments_questions);
            }
            if (stringArray != null) {
                List<Item> list = new ArrayList<Item>();
                for (int i = 0; i < stringArray.length; i++) {
                    // These items keep the default id 0; doSubmit numbers them by list position
                    // instead.
                    list.add(new Item(stringArray[i]));
                }
                mSelectionAdapter = new SelectionAdapter(getActivity(), list);
                listView.setAdapter(mSelectionAdapter);
            }
            ((Button) v.findViewById(R.id.button_cancel)).setOnClickListener(this);
            ((Button) v.findViewById(R.id.button_submit)).setOnClickListener(this);
        }
        mCharactersRemainingTextView = (TextView) v.findViewById(R.id.in_app_feedback_comments_characters_remaining);
        // Starts at the full 250 remaining; afterTextChanged updates it as the text changes.
        mCharactersRemainingTextView.setText(getString(R.string.in_app_feedback_comments_characters_remaining, COMMENTS_MAX_CHARACTERS));

        mCommentsTextEditText = (EditText) v.findViewById(R.id.comments_text);
        // The LengthFilter cuts typed or pasted text at 250 characters, so the remaining count
        // never goes below zero.
        mCommentsTextEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(COMMENTS_MAX_CHARACTERS)});
        mCommentsTextEditText.addTextChangedListener(this);

        mListViewContainer = (LinearLayout) v.findViewById(R.id.listViewContainer);
        mCommentsContainer = (LinearLayout) v.findViewById(R.id.comments_container);

        mCommentsTextLayout = (LinearLayout) v.findViewById(R.id.comments_text_layout);
        
        // Runs only after every view it touches has been looked up above, since it uses the three
        // containers and the comment box.
        initiateCommentsEditor();

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mCommentsTextLayout != null) {
            // Drops any focus held within the comments layout when the screen resumes.
            mCommentsTextLayout.clearFocus();
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks arriving after detachment are ignored, since both branches need the activity.
        if (getActivity() == null) {
            return;
        }
        if (v.getId() == R.id.button_cancel) {
            mLog.d(TAG, "onClick called adding data collection for feedback cancel here");
            // Records the cancel as an NP value in the local data collection before leaving the
            // screen.
            setAdditionalValues("MCT_FeedbackPage", "Cancel");
            replaceFragment();
            // Stores 0 under feedback_status in preferences after the replace request.
            mPreferencesEndPoint.saveIntPreference("feedback_status", 0);
        } else if (v.getId() == R.id.button_submit) {
            doSubmit();
        }
    }

    /**
     * Scales by xdpi / 160 (DENSITY_DEFAULT) rather than by the density field. For example, at an
     * xdpi of 320, 110 dp becomes 220 px.
     */
    public int dpToPx(int dp) {
        float drawable = getContext().getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT;
        return Math.round(dp * drawable);
    }

    /**
     * Listens for layout changes of the root view, estimates the soft keyboard height
     * from the visible display frame and adjusts the comments area accordingly.
     * 
     * @param rootView the root of the layout
     */
    private void checkForActiveKeyboard(final View rootView) {
        final View anchor = rootView;
        final ViewTreeObserver observer = rootView.getViewTreeObserver();
        final ViewTreeObserver.OnGlobalLayoutListener layoutListener =
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    // Counts the layout passes this listener has seen; the first three always
                    // restore the default layout whatever the keypad height.
                    int layoutPassCount = 0;

                    @Override
                    public void onGlobalLayout() {

                        Rect rect = new Rect();
                        anchor.getWindowVisibleDisplayFrame(rect);
                        // For example, a root view 1920 px tall with rect.bottom at 1200 gives a
                        // keypadHeight of 720, while a rect.bottom of 1800 gives 120, which is not
                        // treated as a keyboard.
                        int screenHeight = anchor.getRootView().getHeight();

                        // rect.bottom is the position above soft keypad or device button.
                        // if keypad is shown, the rect.bottom is smaller than that before.
                        int keypadHeight = screenHeight - rect.bottom;

                        View commentsLayout = anchor.findViewById(R.id.comments_text_layout);
                        View buttonLayout = anchor.findViewById(R.id.button_layout);
                        View charRemaining = anchor
                                .findViewById(R.id.in_app_feedback_comments_characters_remaining);
                        View iconContainer = anchor.findViewById(R.id.icon_container);
                        mLog.d(TAG, "keypadHeight = " + keypadHeight);
                        layoutPassCount++;

                        // Actionbar height
                        TypedArray actionbarSizeTypedArray = getContext().getTheme().obtainStyledAttributes(
                                new int[] {
                                    android.R.attr.actionBarSize
                                });
                        // Returns pixels, or 0 if the theme has no actionBarSize.
                        float actionbarHeight = actionbarSizeTypedArray.getDimension(0, 0);

                        // A new TypedArray is obtained on every pass, so each one is recycled
                        // here.
                        actionbarSizeTypedArray.recycle();

                        // Height available in dp
                        int commentsHeight = pxToDp(screenHeight) - pxToDp(keypadHeight)
                                - pxToDp(buttonLayout.getHeight())
                                - pxToDp(charRemaining.getHeight())
                                - pxToDp(iconContainer.getHeight())
                                - (int) actionbarHeight;

                        // Keypad heights up to 200 px are not treated as an open keyboard
                        if (keypadHeight > 200 || layoutPassCount < 4) {

                            // Keyboard closed, or one of the first three passes: put the comments
                            // container back below the list, with the screen padding as top and
                            // bottom margins, and give the text area 110 dp.
                            RelativeLayout.LayoutParams listviewLayoutParams =
                                    new RelativeLayout.LayoutParams(mCommentsContainer.getLayoutParams());
                           
                            RelativeLayout.LayoutParams listviewLayoutTextParams = new RelativeLayout.
                                    LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, dpToPx(110));
                            
                            listviewLayoutParams.addRule(RelativeLayout.BELOW, R.id.listViewContainer);
                            int topBottom = (int) getResources().getDimension(R.dimen.quota_managing_screen_padding);
                            listviewLayoutParams.setMargins(0, topBottom, 0, topBottom);
                            mCommentsContainer.setLayoutParams(listviewLayoutParams);

                            listviewLayoutTextParams.addRule(RelativeLayout.BELOW, R.id.comments_container);
                            listviewLayoutTextParams.addRule(RelativeLayout.ABOVE, R.id.button_layout);
                            mCommentsTextLayout.setLayoutParams(listviewLayoutTextParams);
                            mListViewContainer.setAlpha((float) 1);                       
                          
                        } else {
                            // Keyboard open: the comments layout's existing params get a new
                            // height from the space left after the keypad, buttons, counter, icon
                            // row and action bar.
                            ViewGroup.LayoutParams layoutparams = commentsLayout.getLayoutParams();
                            layoutparams.height = pxToDp(commentsHeight);
                        }
                    }
                };
        // The listener stays registered and runs on every global layout of rootView's tree.
        observer.addOnGlobalLayoutListener(layoutListener);
    }

    /**
     * Inverse of dpToPx with the same xdpi / 160 factor. For example, at an xdpi of 320, 440 px
     * gives 220 dp.
     */
    private int pxToDp(int px) {
        float drawable = getContext().getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT;
        return Math.round(px / drawable);
    }

    private void doSubmit() {
        // All feedback assembly and the upload call happen in onPreExecute. doInBackground does no
        // work, so onPostExecute follows straight after to close the dialog and leave the screen.
        mSubmissionTask = new AsyncTask<Void, Void, Void>(mLog) {

            @Override
            protected void onPreExecute() {
                showProgressDialog();
                DataCollection dataCollection = null;
               
                // Type 0 tags the feedback as Complete and type 3 as Cancel; both work on the same
                // local collection.
                if (mFeedbackType == 0) {
                	dataCollection = mDataCollectionWrapper.getLocalCollection();
                    dataCollection.getFeedback().setTransferCategory("Complete");
                } else if (mFeedbackType == 3) {
                	dataCollection = mDataCollectionWrapper.getLocalCollection();
                    dataCollection.getFeedback().setTransferCategory("Cancel");
                } else {
                    mLog.e(TAG, "Unknown feedback type: %d", mFeedbackType);
                }
                Feedback feedback = dataCollection.getFeedback();
                try {
                    // Uses the versionName of this app's package; if the lookup fails, the failure
                    // is only logged and the version is left unset.
                    String version = getActivity().getPackageManager().getPackageInfo(
                            getActivity().getPackageName(), 0).versionName;
                    feedback.setVersion(version);
                } catch (PackageManager.NameNotFoundException e) {
                    mLog.e(TAG, "Cannot retrieve version", e);
                }

                String sessionId = DataCollectorHandler.getAppSessionID();
                // A missing session id is sent as an empty string.
                if (sessionId == null) {
                    sessionId = "";
                }
                feedback.setSessionId(sessionId);

                String opCo = getResources().getString(R.string.mct_data_collector_opco);
                feedback.setOpCo(opCo);
                feedback.setOrigin("target");
                feedback.setXmlVersion("1.0");

                StringBuffer answers = new StringBuffer();
                
                // Builds one token per list entry: a literal 0, the answer id, then T if the entry
                // is checked or F if not.
                for(int i=0; i<mSelectionAdapter.getCount(); i++) { 
                    Item item = (Item)mSelectionAdapter.getItem(i);
                    
                    if(mFeedbackType == 3) {
                        
                        // Type 3 uses each item's own id, so the shuffled order does not matter.
                        // For example, id 5 checked gives 05T and id 12 unchecked gives 012F.
                        answers.append(String.format("0%d%s", item.getId(), (item.isChecked() == true) ? "T" : "F"));
                        
                    }
                    else {
                        // Other types number entries by position from startIndex. With startIndex
                        // 3, a first entry unchecked and a second checked give 03F04T.
                        answers.append(String.format("0%d%s", startIndex + i, (item.isChecked() == true) ? "T" : "F"));
                    }
                }
                mLog.d(TAG, "answers: %s", answers);
                feedback.setAnswers(answers.toString());
                feedback.setComments(mCommentsTextEditText.getText().toString());
                dataCollection.setOpCo(opCo);
               
                // The long difference is cast to int before dividing, which gives whole seconds;
                // for example, 45,500 ms becomes 45.
                int transferTime = (int) (System.currentTimeMillis() - feedbackScreenEntryTime) / 1000;
                feedback.setSurveyAppExitTime(transferTime);
                // The merged collection is stored in the field that uploadFeedbackDataCollection
                // sends, so it must be set before that call.
                collection = new MergedCollection(dataCollection);
                collection.getTarget().setSessionId(sessionId);
                
                uploadFeedbackDataCollection();
            }

         
           
			@Override
            protected Void doInBackground(Void... params) {
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                onSubmissionComplete(result);
            }

            protected void onSubmissionComplete(Void result) {
                // Clearing the task marks the submission finished, so a later onAttach does not
                // bring the dialog back.
                dismissProgressDialog();
                mSubmissionTask = null;
                replaceFragment();
            }

        };
        mSubmissionTask.execute();
    }

    private void uploadFeedbackDataCollection() {

        // The same moment becomes the transfer end of the local collection, and a second new Date
        // just below becomes the app exit time.
        Date dateEnd = new Date();
        
        mLog.d(TAG, "uploading Feedback data Collection.local end_date=%s", dateEnd);
        String opco = getString(R.string.mct_data_collector_opco);
        String server = getString(R.string.mct_data_collector_server);
        String send_data = getString(R.string.mct_data_collector_send_data);
        String profile = getString(R.string.mct_data_collector_schema);
        mDataCollectionWrapper.getLocalCollection().getApplication().setTransferEnd(dateEnd);
        mDataCollectionWrapper.getLocalCollection().getApplication().setAppExitTime(new Date());
        // The handler's settings come from string resources: operator code, server, send-data
        // value and schema profile. It also gets the local and remote collections, the hosting
        // activity and the two injected helpers.
        DataCollectorHandler handler = new DataCollectorHandler(mLog, "",
                opco,
                mDataCollectionWrapper.getLocalCollection(),
                mDataCollectionWrapper.getRemoteCollection(),
                getActivity(), server, profile, send_data,
                
                mInstrumentationManager,
                mUncaughtExceptionHelper);
       
        // Uploads the MergedCollection built in doSubmit.
        handler.uploadFeedback(collection);
       
}

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Don't need this method.

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Don't need this method.

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Shows the characters left; for example, 250 - 40 = 210 after 40 characters.
        mCharactersRemainingTextView.setText(getString(R.string.in_app_feedback_comments_characters_remaining,
                COMMENTS_MAX_CHARACTERS - mCommentsTextEditText.getText().length()));
        // Only the type 3 layout has a gated submit button.
        if(stopFeedBackButton != null)
        {
            // Submit is enabled only after a row has been picked. When the picked row is Other, it
            // also needs a non-empty comment.
            if(mSelectionAdapter.hasUserChanged())
            {
                if(mSelectionAdapter.isOtherSelected() && mCommentsTextEditText.getText().length() == 0)
                {
                    stopFeedBackButton.setEnabled(false);
                }
                else
                {
                    stopFeedBackButton.setEnabled(true);
                }
            }
            else
            {
                stopFeedBackButton.setEnabled(false);
            }
            
        }
    }

    /**
     * Backs the question list; items is the list whose checked flags doSubmit reads. For type 3 it
     * also tracks whether the user has picked a row and whether that row is Other.
     */
    class SelectionAdapter extends BaseAdapter {
        private final List<Item>   items;
        private final LayoutInflater inflater;
        private boolean otherSelected = false;
        private boolean userChanged = false;

        public SelectionAdapter(Context context, List<Item> list) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            items = list;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; callers use positions and Item ids instead.
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A fresh row is inflated on every call and convertView is not reused, so each row's
            // state comes only from its Item.
            View rootView = null;
            final Item item = items.get(position);
            // The fragment-level viewHolder is replaced on each call, so it only describes the
            // last row built.
            viewHolder = null;
            viewHolder = new ViewHolder();
            if (mFeedbackType == 3) {
                rootView = inflater.inflate(R.layout.in_app_cancel_feedback_comment_row, null, false);
                rootView.setClickable(true);
                viewHolder.label = (TextView) rootView.findViewById(R.id.label);
                viewHolder.radioButton = (MctRadioButton) rootView.findViewById(R.id.check);
                
                // The row's tag holds its position, which the click listener reads back to find
                // the item.
                rootView.setTag(position);
                viewHolder.label.setText(item.getText());
                viewHolder.radioButton.setChecked(item.isChecked());
                viewHolder.radioButton.setTag(position);
                rootView.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {

                            Integer pos = (Integer) v.getTag();
                            Item item = items.get(pos);
                            // Checks the clicked item and unchecks all others, so at most one
                            // reason is selected.
                            for (int i = 0; i < items.size(); i++) {

                                if (i != pos) {
                                    items.get(i).setChecked(false);
                                } else {
                                    items.get(i).setChecked(true);
                                }
                            }
                            userChanged = true;
                            // The Other row is recognised by its text, compared case-insensitively
                            // with the cancel_feedback_Other_option string.
                            if (getString(R.string.cancel_feedback_Other_option)
                                    .equalsIgnoreCase(item.getText())) {
                                if (item.isChecked()) {
                                    if (mCommentsTextEditText.getText().length() == 0) {
                                        stopFeedBackButton.setEnabled(false);
                                    } else {
                                        stopFeedBackButton.setEnabled(true);
                                    }
                                    otherSelected = true;
                                }
                            } else {
                                if (item.isChecked()) {
                                    stopFeedBackButton.setEnabled(true);
                                    otherSelected = false;
                                }
                            }
                            
                            // Redraws all rows so the radio buttons match the new checked flags.
                            notifyDataSetChanged();
                        
                    }
                });
               
              


            } else {
                rootView = inflater.inflate(R.layout.in_app_success_feedback_comment_row, null, false);
                viewHolder.label = (TextView) rootView.findViewById(R.id.label);
                viewHolder.checkBox = (CheckBox) rootView.findViewById(R.id.check);
                viewHolder.checkBox.setButtonDrawable(com.minonia.mct.sdk.R.drawable.cb_selector);
                viewHolder.label.setText(item.getText());
                viewHolder.checkBox.setChecked(item.isChecked());
                rootView.setTag(position);
                // Checkbox rows allow any number of answers; each change is written straight to
                // the item at this row's position.
                viewHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton view, boolean isChecked) {

                        Item element = items.get(position);

                        element.setChecked(view.isChecked());


                    }

                });
            }

            return rootView;
        }

        public boolean isOtherSelected() {
            return otherSelected;
        }
        
        public boolean hasUserChanged() {
            return userChanged;
        }

        
    }

    /**
     * One answer: its display text, whether it is checked, and an id that only the two-argument
     * constructor sets.
     */
    class Item {
        private String text;
        private boolean checked;
        private int id;

        public Item(String text) {
            this.text = text;
        }

        public Item(int id, String text) {
            this.id = id;
            this.text = text;
        }

        public String getText() {
            return text;
        }

        public boolean isChecked() {
            return checked;
        }

        public void setChecked(boolean yesno) {
            checked = yesno;
        }

        public int getId() {
            return id;
        }

    }

    /**
     * Holds the row's label and whichever of the check box or radio button its layout uses.
     */
    static class ViewHolder {
        protected TextView label;
        protected CheckBox checkBox;
        protected MctRadioButton radioButton;
    }

    /**
     * Creates a new non-cancelable spinner on each call and replaces the reference to any earlier
     * one.
     */
    public void showProgressDialog() {
        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setMessage(getString(R.string.in_app_feedback_submitting));
        mProgressDialog.show();
    }

    public void dismissProgressDialog() {
        // Does nothing when no dialog exists, so onDetach and onSubmissionComplete can both call
        // it.
        if (mProgressDialog != null) {
            mProgressDialog.hide();
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * Asks the hosting activity, if it implements {@link FragmentsReplaceableInterface},
     * to replace this fragment.
     */
    protected void replaceFragment() {
        FragmentActivity activity = getActivity();
        // Also false when the fragment is detached and getActivity returns null; in that case
        // nothing happens.
        if(activity instanceof FragmentsReplaceableInterface) {
            ((FragmentsReplaceableInterface)activity).replaceFragment(null);
        }
    }
    
    /**
     * Wraps the combined source and target NP data maps under the single key MCTAdditional.
     */
    private Map<String, List<Map<String, String>>> getMCTAdditionalForAnalytics(MergedCollection dataCollection){
        Map<String, List<Map<String, String>>> mctAdditional = new HashMap<String, List<Map<String, String>>>();
        mctAdditional.put("MCTAdditional", addNps(dataCollection.getSource().getNpValues(), 
                dataCollection.getTarget().getNpValues())) ;
        return mctAdditional;
    }
    
    /**
     * Collects the data map of each NP value, source values first and then target values, skipping
     * a side whose list is null.
     */
    List<Map<String, String>> addNps(NPValues sourceNpValues, NPValues targetNpValues) {
        List<Map<String, String>> listNPValues = new ArrayList<Map<String, String>>();
        List<NPValue> listSourceValues = sourceNpValues.getValues();
        int len;
        if(listSourceValues != null){
            len = listSourceValues.size();
            for (int ik=0; ik<len; ik++) {
                listNPValues.add((listSourceValues.get(ik)).getData());
            }
        }

        List<NPValue> listTargetValues = targetNpValues.getValues();
        if(listTargetValues != null){
            len = listTargetValues.size();
            for (int ik=0; ik<len; ik++) {
                listNPValues.add((listTargetValues.get(ik)).getData());
            }
        }
        return listNPValues;
    }

    public void setAdditionalValues(String key, String value){
    	// The value is written only when the wrapper, its local collection and that collection's
    	// NP values all exist; otherwise it is dropped without notice.
    	if(mDataCollectionWrapper != null && mDataCollectionWrapper.getLocalCollection() !=null &&mDataCollectionWrapper.getLocalCollection().getNpValues() != null){
    		mDataCollectionWrapper.getLocalCollection().getNpValues().setString(key, value);
        }
    }

    

}
