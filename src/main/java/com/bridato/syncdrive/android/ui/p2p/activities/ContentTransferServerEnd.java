/*
 * Final screen on the sending side. setupView sets up the action bar, and in integrated builds it
 * swaps the done button for the cloud sign-in area and sets this activity as the listener for the
 * second exit button and the sign-in button. Either exit button id ends the app through
 * SyncDrive.exit, and onResume records the visit.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import android.view.View;
import android.widget.Button;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.application.SyncDrive;
import com.bridato.syncdrive.android.ui.gui.activities.AbstractContentTransferEndActivity;

public class ContentTransferServerEnd extends AbstractContentTransferEndActivity implements View.OnClickListener {

	
	protected void setupView() {
        super.setupView();
        setActionBarTitle(R.string.mct_client_exit_done_text);
        hideBackNavigationButton();
        setActionbarSeparatorHidden(false);
        boolean isIntegrated = getResources().getBoolean(R.bool.mct_integrated);
        if (isIntegrated) {
            // isIntegrated is true inside this branch, so the done button always becomes GONE and
            // the sign-in area VISIBLE.
            doneButton.setVisibility(isIntegrated ? View.GONE : View.VISIBLE);
            findViewById(R.id.cloud_sign_in).setVisibility(isIntegrated ? View.VISIBLE : View.GONE);
            final Button exit = (Button)findViewById(R.id.exit_btn_2);
            exit.setOnClickListener(this);
            final Button signin = (Button)findViewById(R.id.sign_in);
            signin.setOnClickListener(this);
        }
    }
	

	@Override
	public void onClick(View v) {
		if ((v.getId() == R.id.exit_btn)||(v.getId() == R.id.exit_btn_2)) {
			SyncDrive.exit(getApplicationContext());
		}
	}

	@Override
	protected void setTextViews() {
		
	}

	@Override
	protected Object getTag() {
		return "MCT_ExitSource";
	}

    @Override
    protected void onResume() {
        super.onResume();
        visitScreen("TransferCompleteView");
    }

}
