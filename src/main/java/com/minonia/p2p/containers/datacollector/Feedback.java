package com.minonia.p2p.containers.datacollector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** JSON-Parse-able data container for recording (but not setting or parsing)
 * Feedback Information container
**/

/*
{
	"MCTUserFeedback":
	[
	{
		"origin" : "mct-ui",
		"session_id" : "ccca160c-9a56-485e-93a0-7bc7b5b4bd79",
		"opco":"SPRINT",
		"version": "3.0",
		"xml_version": "2",
		"answers" : "2,8,9,7",
		"comments" : "included for this archer island",
		"category": "USER_FEEDBACK_SKIPPED"
		"survey_app_exit_time", "120"
	}
	]
}
 */

public class Feedback extends Base {

	/**
	 * Every column is marked required; category holds USER_FEEDBACK_SKIPPED or FEEDBACK_SUBMITTED.
	 */
	public static DcColumnInfo[] columns = {
		new DcColumnInfo("session_id", DcColumnTypes.STRING, 36, true),
		new DcColumnInfo("opco", DcColumnTypes.STRING, 10, true),
		new DcColumnInfo("origin", DcColumnTypes.STRING, 10, true),
		new DcColumnInfo("version", DcColumnTypes.STRING, 20, true),
		new DcColumnInfo("xml_version", DcColumnTypes.STRING, 30, true),
		new DcColumnInfo("answers", DcColumnTypes.STRING, 50, true),
		new DcColumnInfo("comments", DcColumnTypes.STRING, 250, true),
		new DcColumnInfo("category", DcColumnTypes.STRING, 21, true), // {USER_FEEDBACK_SKIPPED, FEEDBACK_SUBMITTED}
		new DcColumnInfo("survey_app_exit_time",DcColumnTypes.INTEGER,true)
	};

	/**
	 * Constructor to populate all table column values
	 *
	 * @param category
	 * 		{USER_FEEDBACK_SKIPPED, FEEDBACK_SUBMITTED}*
	 * @param origin
	 *            The record's origin
	 * @param version
	 *            The survey version
	 * @param xmlText
	 * 			  The survey xml-version
	 * @param answers
	 * 			  The answer string
	 * @param comment
	 * 			  The survey comment
	 * @param surveyExitTime
	 *            time it took the survey to exit [surveyExitTime seconds]
	 */

	public Feedback(String category, String origin, String version, String xmlText, String answers, String comment, int surveyExitTime) {
		// Each string setter calls isEmpty, so passing null to this constructor throws
		// NullPointerException.
		setTransferCategory(category);
		setOrigin(origin);
		setVersion(version);
		setXmlVersion(xmlText);
		setAnswers(answers);
		setComments(comment);
		setSurveyAppExitTime(surveyExitTime);
	}

	public Feedback() {
		// All-empty strings leave the global feedback flag untouched, so a default Feedback never
		// turns feedback reporting on.
		this("", "", "", "", "","",0);
	}

	/**
	 * @param data
	 * @throws JSONException
	 */
	public Feedback(JSONObject data) throws JSONException {
		super(data);
	}

	@Override
	public JSONObject asJson() throws JSONException {
		JSONObject o = new JSONObject();
		JSONArray a = new JSONArray();
		a.put(super.asJson());
		o.put("MCTUserFeedback", a);
		return o;
	}
	@Override
	protected void fromJson(JSONObject data) throws JSONException {
		// Reads only the first MCTUserFeedback row; a missing or empty array throws JSONException.
		super.fromJson(data.getJSONArray("MCTUserFeedback").getJSONObject(0));
	}
	/**
	 * @return the version
	 */
	public String getVersion() {
		return getStringValue("version");
	}

	/**
	 * @param version
	 *            the survey version to set
	 */
	public void setVersion(String version) {
		// Any non-empty value switches on feedback reporting for every DataCollection, and nothing
		// here switches it off again.
		if(!version.isEmpty()){
			DataCollection.enableFeedback = true;
		}
		setStringValue("version", version);
	}

	/**
	 * @return the xml-version
	 */
	public String getXmlVersion() {
		return getStringValue("xml_version");
	}

	/**
	 * @param xmlVersion
	 *            the xml-version to set
	 */
	public void setXmlVersion(String xmlVersion) {
		if(!xmlVersion.isEmpty()){
			DataCollection.enableFeedback = true;
		}
		setStringValue("xml_version", xmlVersion);
	}

	/**
	 * @return the answers
	 */
	public String getAnswers() {
		return getStringValue("answers");
	}

	/**
	 * @param answers
	 *            the answer string to set
	 */
	public void setAnswers(String answers) {
		if(!answers.isEmpty()){
			DataCollection.enableFeedback = true;
		}
		setStringValue("answers", answers);
	}

	/**
	 * @return the comments
	 */
	public String getComments() {
		return getStringValue("comments");
	}

	/**
	 * @param comments
	 *            the comment string to set
	 */
	public void setComments(String comments) {
		if(!comments.isEmpty()){
			DataCollection.enableFeedback = true;
		}
		setStringValue("comments", comments);
	}

	/**
	 * @param category
	 * 		{USER_FEEDBACK_SKIPPED, FEEDBACK_SUBMITTED}*
	 */
	public void setTransferCategory(String category) {
		if(!category.isEmpty()){
			DataCollection.enableFeedback = true;
		}
		setStringValue("category", category);
	}
	/**
	 * @return the category
	 * 		{USER_FEEDBACK_SKIPPED, FEEDBACK_SUBMITTED}*
	 */
	public String getTransferCategory() {
		return getStringValue("category");
	}
	/**
	 * @param surveyExitTime
	 * 		time it takes to exit out of the survey [second]*
	 */
	public void setSurveyAppExitTime(int surveyExitTime) {
		// Seconds taken to exit the survey; this setter does not touch the feedback flag, so a
		// nonzero time alone does not enable reporting.
		setIntValue("survey_app_exit_time", surveyExitTime);
	}
	/**
	 * @return the survey app exit time [second]
	 */
	public int getSurveyAppExitTime() {
		return getIntValue("survey_app_exit_time");
	}
}
/*
<xs:element name="MCTUserFeedback" type="Record_Feedback_Create" minOccurs="0" maxOccurs="unbounded">
	<xs:annotation>
		<xs:documentation>A user's feedback.  This is optional and is normally populated by a user completing a survey during the transfer.</xs:documentation>
	</xs:annotation>
</xs:element>
*/
