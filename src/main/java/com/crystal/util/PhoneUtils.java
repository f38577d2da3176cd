/*
 * Static helpers that read device and SIM facts from Build, PackageManager and TelephonyManager,
 * fetching the telephony service again from the given context on each call. Most return the
 * manager's value unchanged, and that value can be null or empty when no SIM or network is
 * present. getNetworkType and getPhoneType turn numeric codes into short labels, and the two SIM
 * checks turn SIM states into booleans. Only getVersionName and the two SIM checks catch
 * exceptions; the other methods let them propagate to the caller.
 */
package com.crystal.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

public class PhoneUtils {
	// 获得手机型号
	public static String getDeviceModel() {
		return Build.MODEL;
	}

	// 获得版本号
	public static String getVersionName(Context context) {
		// Stays "1.0" when the package lookup fails; the result always carries the prefix, e.g.
		// versionName 2.3 gives 版本号：v2.3.
		String versionName = "1.0";
		try {
			// 获取软件版本名，对应AndroidManifest.xml下android:versionName
			versionName = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return "版本号：v" + versionName;
	}

	/**
	 * 获得手机设备的IMEI(国际移动设备标识)
	 *
	 * @param context
	 * @return
	 */
	public static String getDeviceIMEI(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager.getDeviceId();
	}

	/**
	 * 获得SIM卡的IMSI(国际移动用户识别码)
	 *
	 * @param context
	 * @return
	 */
	public static String getDeviceIMSI(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager.getSubscriberId();
	}

	/**
	 * 判断SIM卡的有效性
	 *
	 * @param context
	 * @return
	 */
	public static boolean isCanUseSim(Context context) {
		try {
			TelephonyManager mgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// Only SIM_STATE_READY counts as usable; a locked, absent or unknown SIM, or any
			// exception, gives false.
			return TelephonyManager.SIM_STATE_READY == mgr.getSimState();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 判断SIM卡存在
	 *
	 * @param context
	 * @return
	 */
	public static boolean isExistSim(Context context) {
		try {
			// Starts true, so every state except SIM_STATE_ABSENT counts as present, including
			// unknown and locked.
			boolean result = true;
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			switch (tm.getSimState()) {
				case TelephonyManager.SIM_STATE_ABSENT:
					result = false;
					break;
			}
			return result;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// An exception also yields true here, the opposite default from isCanUseSim.
		return true;
	}

	/**
	 * 获得SIM卡的序列号
	 *
	 * @param context
	 * @return
	 */
	public static String getSimSerialNumber(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager.getSimSerialNumber();
	}

	/**
	 * 获得网络运营商名称
	 *
	 * @param context
	 * @return
	 */
	public static String getNetworkOperatorName(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager.getNetworkOperatorName();
	}

	/**
	 * 获得网络运营商代号
	 *
	 * @param context
	 * @return
	 */
	public static String getNetworkOperator(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// Returns the registered network's MCC followed by its MNC as one digit string.
		return telephonyManager.getNetworkOperator();
	}

	/**
	 * 获得网络国家地区代号(如中国为cn)
	 *
	 * @param context
	 * @return
	 */
	public static String getNetworkCountryIso(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// 获得网络国家地区代号
		return telephonyManager.getNetworkCountryIso();
	}

	/**
	 * 获得SIM卡国家地区代号(如中国为cn)
	 *
	 * @param context
	 * @return
	 */
	public static String getSimCountryIso(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager.getSimCountryIso();
	}

	/**
	 * 获得SIM卡运营商代号
	 *
	 * @param context
	 * @return
	 */
	public static String getSimOperator(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager.getSimOperator();
	}

	/**
	 * 获得SIM卡运营商名称
	 *
	 * @param context
	 * @return
	 */
	public static String getSimOperatorName(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager.getSimOperatorName();
	}

	/**
	 * 获得网络类型
	 *
	 * @param context
	 * @return
	 */
	public static String getNetworkType(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String strNetworkType = "";
		// Only unknown, GPRS, EDGE and UMTS get labels; any other type, such as LTE or HSPA, falls
		// through and returns an empty string.
		switch (telephonyManager.getNetworkType()) {
			case TelephonyManager.NETWORK_TYPE_UNKNOWN:
				strNetworkType = "None";
				break;
			case TelephonyManager.NETWORK_TYPE_GPRS:
				strNetworkType = "GPRS";
				break;
			case TelephonyManager.NETWORK_TYPE_EDGE:
				strNetworkType = "EDGE";
				break;
			case TelephonyManager.NETWORK_TYPE_UMTS:
				strNetworkType = "UMTS";
				break;

		}
		return strNetworkType;
	}

	/**
	 * 获得手机类型
	 *
	 * @param context
	 * @return
	 */
	public static String getPhoneType(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String strPhoneType = "";
		// Only GSM, CDMA and none get labels; any other phone type returns an empty string.
		switch (telephonyManager.getPhoneType()) {
			case TelephonyManager.PHONE_TYPE_GSM:
				strPhoneType = "GSM";
				break;
			case TelephonyManager.PHONE_TYPE_CDMA:
				strPhoneType = "CDMA";
				break;
			case TelephonyManager.PHONE_TYPE_NONE:
				strPhoneType = "None";
				break;
		}
		return strPhoneType;
	}

	/**
	 * 获得本机号码
	 *
	 * @param context
	 * @return
	 */
	public static String getNativePhoneNumber(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// Gives whatever number the SIM stores, which is often null or empty.
		return telephonyManager.getLine1Number();
	}

}
