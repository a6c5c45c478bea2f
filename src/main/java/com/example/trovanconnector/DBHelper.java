/*
 * Persists the last connected device MAC and a MAC whitelist through Hawk with MEDIUM encryption.
 * init must run before any put or get.
 */
package com.example.trovanconnector;

import android.content.Context;

import com.orhanobut.hawk.Hawk;
import com.orhanobut.hawk.HawkBuilder;

import java.util.List;

public class DBHelper {
    private static final String P_LAST_MAC = "lastMac";
    private static final String P_WHITE_LIST = "whiteList";

    public static void init(Context context){
        Hawk.init(context)
                .setEncryptionMethod(HawkBuilder.EncryptionMethod.MEDIUM)
                .build();
    }

    public static void saveCurrentDeviceMac(String mac){
        Hawk.put(P_LAST_MAC, mac);
    }

    /**
     * Returns null when no whitelist has been stored; the Bluetooth service then builds a
     * temporary list.
     */
    public static List<String> getWhiteList(){
        return Hawk.get(P_WHITE_LIST, null);
    }

    public static void saveWhiteList(List<String> whiteList){
        Hawk.put(P_WHITE_LIST, whiteList);
    }
}
