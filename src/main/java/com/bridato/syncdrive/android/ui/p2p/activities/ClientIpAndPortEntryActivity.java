/*
 * Collects an IPv4 address and port from two text fields and keeps the Next button enabled only
 * while both pass validation. Text watchers and focus listeners on both fields feed
 * validateUserInput, which toggles the button and shows a field error once that field has been
 * touched and then left. Clicking Next asks the bound service to prepare a p2p transfer to that
 * address and to request a PIN. A receiver registered in onResume and unregistered in onPause
 * waits for the PIN-created broadcast: a true "result" extra opens ClientPinEntryActivity, and
 * anything else shows a cannot-connect error.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.activities.ContentTransferBaseActivity;
import com.minonia.mct.sdk.MCTBroadcastManager;

public class ClientIpAndPortEntryActivity extends ContentTransferBaseActivity
		implements View.OnClickListener {

	private static final String TAG = "MCT_ManualEntryTarget";

	private Button mNextButton;

	private EditText mEditIpText;

	private EditText mEditPortText;

	/**
	 * Created on the first onResume and reused after that, so onPause always unregisters the same
	 * instance that was registered.
	 */
	private BroadcastReceiver mPinGeneratedReceiver;

	/**
	 * Set once the IP field gets non-empty text or loses focus. Until then validateUserInput shows
	 * no IP error, so an untouched empty field is not flagged.
	 */
	private boolean mIsIpTextEntered = false;

	private boolean mIsPortTextEntered = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActionBarTitle(R.string.content_transfer_moreoptions_screen_title);
		setContentView(R.layout.content_transfer_client_ip_port);
		setupScreen();
	}

	@Override
	protected void onResume() {
		super.onResume();
		registerPinGeneratedReceiver();
		setPairingType("manual");
	}

	@Override
	public void onPause() {
		super.onPause();
		MCTBroadcastManager.getInstance(this).unregisterReceiver(
				mPinGeneratedReceiver);
	}

	private void setupScreen() {
		mNextButton = (Button) findViewById(R.id.next);
		// Stays disabled until validateUserInput sees both a valid address and a valid port.
		mNextButton.setEnabled(false);

		mNextButton.setOnClickListener(this);
		mEditIpText = (EditText) findViewById(R.id.ip_address);
		mEditIpText.setFocusableInTouchMode(true);
		mEditIpText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Clears the error on every edit. validateUserInput sets it again only when the
				// field is not focused, so while the user types, the error normally stays hidden.
				mEditIpText.setError(null);
				String ipText = mEditIpText.getText().toString().trim();
				String portText = mEditPortText.getText().toString().trim();
				if (!mIsIpTextEntered && !TextUtils.isEmpty(ipText)) {
					mIsIpTextEntered = true;
				}
				validateUserInput(ipText, portText);
			}
		});

		mEditIpText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {

				if (!hasFocus) {
					String ipText = mEditIpText.getText().toString().trim();
					String portText = mEditPortText.getText().toString().trim();

					// Leaving the field counts as touching it even when it is empty, so an empty
					// address is flagged on blur.
					mIsIpTextEntered = true;
					validateUserInput(ipText, portText);
				}
			}
		});

		mEditPortText = (EditText) findViewById(R.id.port_value);
		mEditPortText.setFocusableInTouchMode(true);
		mEditPortText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				mEditPortText.setError(null);

				String ipText = mEditIpText.getText().toString().trim();
				String portText = mEditPortText.getText().toString().trim();
				if (!mIsPortTextEntered && !TextUtils.isEmpty(portText)) {
					mIsPortTextEntered = true;
				}
				validateUserInput(ipText, portText);
			}
		});

		mEditPortText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					String ipText = mEditIpText.getText().toString().trim();
					String portText = mEditPortText.getText().toString().trim();

					mIsPortTextEntered = true;
					validateUserInput(ipText, portText);

				}
			}
		});

		TextView mWifiLabel = (TextView) findViewById(R.id.wifi_network);
		String ssid = mMobileContentTransferUtils.getWifiShortName(this);
		mWifiLabel.setText(ssid);
	}

	/**
	 * Accepts any integer from 0 to 65535 inclusive. For example, "8080" passes, while "70000"
	 * fails the range check and "abc" or "" throws NumberFormatException and stays invalid.
	 */
	private boolean isValidPort(String portStr) {
		boolean valid = false;

		try {
			int port = Integer.valueOf(portStr);
			if (port <= 65535 && port >= 0) {
				valid = true;
			}
		} catch (NumberFormatException e) {
		}

		return valid;
	}

	private boolean isValidIPV4Addr(String address) {
		boolean valid = false;

		if (address.length() > 0) {
			String[] octets = address.split("\\.");
			if (octets.length == 4) {
				valid = true;
				for (String octet : octets) {
					try {
						int octetValue = Integer.valueOf(octet);

						if (octetValue < 0 || octetValue > 255) {
							valid = false;
							break;
						}
					} catch (NumberFormatException e) {
						valid = false;
						break;
					}
				}
			}
		}

		return valid;

	}

	/**
	 * The progress dialog shown here stays up until the PIN receiver dismisses it.
	 */
	private void connectToServer(String ipAddress, String portNumber) {
		showProgressDialog(R.string.wifi_notification_connecting);
		// Next is enabled only after isValidPort accepted this same trimmed text, so the parse
		// expects a number in range.
		int port = Integer.parseInt(portNumber);
		try {
			boolean usePin = getResources().getBoolean(R.bool.mct_enable_pin_md5);
			mServiceInterface.prepareTransfer("p2p", ipAddress, port, usePin);
			// The action string must match the receiver's IntentFilter, because the outcome of
			// this request arrives as that broadcast.
			mServiceInterface.requestPin(4, "someText", "com.minonia.p2p.PIN_CREATED_ON_SERVER_INTENT");
		} catch (RemoteException e) {
			mLog.e(TAG, "Error on prepareTransfer()", e);
		}

	}

	private void registerPinGeneratedReceiver() {
		if (mPinGeneratedReceiver == null) {
			mPinGeneratedReceiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					dismissProgressDialog();
					// A missing extra counts as failure.
					boolean result = intent.getBooleanExtra("result", false);

					if (result) {
						startActivity(ClientPinEntryActivity.class);
					} else {
						showMctError(getString(R.string.mct_client_pair_cannot_connect_title),
								getString(R.string.mct_client_pair_cannot_connect));
					}

				}

			};
		}
		MCTBroadcastManager.getInstance(this).registerReceiver(
				mPinGeneratedReceiver,
				new IntentFilter("com.minonia.p2p.PIN_CREATED_ON_SERVER_INTENT"));
	}

    @Override
    protected Object getTag() {
        return TAG;
    }

	/**
	 * Runs on every edit and every blur of either field. Example: the user types "10.0.0" and
	 * moves to the port field, so the IP field is marked entered, is invalid and is no longer
	 * focused, and its error appears while Next stays disabled.
	 */
	protected void validateUserInput(String ipText, String portText) {
		boolean isIpValid = isValidIPV4Addr(ipText);
		boolean isPortValid = isValidPort(portText);

		mNextButton.setEnabled(isIpValid && isPortValid);

		if (!isIpValid && !mEditIpText.isFocused() && mIsIpTextEntered) {
			mEditIpText.setError(getString(R.string.mct_invalid_ip));
		}
		if (!isPortValid && !mEditPortText.isFocused() && mIsPortTextEntered) {
			mEditPortText.setError(getString(R.string.mct_invalid_port));
		}

	}

	@Override
	public void onClick(View v) {
		// Trimmed the same way as in the listeners, so the values sent match what was validated.
		String ipText = mEditIpText.getText().toString().trim();
		String portText = mEditPortText.getText().toString().trim();

		connectToServer(ipText, portText);
	}

}
