package com.minonia.mct.sdk.content.extractors.settings;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import com.minonia.mct.sdk.interfaces.ContentProgress;
import com.minonia.mct.sdk.transfer.ProgressInfo;
import com.minonia.p2p.containers.settings.Wifi;
import com.minonia.p2p.containers.settings.Wifis;
import com.minonia.util.Log;

import java.util.List;

/**
 * The "wifi" settings category: the saved Wi-Fi networks, and on the first entry the sound and
 * screen settings (ring mode, volumes in percent of each stream's maximum, screen timeout, font
 * size, ringtone and notification tone titles) that the settings restore applies.
 */
public class WifiIO extends SettingsIO {

	public static final String ID = "wifi";

	private static final String TAG = "WifiIO";

	private final Log log;

	private Wifis wifis;

	public WifiIO(Context context, Log log, Wifis wifis) {
		super(context);
		this.log = log;
		this.wifis = wifis;
	}

	public WifiIO(Context context, Log log) {
		this(context, log, new Wifis());
	}

	@Override
	public void extract(ContentProgress progress) {
		wifis = new Wifis();
		List<WifiConfiguration> networks = null;
		try {
			WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			if (wifiManager != null) {
				networks = wifiManager.getConfiguredNetworks();
			}
		} catch (SecurityException e) {
			log.w(TAG, "getConfiguredNetworks denied", e);
		}
		if (networks != null) {
			for (WifiConfiguration config : networks) {
				wifis.getWifis().add(fromConfiguration(config));
			}
		}
		if (wifis.getWifis().isEmpty()) {
			wifis.getWifis().add(new Wifi());
		}
		try {
			addDeviceSettings(wifis.getWifis().get(0));
		} catch (Exception e) {
			progress.error(ID, e);
		}
		int total = wifis.getWifis().size();
		progress.progress(ID, new ProgressInfo(total, total));
		progress.complete(ID, total);
	}

	private Wifi fromConfiguration(WifiConfiguration config) {
		Wifi wifi = new Wifi().withNetworkId(config.networkId)
				.withSSID(unquote(config.SSID))
				.withBSSID(config.BSSID)
				.withPriority(config.priority)
				.withAllowedProtocols(config.allowedProtocols)
				.withAllowedKeyManagement(config.allowedKeyManagement)
				.withAllowedAuthAlgorithms(config.allowedAuthAlgorithms)
				.withAllowedPairwiseCiphers(config.allowedPairwiseCiphers)
				.withAllowedGroupCiphers(config.allowedGroupCiphers)
				.withWepTxKeyIndex(config.wepTxKeyIndex);
		if (config.preSharedKey != null) {
			wifi.withPreSharedKey(config.preSharedKey);
		}
		if (config.wepKeys != null) {
			wifi.withWepKeys(config.wepKeys);
		}
		return wifi;
	}

	private void addDeviceSettings(Wifi wifi) {
		AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		if (audio != null) {
			wifi.withRingMode(audio.getRingerMode())
					.withRingVolume(percent(audio, AudioManager.STREAM_RING))
					.withMediaVolume(percent(audio, AudioManager.STREAM_MUSIC))
					.withAlarmVolume(percent(audio, AudioManager.STREAM_ALARM))
					.withSystemVolume(percent(audio, AudioManager.STREAM_SYSTEM))
					.withNotificationVolume(percent(audio, AudioManager.STREAM_NOTIFICATION))
					.withVoiceCallVolume(percent(audio, AudioManager.STREAM_VOICE_CALL));
		}
		wifi.withScreenTimeOut(Settings.System.getInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT, 0));
		wifi.withScreenFontSize((int) (Settings.System.getFloat(resolver, Settings.System.FONT_SCALE, 1.0f) * 100));
		String ringtone = toneTitle(RingtoneManager.TYPE_RINGTONE);
		if (ringtone != null) {
			wifi.withRingtoneURL(ringtone);
		}
		String notification = toneTitle(RingtoneManager.TYPE_NOTIFICATION);
		if (notification != null) {
			wifi.withNotificationtoneURL(notification);
		}
	}

	private static int percent(AudioManager audio, int stream) {
		int max = audio.getStreamMaxVolume(stream);
		return max > 0 ? audio.getStreamVolume(stream) * 100 / max : 0;
	}

	private String toneTitle(int type) {
		try {
			Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, type);
			if (uri != null) {
				Ringtone tone = RingtoneManager.getRingtone(context, uri);
				if (tone != null) {
					return tone.getTitle(context);
				}
			}
		} catch (Exception e) {
			log.w(TAG, "toneTitle(%d)", e, type);
		}
		return null;
	}

	/**
	 * Adds each received network that has an SSID to the saved networks, without connecting.
	 */
	@Override
	public void insert(ContentProgress progress) {
		if (wifis == null) {
			throw new IllegalArgumentException("wifis is null");
		}
		WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		int total = wifis.getWifis().size();
		int i = 0;
		for (Wifi wifi : wifis.getWifis()) {
			i++;
			if (wifi.getSSID() == null || wifi.getSSID().length() == 0) {
				continue;
			}
			try {
				int id = wifiManager.addNetwork(toConfiguration(wifi));
				if (id == -1) {
					progress.error(ID, new Exception("Failed to add network " + wifi.getSSID()));
				} else {
					progress.progress(ID, new ProgressInfo(i, total));
				}
			} catch (Exception e) {
				progress.error(ID, e);
			}
		}
		progress.complete(ID, total);
	}

	private WifiConfiguration toConfiguration(Wifi wifi) {
		WifiConfiguration config = new WifiConfiguration();
		config.SSID = "\"" + wifi.getSSID() + "\"";
		config.priority = wifi.getPriority();
		config.allowedProtocols = wifi.getAllowedProtocols();
		config.allowedKeyManagement = wifi.getAllowedKeyManagement();
		config.allowedAuthAlgorithms = wifi.getAllowedAuthAlgorithms();
		config.allowedPairwiseCiphers = wifi.getAllowedPairwiseCiphers();
		config.allowedGroupCiphers = wifi.getAllowedGroupCiphers();
		if (wifi.getPreSharedKey() != null) {
			config.preSharedKey = wifi.getPreSharedKey();
		}
		if (wifi.getWepTxKeyIndex() >= 0) {
			config.wepTxKeyIndex = wifi.getWepTxKeyIndex();
			wifi.getWepKeys(config.wepKeys);
		}
		return config;
	}

	private static String unquote(String ssid) {
		if (ssid != null && ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
			return ssid.substring(1, ssid.length() - 1);
		}
		return ssid;
	}

	public Wifis getWifis() {
		return wifis;
	}

	@Override
	public String getId() {
		return ID;
	}
}
