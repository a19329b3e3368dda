package com.bridato.syncdrive.android.ui.p2p.activities;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.bridato.syncdrive.android.model.p2p.contenttransfer.mct.DataCollectorHandler;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.activities.ContentTransferBaseActivity;

/**
 * Lets the user type this phone's number (MDN) when the SIM does not report it. The digits are
 * kept under "manual_mdn", which the data collection uses in place of the SIM's number.
 */
public class MctMdnEntryActivity extends ContentTransferBaseActivity {

    /** A number is taken with at least this many digits. */
    static final int MIN_MDN_DIGITS = 10;

    private EditText mMdnEditText;
    private Button mContinueButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        mMdnEditText = new EditText(this);
        mMdnEditText.setInputType(InputType.TYPE_CLASS_PHONE);
        String saved = mPreferencesEndPoint.getStringPreference(DataCollectorHandler.SHARED_PREF_KEY_MANUAL_MDN);
        if (saved != null) {
            mMdnEditText.setText(saved);
        }
        root.addView(mMdnEditText);
        mContinueButton = new Button(this);
        mContinueButton.setText(R.string.mct_button_contuine);
        root.addView(mContinueButton);
        setContentView(root);

        mContinueButton.setEnabled(isValidMdn(mMdnEditText.getText().toString()));
        mMdnEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                mContinueButton.setEnabled(isValidMdn(s.toString()));
            }
        });
        mContinueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveMdn();
            }
        });
    }

    boolean isValidMdn(String mdn) {
        String digits = getMdnDigits(mdn);
        return digits != null && digits.length() >= MIN_MDN_DIGITS;
    }

    void saveMdn() {
        String mdn = mMdnEditText.getText().toString();
        if (!isValidMdn(mdn)) {
            return;
        }
        mPreferencesEndPoint.saveStringPreference(DataCollectorHandler.SHARED_PREF_KEY_MANUAL_MDN, getMdnDigits(mdn));
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected Object getTag() {
        return MCT_PAGE_MDN_ENTRY_TARGET;
    }
}
