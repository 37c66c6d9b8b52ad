/*
 * Reads device, SIM and network details from the telephony and connectivity system services. Each
 * method looks up its service on every call and keeps no state.
 */
package com.melrelio.figure.share.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class DevicesUtil {

	/**
	 * Returns null for a null context. The other telephony methods need a non-null context.
	 */
	public static String getDevicesId(Context context) {
		if (context == null) {
			return null;
		}
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);

		return tm.getDeviceId();
	}

	/**
	 * 获取SIM卡的状态
	 */
	public static int getSimCardState(Context context) {
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getSimState();
	}

	/**
	 * 获取SIM卡的ICCID号
	 */
	public static String getSimICCID(Context context) {
		TelephonyManager tmManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// A null serial becomes an empty string, as does a null subscriber id below.
		String ICCID = tmManager.getSimSerialNumber();
		return ICCID == null ? "" : ICCID;

	}

	/**
	 * 获取SIM卡的IMSI号
	 */
	public static String getSimIMSI(Context context) {
		TelephonyManager tmManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String IMSI = tmManager.getSubscriberId();
		return IMSI == null ? "" : IMSI;
	}

	/**
	 * Returns null when no network is active, and an empty string when the type name is null.
	 */
	public static String getNetWorkName(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		String netTypeName = null;
		NetworkInfo network = manager.getActiveNetworkInfo();
		if (network == null) {
			netTypeName = null;
		} else {
			netTypeName = manager.getActiveNetworkInfo().getTypeName();
			netTypeName = netTypeName == null ? "" : netTypeName;
		}
		return netTypeName;
	}

	/**
	 * Returns -2 for a null context and -1 when no network is active, otherwise a
	 * ConnectivityManager type such as TYPE_WIFI. HttpUtil compares the result with TYPE_WIFI.
	 */
	public static int getNetWorkType(Context context) {
		if (context == null) {
			return -2;
		}
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		int nNetWorkType = -1;
		NetworkInfo network = manager.getActiveNetworkInfo();
		if (network != null) {
			nNetWorkType = network.getType();
		}
		return nNetWorkType;
	}

}
