/*
 * Shows the source phone's access PIN, read from the launching intent's "pin" extra, and turns it
 * into the encryption key for the bound service. onCreate sets mPin before calling
 * onServiceConnected, which reads it, so that order must be kept.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import android.os.Bundle;
import android.os.RemoteException;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.activities.ContentTransferBaseActivity;

public class ContentTransferServerPinActivity extends
        ContentTransferBaseActivity implements Constants {

    protected static final String TAG = "ContentTransferServerPinActivity";

    /**
     * Null until onCreate reads the extra, and it stays null if the intent carries no "pin" extra.
     */
    protected String mPin = null;
   
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_transfer_pin_activity);
        setActionBarTitle(R.string.content_transfer_pin_source_header);
        
        mPin = getIntent().getStringExtra("pin");
        TextView pinText = (TextView) findViewById(R.id.pin);
        pinText.setText(mPin);
        // The launcher has bound the service before this screen opens.
        onServiceConnected();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        visitScreen("SourcePhoneAccessCodeView");
    }



	@Override
    protected void onServiceConnected() {
        // once the service is connected, set the encryption key derived from the pin
        if (mServiceInterface != null) {
            try {
                // The key is derived from mPin each time this runs. If the service is not bound,
                // nothing happens. A RemoteException is logged and leaves no key set from this
                // call.
                mServiceInterface.setEncryptionKey(mMobileContentTransferUtils.getEncryptionKeyFromPin(mPin, false));
            } catch (RemoteException e) {
                mLog.e(TAG, "Error on setEncryptionKey()", e);
            }
        }
    }
    
    @Override
    protected Object getTag() {
        return "MCT_PinDisplaySource";
    }
    
}
