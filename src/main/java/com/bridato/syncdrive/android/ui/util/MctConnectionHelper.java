/*
 * Scores nearby Wi-Fi networks from the latest WifiManager scan results, by signal strength and by
 * interference from other networks on the same or nearby 2.4 GHz channels. Each analysis call
 * clears the shared static list and wraps every scan result, optionally filtered by SSID, in an
 * MctConnectionSSID. It then feeds each entry the signal and channel of every entry with a
 * different SSID, and only after that computes the scores. analyzeConnectionsFor also returns the
 * interference score per network as JSON; analyzeConnections only leaves the scored entries in the
 * static list.
 */
package com.bridato.syncdrive.android.ui.util;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MctConnectionHelper {

	// There is no simple formula for channel to frequency, so a lookup table
	// indexed by channel number is used.
	private static final ArrayList<Integer> channelsFrequency = new ArrayList(Arrays.asList(new Integer[] { 0, 2412,
			2417, 2422, 2427, 2432, 2437, 2442, 2447, 2452, 2457, 2462, 2467, 2472, 2484 }));

	/*
	 * channel is a number from 1 to 14
	 */
	public static Integer getFrequencyFromChannel(int channel) {
		// Element 0 is 0, so channel n maps to element n; for example, channel 6 gives 2437. A
		// channel above 14 or below 0 throws IndexOutOfBoundsException.
		return channelsFrequency.get(channel);
	}

	public static int getChannelFromFrequency(int frequency) {
		// Reverse lookup by list position: 2437 gives 6, while a frequency not in the table, such
		// as a 5 GHz one, gives -1.
		return channelsFrequency.indexOf(frequency);
	}

	// *************************************************
	// * Signal strength and interference QoE of one scanned network
	public static class MctConnectionSSID {
		private final String TAG = MctConnectionSSID.class.getSimpleName();

		int iChannelNumberValue;
		double dSignalStrengthValue;
		/**
		 * Signals of other networks, sorted by SetNeighboringChannelValue according to their
		 * channel distance from this one.
		 */
		ArrayList<Double> arrSameChannelSignal = new ArrayList<Double>();
		ArrayList<Double> arr1NeighChannelSignal = new ArrayList<Double>();
		ArrayList<Double> arr2NeighChannelSignal = new ArrayList<Double>();
		ArrayList<Double> arr3NeighChannelSignal = new ArrayList<Double>();
		/**
		 * Scores filled in by calculateQoe; they stay 0 until it runs.
		 */
		double fSSQoe, fIntQoe = 0;
		String ssid = "";

		public MctConnectionSSID(String ssid, double dSignalStrengthValue, int frequency) {

			this.ssid = ssid;
			// This is -1 when the frequency is outside the table, which later makes
			// SetNeighboringChannelValue ignore this entry.
			this.iChannelNumberValue = getChannelFromFrequency(frequency);
			this.dSignalStrengthValue = dSignalStrengthValue;
		}

		/**
		 * Must run only after all neighbor values are added, since the interference score reads
		 * the neighbor lists.
		 */
		private void calculateQoe() {

			fSSQoe = calcSignalStrengthQoe();
			fIntQoe = calcInterferenceQoe();
		}

		private double calcSignalStrengthQoe() {
			double signal = dSignalStrengthValue;
			// Positive readings are clamped to 0, and a level of exactly 0 scores 0.
			if (signal > 0) {
				signal = 0;
			}
			if (signal < 0) {
				// Maps dBm to a share of a -120 floor: -60 gives (120 - 60) / 120 = 0.5.
				return (120 + signal) / (double) 120;
			}

			return 0;

		}

		private double calcInterferenceQoe() {

			// Each level is shifted by +120, and the score is this network's share of the total.
			// Own -60 gives 60, a same-channel -70 adds 50, and a one-channel-away -80 adds 0.1 *
			// 40 = 4, so the result is 60 / 114 ≈ 0.526. With no neighbors the score is 1.
			double fInterQoe_1 = dSignalStrengthValue + 120;
			double fInterCom = fInterQoe_1;
			for (int i = 0; i < arrSameChannelSignal.size(); i++) {
				fInterCom += 120 + arrSameChannelSignal.get(i);
			}
			for (int i = 0; i < arr1NeighChannelSignal.size(); i++) {
				fInterCom += 0.1 * (120 + arr1NeighChannelSignal.get(i));
			}

			return fInterQoe_1 / fInterCom;
		}

		public void SetNeighboringChannelValue(double dSignalValue, int iChannelNumber) {
			// A channel of -1 (unknown frequency) on either side drops the value.
			if (iChannelNumberValue < 0 || iChannelNumber < 0) {
				return;
			}
			// Networks more than three channels apart are not recorded.
			if (iChannelNumberValue == iChannelNumber) {
				arrSameChannelSignal.add(dSignalValue);
			} else if (Math.abs(iChannelNumberValue - iChannelNumber) == 1) {
				arr1NeighChannelSignal.add(dSignalValue);
			} else if (Math.abs(iChannelNumberValue - iChannelNumber) == 2) {
				arr2NeighChannelSignal.add(dSignalValue);
			} else if (Math.abs(iChannelNumberValue - iChannelNumber) == 3) {
				arr3NeighChannelSignal.add(dSignalValue);
			}

		}
	}

	// *************************************************************************
	private static ArrayList<MctConnectionSSID> m_mctSSIDArray = new ArrayList<MctConnectionSSID>();

	// *************************************************************************
	public static void analyzeConnections(Context context) {

		WifiManager wifiManager = (WifiManager) context.getSystemService(context.WIFI_SERVICE);

		MctConnectionSSID mctConnectionSSID;
		// Results from the previous call are discarded before the scan is read.
		m_mctSSIDArray.clear();
		try {

			// getScanResults returns the results of the last completed scan; it does not start a
			// new one.
			List<ScanResult> scanResults = wifiManager.getScanResults();

			if (scanResults != null && scanResults.size() > 0) {
				for (ScanResult iScanResult : scanResults) {
					mctConnectionSSID = new MctConnectionSSID(iScanResult.SSID, iScanResult.level, iScanResult.frequency);
					m_mctSSIDArray.add(mctConnectionSSID);
				}
				for (MctConnectionSSID mctConnectionSSIDOne : m_mctSSIDArray) {
					for (MctConnectionSSID mctConnectionSSIDTwo : m_mctSSIDArray) {
						// Comparing by SSID skips the entry itself and also every other access
						// point broadcasting the same name, so those never count as interference
						// to each other.
						if (!mctConnectionSSIDOne.ssid.equals(mctConnectionSSIDTwo.ssid)) {
							mctConnectionSSIDOne.SetNeighboringChannelValue(mctConnectionSSIDTwo.dSignalStrengthValue, mctConnectionSSIDTwo.iChannelNumberValue);
						}
					}
				}

				for (MctConnectionSSID connectionSsid : m_mctSSIDArray) {

					connectionSsid.calculateQoe();
				}
			}
		} catch (Exception exp) {
			// A failure stops the analysis and can leave the list partly built or unscored.
			exp.printStackTrace();
		}
	}

	// *************************************************************************
	public static JSONArray analyzeConnectionsFor(Context context, ArrayList<String> restrictedSsids) {
		JSONArray jsonarray = new JSONArray();

		WifiManager wifiManager = (WifiManager) context.getSystemService(context.WIFI_SERVICE);

		MctConnectionSSID mctConnectionSSID;
		m_mctSSIDArray.clear();
		try {

			List<ScanResult> scanResults = wifiManager.getScanResults();

			if (scanResults != null && scanResults.size() > 0) {
				for (ScanResult iScanResult : scanResults) {
					// Only networks whose SSID is in restrictedSsids are scored, and interference
					// is counted only among them.
					if( restrictedSsids.contains( iScanResult.SSID )){
						mctConnectionSSID = new MctConnectionSSID(iScanResult.SSID, iScanResult.level, iScanResult.frequency);
						m_mctSSIDArray.add(mctConnectionSSID);
					}
				}
				for (MctConnectionSSID mctConnectionSSIDOne : m_mctSSIDArray) {
					for (MctConnectionSSID mctConnectionSSIDTwo : m_mctSSIDArray) {
						if (!mctConnectionSSIDOne.ssid.equals(mctConnectionSSIDTwo.ssid)) {
							mctConnectionSSIDOne.SetNeighboringChannelValue(mctConnectionSSIDTwo.dSignalStrengthValue, mctConnectionSSIDTwo.iChannelNumberValue);
						}
					}
				}

				for (MctConnectionSSID connectionSsid : m_mctSSIDArray) {

					connectionSsid.calculateQoe();
					JSONObject diagnosticJsonObject = new JSONObject();
					diagnosticJsonObject.put("Ssid", connectionSsid.ssid );
					// Formatted with three decimals in the default locale, e.g. 0.526; the
					// signal-strength score is not exported.
					diagnosticJsonObject.put("InterferenceQoE", String.format("%.3f", connectionSsid.fIntQoe) );

					jsonarray.put(diagnosticJsonObject);
				}
			}
		} catch (Exception exp) {
			exp.printStackTrace();
		}
		// Empty when there are no scan results or none match; after an exception it holds the
		// objects added so far.
		return jsonarray;
	}

}
