package com.minonia.p2p.containers.datacollector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A DataCollector Functional Duration table container object
 */

public class FunctionalDuration extends Base {
	/**
	 * Column layout for the functional duration table; the first three timing columns are
	 * milliseconds, while the estimate, total and post-processing times are seconds.
	 */
	public static DcColumnInfo[] columns = {
		new DcColumnInfo("session_id", DcColumnTypes.STRING, 36, true),
		new DcColumnInfo("opco", DcColumnTypes.STRING, 10, true),
		new DcColumnInfo("origin", DcColumnTypes.STRING, 10, true),
		new DcColumnInfo("device_id", DcColumnTypes.STRING, 36, true),
		new DcColumnInfo("device_model", DcColumnTypes.STRING, 20, true),
		new DcColumnInfo("device_os",DcColumnTypes.STRING,10,true),
		new DcColumnInfo("content_scanning_time", DcColumnTypes.INTEGER, true), //milliseconds
		new DcColumnInfo("device_pairing_time", DcColumnTypes.INTEGER, true), //milliseconds
		new DcColumnInfo("content_selection_time", DcColumnTypes.INTEGER, true), //milliseconds
		new DcColumnInfo("initial_transfer_estimate", DcColumnTypes.INTEGER, true),
		new DcColumnInfo("total_transfer_time", DcColumnTypes.INTEGER, true),
		new DcColumnInfo("post_processing_time", DcColumnTypes.INTEGER, true),
		new DcColumnInfo("total_payload", DcColumnTypes.LONG, true),
		new DcColumnInfo("selected_payload", DcColumnTypes.LONG, true),
		new DcColumnInfo("transferred_payload", DcColumnTypes.LONG, true),
		new DcColumnInfo("transfer_status", DcColumnTypes.STRING,10,true),
		new DcColumnInfo("content_selection", DcColumnTypes.INTEGER, true),
		new DcColumnInfo("new_transfer_estimate", DcColumnTypes.INTEGER, true)
	};

	/**
	 * Constructor to populate all table column values
	 *
	 * @param deviceId
	 *            Dev id, UUID
	 * @param deviceOs
	 *            Dev OS
	 * @param deviceModel
	 *            Dev model
	 *
	 */
	public FunctionalDuration(String deviceId, String deviceOs, String deviceModel,
							  int contentScanningTime,int devicePairingTime,int contentSelectionTime,
							  int initialXferEstimateTime, int totalXferTime,
							  int postProcessingTime, int oldXferEstimateTime,
							  long totalPayload, long selectedPayload, long transferredPayload,
							  String status, int contentSelection, int newXferEstimate
	) {
		// oldXferEstimateTime is accepted but stored nowhere, so it never reaches the table.
		setDeviceId(deviceId);
		setDeviceOS(deviceOs);
		setDeviceModel(deviceModel);
		setContentScanningTime(contentScanningTime);
		setDevicePairingTime(devicePairingTime);
		setContentSelectionTime(contentSelectionTime);
		setInitialTransferEstimateTime(initialXferEstimateTime);
		setTotalTransferTime(totalXferTime);
		setPostProcessingTime(postProcessingTime);
		setTotalPayload(totalPayload);
		setSelectedPayload(selectedPayload);
		setTransferredPayload(transferredPayload);
		setTransferStatus(status);
		setContentSelection(contentSelection);
		setNewTransferEstimate(newXferEstimate);
	}

	public FunctionalDuration() {
		// Zero for every number and empty strings for every text column give a complete row before
		// real values are known.
		this("", "", "", 0,0, 0,0,0,0,0,0L,0L,0L,"",0,0);
	}
	/**
	 * @param data
	 * @throws JSONException
	 */
	public FunctionalDuration(JSONObject data) throws JSONException {
		super(data);
	}
	@Override
	public JSONObject asJson() throws JSONException {
		JSONObject o = new JSONObject();
		JSONArray a = new JSONArray();
		// The single row is wrapped in a one-element array under MCTFunctionalDuration.
		a.put(super.asJson());
		o.put("MCTFunctionalDuration", a);
		return o;
	}

	@Override
	protected void fromJson(JSONObject data) throws JSONException {
		// Reads only the first MCTFunctionalDuration row; a missing or empty array throws
		// JSONException.
		super.fromJson(data.getJSONArray("MCTFunctionalDuration").getJSONObject(0));
	}

	/**
	 * @param id
	 *            device id (UUID)
	 */
	public void setDeviceId(String id) {
		// Stored under device_id, declared up to 36 characters, enough for a UUID in text form.
		setStringValue("device_id", id);
	}
	public String getDeviceId() {
		return getStringValue("device_id");
	}

	/**
	 * @param os
	 *            device OS ("Android", "IOS", "Blackberry")
	 */
	public void setDeviceOS(String os) {
		setStringValue("device_os", os);
	}
	public String getDeviceOS() {
		return getStringValue("device_os");
	}

	/**
	 * @param model
	 *            device model
	 */
	public void setDeviceModel(String model) {
		setStringValue("device_model", model);
	}
	public String getDeviceModel() {
		return getStringValue("device_model");
	}

	/**
	 * @param CST
	 * Content scanning duration (milliseconds)
	 */
	public void setContentScanningTime(int CST) {
		// Milliseconds held in an int, so the largest value is about 24.8 days.
		setIntValue("content_scanning_time", CST);
	}
	public int getContentScanningTime() {
		return getIntValue("content_scanning_time");
	}

	/**
	 * @param DPT
	 * Device pairing duration (milliseconds)
	 */
	public void setDevicePairingTime(int DPT) {
		setIntValue("device_pairing_time", DPT);
	}
	public int getDevicePairingTime() {
		return getIntValue("device_pairing_time");
	}

	/**
	 * @param CMT
	 * Content selection time (milliseconds)
	 */
	public void setContentSelectionTime(int CMT) {
		setIntValue("content_selection_time", CMT);
	}
	public int getContentSelectionTime() {
		return getIntValue("content_selection_time");
	}

	/**
	 * @param initialXfer
	 * Initial transfer time estimate (seconds)
	 */
	public void setInitialTransferEstimateTime(int initialXfer) {
		// Seconds, unlike the millisecond timing columns above.
		setIntValue("initial_transfer_estimate", initialXfer);
	}
	public int getInitialTransferEstimateTime() {
		return getIntValue("initial_transfer_estimate");
	}

	/**
	 * @param totalXferTime
	 * Total transfer time (seconds)
	 */
	public void setTotalTransferTime(int totalXferTime) {
		setIntValue("total_transfer_time", totalXferTime);
	}
	public int getTotalTransferTime() {
		return getIntValue("total_transfer_time");
	}

	/**
	 * @param postProcessingTime
	 * Post-processing time (seconds)
	 */
	public void setPostProcessingTime(int postProcessingTime) {
		setIntValue("post_processing_time", postProcessingTime);
	}
	public int getPostProcessingTime() {
		return getIntValue("post_processing_time");
	}

	/**
	 * @param totalPayload Total payload size (bytes)
	 */
	public void setTotalPayload(long totalPayload) {
		// Byte counts use long so payloads over 2 GB do not overflow an int.
		setLongValue("total_payload", totalPayload);
	}
	public long getTotalPayload() {
		return getLongValue("total_payload");
	}

	/**
	 * @param selectedPayload Selected payload size
	 */
	public void setSelectedPayload(long selectedPayload) {
		setLongValue("selected_payload", selectedPayload);
	}
	public long getSelectedPayload() {
		return getLongValue("selected_payload");
	}

	/**
	 * @param transferredPayload Transferred payload size
	 */
	public void setTransferredPayload(long transferredPayload) {
		setLongValue("transferred_payload", transferredPayload);
	}
	public long getTransferredPayload() {
		return getLongValue("transferred_payload");
	}

	/**
	 * @param status Transfer status
	 */
	public void setTransferStatus(String status) {
		setStringValue("transfer_status", status);
	}
	public String getTransferStatus() {
		return getStringValue("transfer_status");
	}
	/**
	 * @param contentSelection Content selection [0,1]
	 */
	public void setContentSelection(int contentSelection) {
		// Holds 0 or 1 as an int, not a boolean.
		setIntValue("content_selection", contentSelection);
	}
	public int getContentSelection() {
		return getIntValue("content_selection");
	}

	/**
	 * @param newTransferEstimate New transfer duration estimate (seconds)
	 */
	public void setNewTransferEstimate(int newTransferEstimate) {
		// Seconds; kept separate from initial_transfer_estimate so both estimates are reported.
		setIntValue("new_transfer_estimate", newTransferEstimate);
	}
	public int getNewTransferEstimate() {
		return getIntValue("new_transfer_estimate");
	}
}
/*
<xs:element name="MCTFunctionalDuration" type="Record_MCT_Functional_Duration_Create">
                <xs:annotation>
                    <xs:documentation></xs:documentation>
                </xs:annotation>
            </xs:element>

            <xs:complexType name="Record_MCT_Functional_Duration_Create">
                <xs:complexContent>
                    <xs:extension base="DataRow_Create">
                        <xs:sequence>
                            <xs:element name="device_id" type="TDevice_ID" maxOccurs="1" />
							<xs:element name="device_os" type="Text_OSType" maxOccurs="
							1" />
							<xs:element name="device_model" type="Text_DeviceType" maxOccurs="1" minOccurs="1" />
							<xs:element name="content_scanning_time" type="PositiveInt" maxOccurs="1" minOccurs="1" />
							<xs:element name="device_pairing_time" type="PositiveInt" maxOccurs="1" minOccurs="1" />
							<xs:element name="content_selection_time" type="PositiveInt" maxOccurs="1" minOccurs="1" />
							<xs:element name="initial_transfer_estimate" type="PositiveInt" maxOccurs="1" minOccurs="1" />
							<xs:element name="total_transfer_time" type="PositiveInt" maxOccurs="1" minOccurs="1" />
							<xs:element name="post_processing_time" type="PositiveInt" maxOccurs="1" minOccurs="1" />
				<xs:element name="total_payload" type="PositiveLong" maxOccurs="1" minOccurs="1" />
				<xs:element name="selected_payload" type="PositiveLong" maxOccurs="1" minOccurs="1" />
				<xs:element name="transferred_payload" type="PositiveLong" maxOccurs="1" minOccurs="1" />
				<xs:element name="transfer_status" type="TransferStatus" maxOccurs="1" minOccurs="1" />
				<xs:element name="content_selection" type="Text_Boolean_Int" maxOccurs="1" minOccurs="1" />
				<xs:element name="new_transfer_estimate" type="PositiveInt" maxOccurs="1" minOccurs="1" />

				</xs:sequence>
				</xs:extension>
				</xs:complexContent>
				</xs:complexType>

				*/
