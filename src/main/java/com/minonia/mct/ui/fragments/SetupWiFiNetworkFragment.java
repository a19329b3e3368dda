/*
 * Presents a Wi-Fi network form in one of two modes, chosen by whether the arguments carry an
 * SSID: a read-only summary of a known access point, or manual entry of a hidden network's SSID
 * and security type. onCreate copies the arguments into fields, and onCreateView builds the
 * matching layout and registers the fragment itself as the listener for text, clicks, spinner and
 * checkbox. Each text or spinner change reruns enableSaveIfAppropriate, which enables the save
 * button according to the password rules of the selected security mode. Save builds a
 * WifiConfiguration and passes it, with the auth-error flag, to the host activity through
 * replaceFragment; cancel passes null.
 */
package com.minonia.mct.ui.fragments;

import com.bridato.syncdrive.android.ui.gui.fragments.FragmentsReplaceableInterface;
import android.app.Activity;
import android.net.wifi.WifiConfiguration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.minonia.mct.sdk.R;

public class SetupWiFiNetworkFragment extends Fragment implements TextWatcher, View.OnClickListener, AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Argument and result keys; onCreate and onClick use literal strings with the same values
     * rather than these constants, so the two must stay equal.
     */
    public static final String ACCESS_POINT_IS_AUTH_ERROR = "AP_IS_AUTH_ERROR";
    public static final String ACCESS_POINT_NETWORK_ID = "AP_NETWORK_ID";
    public static final String ACCESS_POINT_PASSWORD = "AP_PASSWORD";
    public static final String ACCESS_POINT_SECURITY = "AP_SECURITY";
    public static final String ACCESS_POINT_SECURITY_INT = "AP_SECURITY_INT";
    public static final String ACCESS_POINT_SIGNAL = "AP_SIGNAL";
    public static final String ACCESS_POINT_SSID = "AP_SSID";
    public static final String ACCESS_POINT_WIFI_CONFIGURATION = "AP_WIFI_CONFIGURATION";
    /**
     * Defaults apply when an argument is absent: an empty SSID selects manual entry, and -1 is the
     * network id written when an SSID arrives without one.
     */
    protected String mAccesPointSsid = "";
    protected String mAccesPointSecurity = "";
    protected int mAccesPointSecurityInt = 0;
    protected int mAccesPointSignal = 0;
    protected int mAccesPointNetworkId = -1;
    protected boolean mAccesPointIsAuthError = false;
    /**
     * The SSID field and security spinner are assigned only in manual-entry mode and stay null
     * otherwise; every use of them is behind the same SSID emptiness test.
     */
    protected EditText mMctWifiEnterSsidEditText;
    protected Spinner mWifiSecuritySpinner;
    protected EditText mPasswordEdit;
    protected Button mSaveButton;
    protected View mWifiPasswordLayout;

    public SetupWiFiNetworkFragment() {
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getString can return null for a missing SSID; TextUtils.isEmpty treats null like an
        // empty string, so the fragment then falls into manual entry.
        if (this.getArguments() != null) {
            this.mAccesPointSsid = this.getArguments().getString("AP_SSID");
            this.mAccesPointSecurity = this.getArguments().getString("AP_SECURITY");
            this.mAccesPointSecurityInt = this.getArguments().getInt("AP_SECURITY_INT", this.mAccesPointSecurityInt);
            this.mAccesPointSignal = this.getArguments().getInt("AP_SIGNAL", this.mAccesPointSignal);
            this.mAccesPointNetworkId = this.getArguments().getInt("AP_NETWORK_ID", this.mAccesPointNetworkId);
            this.mAccesPointIsAuthError = this.getArguments().getBoolean("AP_IS_AUTH_ERROR", false);
        }

    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (container == null) {
            return null;
        } else {
            View v = inflater.inflate(R.layout.mct_setup_wifi_network, (ViewGroup) null);
            View wifiInfoLayout = v.findViewById(R.id.wifi_info_layout);
            View wifiAddNetworkLayout = v.findViewById(R.id.wifi_add_network_layout);
            this.mWifiPasswordLayout = v.findViewById(R.id.wifi_password_layout);
            // A non-empty SSID means a known access point: its details are shown and the
            // add-network inputs hidden, while the password row keeps its layout visibility.
            if (!TextUtils.isEmpty(this.mAccesPointSsid)) {
                wifiInfoLayout.setVisibility(View.VISIBLE);
                wifiAddNetworkLayout.setVisibility(View.GONE);
                ((TextView) v.findViewById(R.id.wifi_title)).setText(this.mAccesPointSsid);
                String[] signalStrengthValues = this.getActivity().getResources().getStringArray(R.array.mct_wifi_signal);
                // The signal value is an index into the string array, so it is shown only when in
                // range; for example a signal of 4 with a four-entry array leaves the field at its
                // layout text.
                if (this.mAccesPointSignal >= 0 && this.mAccesPointSignal < signalStrengthValues.length) {
                    ((TextView) v.findViewById(R.id.signal_strength)).setText(signalStrengthValues[this.mAccesPointSignal]);
                }

                ((TextView) v.findViewById(R.id.security)).setText(this.mAccesPointSecurity);
            } else {
                wifiInfoLayout.setVisibility(View.GONE);
                wifiAddNetworkLayout.setVisibility(View.VISIBLE);
                this.mMctWifiEnterSsidEditText = (EditText) v.findViewById(R.id.mct_wifi_enter_ssid);
                this.mMctWifiEnterSsidEditText.addTextChangedListener(this);
                this.mWifiSecuritySpinner = (Spinner) v.findViewById(R.id.mct_wifi_security);
                // Spinner positions become security modes in getWifiConfiguration: 0 no key
                // management, 1 WEP-style keys, 2 WPA pre-shared key, 3 nothing beyond the SSID.
                ArrayAdapter<CharSequence> spinnerAdapter = ArrayAdapter.createFromResource(this.getActivity().getBaseContext(), R.array.mct_wifi_security, android.R.layout.simple_spinner_item);
                spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                this.mWifiSecuritySpinner.setAdapter(spinnerAdapter);
                this.mWifiSecuritySpinner.setOnItemSelectedListener(this);
                this.mWifiPasswordLayout.setVisibility(View.GONE);
            }

            // The password field, show-password checkbox and buttons exist in both modes, so they
            // are wired after the branch.
            this.mPasswordEdit = (EditText) v.findViewById(R.id.mct_wifi_password);
            this.mPasswordEdit.addTextChangedListener(this);
            CheckBox showPasswordCheckBox = (CheckBox) v.findViewById(R.id.mct_wifi_show_password);
            showPasswordCheckBox.setOnCheckedChangeListener(this);
            ((Button) v.findViewById(R.id.cancel)).setOnClickListener(this);
            this.mSaveButton = (Button) v.findViewById(R.id.save);
            this.mSaveButton.setOnClickListener(this);
            // Sets the initial save state, since no text change has fired yet.
            this.enableSaveIfAppropriate();
            return v;
        }
    }

    public void onClick(View v) {
        if (v.getId() == R.id.cancel) {
            this.replaceFragment((Bundle) null);
        } else if (v.getId() == R.id.save) {
            Bundle resultArgs = new Bundle();
            // getWifiConfiguration yields null for a security mode outside 0 to 3.
            resultArgs.putParcelable("AP_WIFI_CONFIGURATION", this.getWifiConfiguration());
            resultArgs.putBoolean("AP_IS_AUTH_ERROR", this.mAccesPointIsAuthError);
            this.replaceFragment(resultArgs);
        }

    }

    protected void hideSoftKeyboard() {
        Activity activity = this.getActivity();
        if (activity != null && this.getView() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService("input_method");
            inputMethodManager.hideSoftInputFromWindow(this.getView().getApplicationWindowToken(), 0);
        }
    }

    protected void replaceFragment(Bundle resultArgs) {
        FragmentActivity activity = this.getActivity();
        // Only a host implementing FragmentsReplaceableInterface receives the result; with any
        // other host nothing happens and the keyboard stays open.
        if (activity instanceof FragmentsReplaceableInterface) {
            ((FragmentsReplaceableInterface) activity).replaceFragment(resultArgs);
            this.hideSoftKeyboard();
        }

    }

    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        TransformationMethod passwordMethod = isChecked ? null : PasswordTransformationMethod.getInstance();
        // The caret position is captured before the transformation is swapped and restored
        // afterwards, so the cursor stays where the user left it.
        int pos = this.mPasswordEdit.getSelectionStart();
        this.mPasswordEdit.setTransformationMethod(passwordMethod);
        if (this.mPasswordEdit instanceof EditText) {
            this.mPasswordEdit.setSelection(pos);
        }

    }

    /**
     * Known-AP mode checks the security int from the arguments; manual mode checks the spinner and
     * also requires an SSID. Mode 1 needs any password and mode 2 at least 8 characters, so WPA
     * with 7 characters leaves save disabled and 8 enables it.
     */
    private void enableSaveIfAppropriate() {
        if (this.mSaveButton != null) {
            boolean enable = false;
            if (!TextUtils.isEmpty(this.mAccesPointSsid)) {
                if ((this.mAccesPointSecurityInt != 1 || this.mPasswordEdit.length() != 0) && (this.mAccesPointSecurityInt != 2 || this.mPasswordEdit.length() >= 8)) {
                    enable = true;
                }
            } else {
                enable = true;
                // In manual mode the password rules apply only while the password row is visible,
                // that is for a non-zero spinner position.
                if (this.mWifiPasswordLayout.getVisibility() == View.VISIBLE && (this.mWifiSecuritySpinner.getSelectedItemPosition() == 1 && this.mPasswordEdit.length() == 0 || this.mWifiSecuritySpinner.getSelectedItemPosition() == 2 && this.mPasswordEdit.length() < 8)) {
                    enable = false;
                }

                if (this.mMctWifiEnterSsidEditText.length() == 0) {
                    enable = false;
                }
            }

            this.mSaveButton.setEnabled(enable);
        }
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * The SSID and password fields share this callback, so any edit in either one re-evaluates the
     * save button.
     */
    public void afterTextChanged(Editable s) {
        this.enableSaveIfAppropriate();
    }

    /**
     * WifiConfiguration expects an ASCII SSID or passphrase wrapped in double quotes; for example
     * Home becomes "Home".
     */
    protected String convertToQuotedString(String s) {
        return "\"" + s + "\"";
    }

    protected WifiConfiguration getWifiConfiguration() {
        WifiConfiguration config = new WifiConfiguration();
        int securityMode = this.mAccesPointSecurityInt;
        if (!TextUtils.isEmpty(this.mAccesPointSsid)) {
            config.SSID = this.convertToQuotedString(this.mAccesPointSsid);
            config.networkId = this.mAccesPointNetworkId;
        } else {
            config.SSID = this.convertToQuotedString(this.mMctWifiEnterSsidEditText.getText().toString());
            // A manually entered network is marked as a hidden network.
            config.hiddenSSID = true;
            securityMode = this.mWifiSecuritySpinner.getSelectedItemPosition();
        }

        String password;
        switch(securityMode) {
            case 0:
                config.allowedKeyManagement.set(0);
                break;
            case 1:
                // Mode 1 uses KeyMgmt NONE with auth algorithm indexes 0 and 1 (OPEN and SHARED)
                // and stores the key in WEP slot 0; an empty password leaves the slot unset.
                config.allowedKeyManagement.set(0);
                config.allowedAuthAlgorithms.set(0);
                config.allowedAuthAlgorithms.set(1);
                if (this.mPasswordEdit.length() != 0) {
                    int length = this.mPasswordEdit.length();
                    password = this.mPasswordEdit.getText().toString();
                    // A key of 10, 26 or 58 hex digits is stored raw as a hex key; anything else
                    // is quoted as an ASCII key, so abcde becomes "abcde".
                    if ((length == 10 || length == 26 || length == 58) && password.matches("[0-9A-Fa-f]*")) {
                        config.wepKeys[0] = password;
                    } else {
                        config.wepKeys[0] = "\"" + password + "\"";
                    }
                }
                break;
            case 2:
                // Mode 2 uses KeyMgmt index 1, WPA_PSK.
                config.allowedKeyManagement.set(1);
                if (this.mPasswordEdit.length() != 0) {
                    password = this.mPasswordEdit.getText().toString();
                    // Exactly 64 hex digits is taken as a raw pre-shared key; any other text is
                    // quoted as a passphrase.
                    if (password.matches("[0-9A-Fa-f]{64}")) {
                        config.preSharedKey = password;
                    } else {
                        config.preSharedKey = "\"" + password + "\"";
                    }
                }
                break;
            case 3:
                break;
            default:
                return null;
        }

        return config;
    }

    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 needs no password, so its row is hidden; the save state is then recomputed
        // for the new mode.
        if (position == 0) {
            this.mWifiPasswordLayout.setVisibility(View.GONE);
        } else {
            this.mWifiPasswordLayout.setVisibility(View.VISIBLE);
        }

        this.enableSaveIfAppropriate();
    }

    public void onNothingSelected(AdapterView<?> parent) {
    }
}
