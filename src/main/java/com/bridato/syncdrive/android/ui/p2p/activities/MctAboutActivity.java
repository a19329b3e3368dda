package com.bridato.syncdrive.android.ui.p2p.activities;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.activities.ContentTransferBaseActivity;

import java.util.Calendar;
import java.util.Locale;

public class MctAboutActivity extends ContentTransferBaseActivity {

	private static int logo_clicks;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mct_about);
        setActionBarTitle(R.string.mct_title_about);
        onBackButtonClick();
        setCopyRightText();
        ((Button) findViewById(R.id.back_btn)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        // Both the "es" language check and the is_show_spanish_log flag must hold; otherwise the
        // layout's default logo stays.
        if((Locale.getDefault().getLanguage().equalsIgnoreCase("es") )
                                && (getResources().getBoolean(R.bool.is_show_spanish_log))){
            ((ImageView) findViewById(R.id.mct_about_logo_icon)).setImageResource(R.drawable.powered_sncr_es);
        } 
    }

    protected void setCopyRightText() {
        TextView appVersionCopyRightText = (TextView) findViewById(R.id.mct_copyright_version);
        String copyRightTitle = getString(R.string.copyright, getCopyRightYear());
        appVersionCopyRightText.setText(String.format(getString(R.string.mct_about_copyright_version),
                copyRightTitle, getAppVersionString()));
    }

    private String getCopyRightYear() {
        try {
            return "" + Calendar.getInstance().get(Calendar.YEAR);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    private String getAppVersionString() {
        PackageInfo pInfo = null;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // pInfo stays null only when the lookup of this package throws, in which case the fixed
        // "1.0.0" is shown instead.
        if (null != pInfo) {
            return pInfo.versionName;
        } else {
            return "1.0.0";
        }
    }
    @Override
    protected Object getTag() {
        return "MCT_AboutPage";
    }
}
