/*
 * Holds everything needed to build one dialog: the parent activity, a message type, texts, button
 * labels and listeners, and an optional checkbox. DialogFactory reads it through the getters, and
 * getTitle and getIcon fall back to resources chosen by the message type when no explicit value is
 * present. The shorter constructors delegate to the full one and pass null for the buttons and
 * checkbox they omit. The button setters can change labels and listeners afterwards.
 */
package com.bridato.syncdrive.android.ui.gui.dialogs.factory;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.graphics.drawable.Drawable;
import android.widget.CompoundButton.OnCheckedChangeListener;

import com.bridato.syncdrive.android.ui.R;

public class DialogDetails {

	/**
	 * Decides the default title and icon; getTitle and getIcon show which types have which
	 * defaults.
	 */
	public enum MessageType {
		ERROR, WARNING, INFORMATION, SUCCESS, APPLICATION_MESSAGE
	}

	private String mTitle;
	private String mMessage;
	private String mPositiveButtonText;
	private String mNeutralButtonText;
	private String mNegativeButtonText;
	private DialogInterface.OnClickListener mPositiveButtonListener;
	private DialogInterface.OnClickListener mNegativeButtonListener;
	private DialogInterface.OnClickListener mNeutralButtonListener;
	private MessageType mMessageType;
	private Activity mParentActivity;
	private Drawable mIcon;
	private boolean mCancelable = true;
	private String mCheckBoxMsg;
	private OnCheckedChangeListener mOnCheckChangedListener;
	/**
	 * Both flags default to false and are read only by createGenericAlertDialog: one gates the
	 * icon, the other parses the message as HTML.
	 */
	private boolean isIconRequired = false;
	private boolean isMultiStyleHTMLText = false;

	/**
	 * Three buttons and no checkbox; the checkbox message and listener are null.
	 */
	public DialogDetails(Activity parentActivity, MessageType messageType,
			String title, String message, String positiveButtonText,
			DialogInterface.OnClickListener positiveButtonListener,
			String negativeButtonText,
			DialogInterface.OnClickListener negativeButtonListener,
			String neutralButtonText,
			DialogInterface.OnClickListener neutralButtonListener) {
		this(parentActivity, messageType, title, message, positiveButtonText,
				positiveButtonListener, negativeButtonText,
				negativeButtonListener, neutralButtonText,
				neutralButtonListener, null, null);
	}

	/**
	 * Positive and negative buttons only; the neutral button and checkbox are null.
	 */
	public DialogDetails(Activity parentActivity, MessageType messageType,
			String title, String message, String positiveButtonText,
			DialogInterface.OnClickListener positiveButtonListener,
			String negativeButtonText,
			DialogInterface.OnClickListener negativeButtonListener) {
		this(parentActivity, messageType, title, message, positiveButtonText,
				positiveButtonListener, negativeButtonText,
				negativeButtonListener, null, null, null, null);
	}

	/**
	 * Only a positive button; all other buttons and the checkbox are null.
	 */
	public DialogDetails(Activity parentActivity, MessageType messageType,
			String title, String message, String positiveButtonText,
			DialogInterface.OnClickListener positiveButtonListener) {
		this(parentActivity, messageType, title, message, positiveButtonText,
				positiveButtonListener, null, null, null, null, null, null);
	}

	/**
	 * Full constructor the others delegate to. Nothing is checked here, so a null message type
	 * fails only later, when getTitle or getIcon switches on it.
	 */
	public DialogDetails(Activity parentActivity, MessageType messageType,
			String title, String message, String positiveButtonText,
			DialogInterface.OnClickListener positiveButtonListener,
			String negativeButtonText,
			DialogInterface.OnClickListener negativeButtonListener,
			String neutralButtonText,
			DialogInterface.OnClickListener neutralButtonListener,
			String checkBoxMsg, OnCheckedChangeListener onCheckedChangeListener) {
		this.mParentActivity = parentActivity;
		this.mMessageType = messageType;
		this.mTitle = title;
		this.mMessage = message;
		this.mPositiveButtonText = positiveButtonText;
		this.mNegativeButtonText = negativeButtonText;
		this.mNeutralButtonText = neutralButtonText;

		this.mPositiveButtonListener = positiveButtonListener;
		this.mNegativeButtonListener = negativeButtonListener;
		this.mNeutralButtonListener = neutralButtonListener;
		this.mCheckBoxMsg = checkBoxMsg;
		this.mOnCheckChangedListener = onCheckedChangeListener;
	}

	public Activity getParentActivity() {
		return mParentActivity;
	}

	/**
	 * An explicit title wins. Otherwise ERROR, WARNING and INFORMATION map to string resources,
	 * SUCCESS and APPLICATION_MESSAGE throw UnsupportedOperationException, and a null type throws
	 * NullPointerException from the switch. For example, a SUCCESS details with a null title makes
	 * createAlertDialog throw.
	 */
	public String getTitle() {
		if (mTitle != null) {
			return mTitle;
		}

		switch (mMessageType) {
		case ERROR:
			return mParentActivity.getString(R.string.error_dialog_title);
		case WARNING:
			return mParentActivity.getString(R.string.warning);
		case INFORMATION:
			return mParentActivity.getString(R.string.information_dialog_title);
		default:
			throw new UnsupportedOperationException("review DialogType");
		}
	}

	public String getMessage() {
		return mMessage;
	}

	/**
	 * mIcon is never assigned in this class, so the type decides: INFORMATION, ERROR and WARNING
	 * share warning_icon, SUCCESS uses success_icon and APPLICATION_MESSAGE uses the app icon.
	 * Each call loads the drawable from resources again.
	 */
	public Drawable getIcon() {
		if (mIcon != null) {
			return mIcon;
		}

		switch (mMessageType) {
		case INFORMATION:
		case ERROR:
		case WARNING:
			return mParentActivity.getResources().getDrawable(
					R.drawable.warning_icon);
		case SUCCESS:
			return mParentActivity.getResources().getDrawable(
					R.drawable.success_icon);
		case APPLICATION_MESSAGE:
			return mParentActivity.getResources().getDrawable(R.drawable.icon);
		default:
			throw new UnsupportedOperationException("review DialogType");
		}
	}

	/**
	 * Label and listener setters only take effect if called before DialogFactory builds the
	 * dialog, because the factory copies the values at that point.
	 */
	public void setPositiveButtonText(String positiveButtonText) {
		this.mPositiveButtonText = positiveButtonText;
	}

	public void setNeutralButtonText(String neutralButtonText) {
		this.mNeutralButtonText = neutralButtonText;
    }

	public void setNegativeButtonText(String negativeButtonText) {
		this.mNegativeButtonText = negativeButtonText;
	}

	public String getPositiveButtonText() {
		return mPositiveButtonText;
	}

	public String getNeutralButtonText() {
		return mNeutralButtonText;
	}

	public String getNegativeButtonText() {
		return mNegativeButtonText;
	}

	public OnClickListener getPositiveButtonListener() {
		return mPositiveButtonListener;
	}

	public OnClickListener getNeutralButtonListener() {
		return mNeutralButtonListener;
    }

	public OnClickListener getNegativeButtonListener() {
		return mNegativeButtonListener;
	}
	
	public void setPositiveButtonListener(OnClickListener positiveButtonListener) {
		this.mPositiveButtonListener = positiveButtonListener;
	}

	public void setNegativeButtonListener(OnClickListener negativeButtonListener) {
		this.mNegativeButtonListener = negativeButtonListener;
	}

	public void setNeutralButtonListener(OnClickListener neutralButtonListener) {
		this.mNeutralButtonListener = neutralButtonListener;
    }

	public String getCheckBoxMsg() {
		return mCheckBoxMsg;
	}

	public OnCheckedChangeListener getOnCheckChangedListener() {
		return mOnCheckChangedListener;
	}

	public void setIconRequired(boolean isIconRequired) {
		this.isIconRequired = isIconRequired;
	}

	public boolean isIconRequired() {
		return isIconRequired;
	}

	public boolean isMultiStyleHTMLText() {
		return isMultiStyleHTMLText;
	}

	public void setMultiStyleHTMLText(boolean isMultiStyleHTMLText) {
		this.isMultiStyleHTMLText = isMultiStyleHTMLText;
	}
}
