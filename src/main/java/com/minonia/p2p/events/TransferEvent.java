package com.minonia.p2p.events;

import com.minonia.p2p.helpers.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Information for the transfer operation.
 */
public class TransferEvent implements Serializable {
	
	/**
	 * The live list is returned by getCategories, so callers fill it in place and asJson emits
	 * whatever it holds at that moment.
	 */
	private final ArrayList<Category> categories = new ArrayList<Category>();	
	private DeviceInfo sourceInfo;
	private DeviceInfo targetInfo;
	private Date transferStart;
	private Date transferEnd;
	
	/**
	 * These keys name the fields of the JSON object built by asJson.
	 */
	static final String SOURCE_DEVICE = "sourceDevice";
	static final String TARGET_DEVICE = "targetDevice";
	static final String TRANSFER_START = "transferStart";
	static final String TRANSFER_END = "transferEnd";
	static final String CATEGORIES = "categories";


	/**
	 * Get the categories of the transfer.
	 * 
	 * @return A list of {@link Category} populated with all categories for the
	 *         device.
	 */
	public ArrayList<Category> getCategories() {
		// This returns the field itself, not a copy; additions made by the caller appear in later
		// asJson output.
		return categories;
	}


	/**
	 * Get the information of the device, which was source in this transfer.
	 *
	 * @return The {@link DeviceInfo} instance, which represents the source
	 *         device.
	 */
	public DeviceInfo getSourceInfo() {
		return sourceInfo;
	}


	/**
	 * Set the information of the device, which was source in this transfer.
	 * 
	 * @param sourceInfo
	 *        The source device information.
	 */
	public void setSourceInfo(DeviceInfo sourceInfo) {
		this.sourceInfo = sourceInfo;
	}


	/**
	 * Get the information of the device, which was target in the transfer.
	 *
	 * @return The {@link DeviceInfo} instance, which represents the target device.
	 */
	public DeviceInfo getTargetInfo() {
		return targetInfo;
	}


	/**
	 * Set the information of the device, which was target in the transfer.
	 *
	 * @param targetInfo
	 *        The target device information.
	 */
	public void setTargetInfo(DeviceInfo targetInfo) {
		this.targetInfo = targetInfo;
	}


	/**
	 * Get the date, when the transfer process started.
	 * 
	 * @return The {@link Date} instance which represents start date and time
	 *         of the transfer.
	 */
	public Date getTransferStart() {
		return transferStart;
	}


	/**
	 * Set the date, when the transfer process started.
	 *
	 * @param transferStart
	 *        The date when transfer process started.
	 */
	public void setTransferStart(Date transferStart) {
		this.transferStart = transferStart;
	}

	
	/**
	 * Get the date, when the transfer process ended.
	 * 
	 * @return The {@link Date} instance which represents end date and time
	 *         of the transfer.
	 */
	public Date getTransferEnd() {
		return transferEnd;
	}


	/**
	 * Set the date, when the transfer process ended.
	 *
	 * @param transferEnd
	 *        The date when transfer process ended.
	 */
	public void setTransferEnd(Date transferEnd) {
		this.transferEnd = transferEnd;
	}
	
	
	/**
	 * This function converts and returns {@link TransferEvent}
	 * instance in JSON type data representation.
	 *  
	 * @throws JSONException
	 *         JSON exception.
	 *  
	 * @return The {@link JSONObject} instance, which holds JSON representation
	 *         of {@link TransferEvent} 
	 */
	public JSONObject asJson() throws JSONException {
		// Source and target device info must both be set first, because asJson is called on each
		// of them.
		JSONObject result = new JSONObject();
		result.put(TRANSFER_START, Utils.fromDate(transferStart));
		result.put(TRANSFER_END, Utils.fromDate(transferEnd));
		
		result.put(SOURCE_DEVICE, sourceInfo.asJson());
		result.put(TARGET_DEVICE, targetInfo.asJson());
		
		// An empty category list still writes an empty array under the categories key.
		JSONArray categories = new JSONArray();
		for (Category category : this.categories) {
			categories.put(category.asJson());
		}
		
		result.put(CATEGORIES, categories);
		return result;
	}
}
