package com.zallania.alv2core.data;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Process-wide counts of the lock's NAK and keep-alive answers, kept in shared preferences, and
 * the card data that a set-RSSI connection sends to be verified. Nothing in this library stores
 * such card data, so it stays 220 zero bytes.
 */
public class ConnectCounter {
    private static ConnectCounter instance;

    private final SharedPreferences pref;
    private final byte[] cardData = new byte[220];

    private ConnectCounter(Context context) {
        // Both counts are private to the app and read back as 0 until first set.
        pref = context.getSharedPreferences("connect.dat", Context.MODE_PRIVATE);
    }

    /**
     * The application context is kept rather than the caller's, so the singleton never holds on to
     * an activity.
     */
    public static ConnectCounter getInstance(Context context) {
        if (instance == null) {
            instance = new ConnectCounter(context.getApplicationContext());
        }
        return instance;
    }

    public int getNakCount() {
        return pref.getInt("connect.nak_count", 0);
    }

    public void setNakCount(int count) {
        pref.edit().putInt("connect.nak_count", count).apply();
    }

    public int getKeepAliveCount() {
        return pref.getInt("connect.keep_alive_count", 0);
    }

    public void setKeepAliveCount(int count) {
        pref.edit().putInt("connect.keep_alive_count", count).apply();
    }

    /**
     * Every call returns the same array, so a change made by one caller is seen by every later
     * caller.
     */
    public byte[] getCardData() {
        return cardData;
    }
}
