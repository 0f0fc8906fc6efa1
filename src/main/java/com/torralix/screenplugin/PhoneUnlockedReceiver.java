/*
 * Handles the USER_PRESENT broadcast that ScreenController registers: when the device has a secure
 * keyguard, it passes the current time to ScreenController.instance as the unlock time.
 */
package com.torralix.screenplugin;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

public class PhoneUnlockedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        if (km.isKeyguardSecure()) {
            ScreenController.instance.unlockedTime(Calendar.getInstance());
        }
    }
}
