/* Stand-in for the ad SDK's stats service: sends nothing, logs the action; keeps the context its values come from. */
package com.nowistech.game.NowisAdController;

import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.util.Log;

public class NowisStat {
	public static final String action_start_game = "start_game";
	private static final NowisStat sInstance = new NowisStat();
	private Context mContext;

	public static NowisStat getInstance() {
		return sInstance;
	}

	public void init(Context context) {
		setMContext(context);
	}

	public void setMContext(Context context) {
		mContext = context;
	}

	public void sendStat(String action) {
		Log.d("NowisStat", action + " " + getMGameId());
	}

	public String getMGameId() {
		return getMetaData("NOWIS_GAME_ID");
	}

	public String getMChannelId() {
		return getMetaData("NOWIS_CHANNEL_ID");
	}

	public String getMDeviceId() {
		return mContext == null ? null : getTelephony().getDeviceId();
	}

	public String getMRegionId() {
		return mContext == null ? null : getTelephony().getSimCountryIso();
	}

	public String getMVersion() {
		try {
			return mContext == null ? null : mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	private TelephonyManager getTelephony() {
		return (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
	}

	private String getMetaData(String key) {
		try {
			return mContext == null ? null : mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA).metaData.getString(key);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}
}
