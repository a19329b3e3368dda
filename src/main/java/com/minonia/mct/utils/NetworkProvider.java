/*
 * Reads SIM operator data from the telephony service and checks the SIM's operator code against a
 * list of allowed code pairs. getInfo and isValidMccMnc both pass the raw SIM operator string to
 * Result, which splits it into its first three characters and the rest; isValidMccMnc supplies
 * only that string and nulls for the other fields.
 */
package com.minonia.mct.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.minonia.util.Log;

public class NetworkProvider {
    static final String TAG = "NetworkProvider";
    /**
     * Separates values in the debug log and in toString, and splits the comma list given to
     * isValidMccMnc.
     */
    static final String SEPARATOR = ",";
    final Log log;
    final TelephonyManager manager;

    public NetworkProvider(Context context, Log log) {
        this.log = log;
        this.manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * Reads subscriber and SIM identifiers, which can throw SecurityException without phone
     * permissions, then logs the operator values at debug level.
     */
    public Result getInfo() {
        Result result = new Result(
                manager.getSimOperator(),
                manager.getSimOperatorName(),
                manager.getSubscriberId(),
                manager.getSimSerialNumber());

        // Logs only the operator values; the subscriber id and serial stay in the returned Result.
        log.d(TAG, result.getMmc() + SEPARATOR + result.getMnc() + SEPARATOR + result.getOperatorName());
        return result;
    }

    public boolean isValidMccMnc(String mcc_mncs) {
        // Splits a flat list such as 262,01,262,02 into alternating code pairs; entries are not
        // trimmed, so a space after a comma prevents a match.
        return isValidMccMnc(mcc_mncs.split(SEPARATOR));
    }

    public boolean isValidMccMnc(String[] mcc_mncs) {
        // An odd count cannot form pairs and throws before the telephony service is queried.
        if (mcc_mncs.length % 2 != 0) {
            // should be pair of mcc,mnc
            throw new IllegalArgumentException("Np Values must be even");
        }

        Result result = new Result(manager.getSimOperator(), null, null, null);
        // Steps two entries at a time; with a SIM operator of 26201 the pair 262 and 01 matches
        // and returns true at once, and an empty array returns false.
        for (int i = 0; i < mcc_mncs.length; ) {
            if (mcc_mncs[i].equals(result.getMmc()) && mcc_mncs[i + 1].equals(result.getMnc())) {
                return true;
            }

            i = i + 2;
        }

        return false;
    }

    public class Result {
        private final String mmc;
        private final String mnc;
        private final String operatorName;
        private final String subscriberId;

        private final String simSerialNumber;

        Result(String simOperator, String simOperatorName, String subscriberId, String simSerialNumber) {
            // Null or an operator of three characters or fewer leaves both parts empty; 26201
            // gives 262 and 01.
            mmc = simOperator != null && simOperator.length() > 3 ? simOperator.substring(0, 3) : "";
            mnc = simOperator != null && simOperator.length() > 3 ? simOperator.substring(3) : "";
            this.operatorName = simOperatorName;
            this.subscriberId = subscriberId;
            this.simSerialNumber = simSerialNumber;
        }

        public String getMmc() {
            return mmc;
        }

        public String getMnc() {
            return mnc;
        }

        public String getOperatorName() {
            return operatorName;
        }

        public String getSubscriberId() {
            return subscriberId;
        }

        public String getSimSerialNumber() {
            return simSerialNumber;
        }

        @Override
        public String toString() {
            // Starts with the tag, puts the separator between each label and its value, and
            // includes the subscriber id and serial, which the debug log leaves out.
            StringBuilder builder = new StringBuilder(TAG);
            builder
                    .append(" ")
                    .append("mmc").append(SEPARATOR).append(getMmc())
                    .append(" ")
                    .append("mnc").append(SEPARATOR).append(getMnc())
                    .append(" ")
                    .append("Operator Name").append(SEPARATOR).append(getOperatorName())
                    .append(" ")
                    .append("Subscriber Id").append(SEPARATOR).append(getSubscriberId())
                    .append(" ")
                    .append("SIM Serial No").append(SEPARATOR).append(getSimSerialNumber())
                    .append(" ");

            return builder.toString();
        }
    }

}
