/*
 * Stateless static helpers that check or format values and read device state from system services;
 * several of them turn a failure into a default of "" instead of throwing.
 */
package com.zalsanor.levrosh.utils;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.util.Patterns;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class Utilities {

    /**
     * A null list counts as empty.
     */
    public static boolean CheckListEmpty(List list) {
        return list == null || list.isEmpty();
    }

    /**
     * Two hex digits a byte, each followed by a space: {-1, 16} gives "FF 10 ".
     */
    public static String byteArrayToPrintableHexString(byte[] buffer) {
        StringBuilder sb = new StringBuilder();
        for (byte b : buffer) {
            // Formatter treats a negative byte as unsigned here, so no mask is needed.
            sb.append(String.format("%02X ", b));
        }
        return sb.toString();
    }

    public static boolean IsNetworkAvailable(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // With no active network the info is null, which gives false.
        return info != null && info.isConnected();
    }

    /**
     * Reads a system property such as "gsm.version.baseband"; "" when it can't be read.
     */
    public static String getSystemProperty(String key) {
        try {
            Class<?> props = Class.forName("android.os.SystemProperties");
            // Reached by reflection because the class isn't in the public SDK; the "" default also
            // comes back for a key that isn't set.
            return (String) props.getMethod("get", String.class, String.class).invoke(null, key, "");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The first address of this device that is not a loopback one, IPv4 only when useIPv4 is set;
     * "" when there is none.
     */
    public static String GetLocalIpAddress(boolean useIPv4) {
        try {
            // Interfaces and addresses are tried in the order the system lists them, and with
            // useIPv4 false the first non-loopback address may be IPv6. A failure to enumerate
            // ends in "".
            for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress addr : Collections.list(intf.getInetAddresses())) {
                    if (!addr.isLoopbackAddress() && (!useIPv4 || addr instanceof Inet4Address)) {
                        return addr.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Battery level in percent from the sticky battery broadcast; -1 when there is none.
     */
    public static float GetBatteryLevel(Context ctx) {
        Intent battery = ctx.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) {
            return -1;
        }
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Scaled to percent: a level of 45 on a scale of 50 gives 90.0.
        return level * 100f / scale;
    }

    public static String GetCurrentLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * The manifest's versionName.
     */
    public static String GetCurrentAppVersion(Context ctx) {
        try {
            // Flags of 0 ask for no extra package details.
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static boolean ValidEmail(String email) {
        // The whole string must match the platform's pattern, so a leading space fails.
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
