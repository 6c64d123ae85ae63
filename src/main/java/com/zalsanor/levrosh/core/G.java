/*
 * Holds process-wide static state shared across the app: server addresses, account details,
 * location, user and session numbers, and one MediaPlayer. LoadSetting and SaveSetting move part
 * of that state to and from a private SharedPreferences file named after the app. PlayMusic
 * creates the player lazily and resets it before each new source, and the player starts from its
 * prepared callback. ResetPlayer(true) or ExitProcess releases it.
 */
package com.zalsanor.levrosh.core;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import com.zalsanor.levrosh.R;
import com.zalsanor.levrosh.utils.Utilities;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public class G {
	public static String g_UploadUrl = null;
	public static String g_ServerUrl = null;
	
	/**
	 * ProtocolMessage copies this into every message header when the message is created, so it
	 * must be set before a session's messages are built.
	 */
	public static int session_number = 0;
	
	public static MediaPlayer g_Player = null;
	
	public static String REST_API = "http://www.service-host.example/TrainingMonitor/Data/DBInterface.ashx";
		
	public static String g_Email = null;
	public static String g_Passwd = null;
	public static int g_UsrNum = 0;
	
	public static int max_session_length = 0;
	
	public static Map<String, Object> g_SessionResp = null;
	
	public static String first_name = null;
	public static String family_name = null;
	
	public static float g_fLat = 0;
	public static float g_fLng = 0;
	
	public static boolean simulating = false;
	
	public static String communication_ip;
	public static String communication_port;
	
	public static void LoadSetting(Context appCtx) {
		SharedPreferences setting = appCtx.getSharedPreferences(appCtx.getString(R.string.app_name), 0);
		// The current value of REST_API is the default, so a missing key keeps the address already
		// in the field.
		REST_API = setting.getString("rest_api", REST_API);
		g_UploadUrl = setting.getString("upload_url", null);
		g_ServerUrl = setting.getString("server_url", null);
		g_fLat = setting.getFloat("Latitude", 0);
		g_fLng = setting.getFloat("Longitude", 0);
		g_Email = setting.getString("email", null);
		g_Passwd = setting.getString("passwd", null);	
		g_UsrNum = setting.getInt("usr_num", 0);
	}
	
	/**
	 * Only the fields written below are persisted, and session_number, the name fields and the
	 * others live only for the process; commit() writes synchronously.
	 */
	public static void SaveSetting(Context appCtx) {
		SharedPreferences setting = appCtx.getSharedPreferences(appCtx.getString(R.string.app_name), 0);
		SharedPreferences.Editor editor = setting.edit();
		editor.putString("server_url", g_ServerUrl);
		editor.putString("upload_url", g_UploadUrl);
		editor.putFloat("Latitude", g_fLat);
		editor.putFloat("Longitude", g_fLng);		
		editor.putString("email", g_Email);
		// The password is kept in memory only; a copy left by an earlier save is removed.
		editor.remove("passwd");
		editor.putInt("usr_num", g_UsrNum);
		editor.commit();
	}
	
	public static String GetString(float fVal) {
		// make lat/lng readable
		int deg = (int) fVal;
		
		// Worked example: 12.5 gives deg 12, fBase 0.5, m 30 and s 1800 - 1800 = 0, formatted as
		// "12 30 0.0000"; for -12.5 the sign stays only on the degrees because fBase is an
		// absolute value.
		float fBase = Math.abs(fVal - deg);
		int m = (int) (fBase * 60);
		float s = fBase * 3600 - m*60;
		return String.format("%d %d %1.4f", deg, m, s);			
	}
	
	/**
	 * Returns the first element when resp is a List that Utilities.CheckListEmpty does not report
	 * as empty; null input, an empty list and a non-list value all yield null.
	 */
	public static Object CheckAndGetData(Object resp) {
		Object nRet = null;
		if (resp == null)
			return nRet;
		
		if (resp instanceof List) {
			List<Object> listData = (List<Object>) resp;
			if (!Utilities.CheckListEmpty(listData))
				nRet = listData.get(0);
		}
		return nRet;
	}
	
	// operation
	public static void InitPlayer() {
		// An existing player is stopped and released first, so g_Player never refers to a player
		// that is still held.
		if (null != g_Player) 
			ResetPlayer(true);
		
		g_Player = new MediaPlayer();
		g_Player.setVolume(1.0f, 1.0f);
		// Playback starts here, after the prepareAsync call in PlayMusic completes, and always
		// from the beginning of the source.
		g_Player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {				
				g_Player.seekTo(0);
				g_Player.start();
			}
		});
	}
		
	/**
	 * With bFree false the instance is kept and reset() returns it to the idle state, ready for a
	 * new data source; with true it is also released and g_Player is cleared.
	 */
	public static void ResetPlayer(boolean bFree) {
		if (null != g_Player) {			
			if (g_Player.isPlaying())
				g_Player.stop();	
			g_Player.setOnCompletionListener(null);
			g_Player.reset();
			if (bFree) {
				g_Player.release();
				g_Player = null;
			}
		}
	}
	
	public static boolean PlayMusic(Context ctx, String strFile) {
		return PlayMusic(ctx, strFile, null);
	}
	
	/**
	 * A true result only means the source was set and preparation queued, and playback begins
	 * later in the prepared listener; the completion listener is replaced on every call, and null
	 * clears it.
	 */
	public static boolean PlayMusic(Context ctx, String strFile, MediaPlayer.OnCompletionListener del) {
		boolean bRet = true;
		if (null == g_Player)
			InitPlayer();
		// The reset is needed because setDataSource is accepted only in the idle state, and a
		// player that has already played is not idle.
		ResetPlayer(false);
		g_Player.setOnCompletionListener(del);
		try {
			g_Player.setDataSource(strFile);			
			g_Player.prepareAsync();		
		} catch (IOException e) {
			e.printStackTrace();
			bRet = false;
		} 
		return bRet;
	}
	
	public static boolean PlayMusic(Context ctx, int resId) {
		boolean bRet = true;
		if (null == g_Player)
			InitPlayer();
		ResetPlayer(false);
		// The descriptor's offset and length select the raw resource inside the package, and the
		// descriptor is closed once the player has the data source.
		AssetFileDescriptor afd = ctx.getResources().openRawResourceFd(resId);
		try {
			g_Player.setDataSource(afd.getFileDescriptor(),afd.getStartOffset(), afd.getLength());
			afd.close();
			g_Player.prepareAsync();		
		} catch (IOException e) {
			e.printStackTrace();
			bRet = false;
		}
		return bRet;
	}
	
	public static void ExitProcess(Activity act) {
		act.finish();
		ResetPlayer(true);
	}
}
