/*
 * Takes a PIN typed into a field and submitted with Enter, then authenticates the bound service
 * with it on a background thread. On success it downloads the server's content with an encryption
 * key derived from the same PIN. On failure it posts an error dialog back to the UI thread.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import android.os.Bundle;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.bridato.syncdrive.android.ui.R;
import com.minonia.p2p.events.SourceInfo;

public class ClientPinEntryActivity extends
		MctContentRetrievingAbstractActivity implements View.OnKeyListener {

	private static final String TAG = "ClientPinEntryActivity";

	/**
	 * Set by checkPin before the worker thread starts, and read there and by
	 * continueContentRetrieving.
	 */
	private String mPin = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.content_transfer_client_pin_activity);
		setActionBarTitle(R.string.content_transfer_pin_target_header);

		((EditText) findViewById(R.id.pin)).setOnKeyListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		visitScreen("TargetAccessCodeView");
	}

	@Override
	protected void onContentRetrieving() {
	}

	@Override
	protected void continueContentRetrieving() {
		// Called from checkPin's worker thread after authentication, and derives the key from the
		// PIN that was just accepted.
		downloadServerContent(null, 0, mMobileContentTransferUtils.getEncryptionKeyFromPin(mPin, false),
				SourceInfo.Os.android.toString());
	}

	@Override
	protected void handleContentRetrievingError(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	@Override
	protected Object getTag() {
		return "MCT_PinEntryTarget";
	}

	private void checkPin(String pin) {
		mPin = pin;

		// The remote auth call runs off the UI thread, and the error dialog is posted back with
		// runOnUiThread because it touches views.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					mServiceInterface.auth(10000, mPin);

					if (mServiceInterface.isAuthenticated()) {
						continueContentRetrieving();
					} else {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								showMctError(getString(R.string.mct_client_pin_error));
							}
						});
					}

				} catch (RemoteException e) {
					mLog.e(TAG, "ERROR on prepareTransfer()", e);
				}

			}

		}).start();
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Only the Enter key-down submits and consumes the event, and every other key event passes
		// through.
		if (event.getAction() == KeyEvent.ACTION_DOWN
				&& keyCode == KeyEvent.KEYCODE_ENTER) {
			String pin = ((EditText) v).getText().toString();
			checkPin(pin);
			return true;
		}

		return false;
	}

	@Override
	protected String getServerSsid() {
		return "";
	}

	@Override
	public void onDisconnected() {
		displayNetworkError();
	}

	@Override
	public void onConnected(int mMctType) {
		// do nothing
		
	}

}
