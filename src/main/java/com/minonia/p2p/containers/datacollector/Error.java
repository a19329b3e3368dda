/*
 * Holds one row of the error table: an error code, its count, a timestamp, and the opco and
 * session it belongs to; Errors.getErrorObjects builds one per code from its maps.
 */
package com.minonia.p2p.containers.datacollector;

import java.util.Date;

/**
 * A DataCollector single Error table row container object
 */
//		"MCTErrors"    : [
//		                   {"error_code" : "2002","error_count": 4,"error_timestamp" : "2012-02-08 08:30:30.000"},
//		                   {"error_code" : "1002","error_count": 4,"error_timestamp" : "2012-02-08 08:30:30.000"}
//		                        	],

public class Error extends Base {

	/**
	 * Code and count use the constructor without a length, so their length is 0.
	 */
	public static DcColumnInfo[] columns = {
		new DcColumnInfo("error_code", DcColumnTypes.INTEGER, true),
		new DcColumnInfo("error_count", DcColumnTypes.INTEGER, true),
		new DcColumnInfo("error_timestamp", DcColumnTypes.TIMESTAMP, 10, true),
		new DcColumnInfo("opco", DcColumnTypes.STRING, 10, true),
		new DcColumnInfo("session_id", DcColumnTypes.STRING, 36, true)
	};

	/**
	 * A null timestamp leaves error_timestamp unset, which happens when Errors has no time for a
	 * code.
	 */
	public Error(String sessionId, String opCo, int code, int count, Date errorTimeStamp) {
		setSessionId(sessionId);
		setOpCo(opCo);
		setCode(code);
		setCount(count);
		if (errorTimeStamp != null)
			setErrorTimeStamp(errorTimeStamp);
	}

	/**
	 * Package-private, so only this package can change code or count.
	 */
	void setCode(int code) {
		setIntValue("error_code", code);
	}
	
	void setCount(int count) {
		setIntValue("error_count", count);
	}

	public Date getErrorTimeStamp() {
		return getDateValue("error_timestamp");
	}

	public void setErrorTimeStamp(Date errorTimeStamp) {
		setDateValue("error_timestamp", errorTimeStamp);
	}

}
