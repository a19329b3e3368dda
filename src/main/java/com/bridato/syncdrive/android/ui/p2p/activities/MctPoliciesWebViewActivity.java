package com.bridato.syncdrive.android.ui.p2p.activities;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.activities.ContentTransferBaseActivity;

/**
 * Shows one of the policies (PolicyInfo extra: Terms, Privacy, LegalNotice or Ccpa) in a web view.
 * The page address is the string resource named mct_policy_ followed by the lower-case policy
 * name and _url, e.g. mct_policy_terms_url; Back returns to the calling screen.
 */
public class MctPoliciesWebViewActivity extends ContentTransferBaseActivity {

    public static final String POLICY_INFO = "PolicyInfo";

    private static final String TAG = "MCT_PoliciesPage";

    private WebView mWebView;
    private String mPolicy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        mPolicy = extras != null ? extras.getString(POLICY_INFO, "Terms") : "Terms";
        setActionBarTitle(R.string.application_label);
        onBackButtonClick();

        mWebView = new WebView(this);
        mWebView.setWebViewClient(new WebViewClient());
        setContentView(mWebView);

        int urlId = getResources().getIdentifier("mct_policy_" + mPolicy.toLowerCase() + "_url", "string",
                getPackageName());
        if (urlId != 0) {
            mLog.d(TAG, "loading policy %s", mPolicy);
            mWebView.loadUrl(getString(urlId));
        } else {
            mLog.w(TAG, "no address for policy %s", mPolicy);
        }
    }

    @Override
    public void onBackPressed() {
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            finish();
        }
    }

    public String getPolicy() {
        return mPolicy;
    }

    @Override
    protected Object getTag() {
        return TAG;
    }
}
