/*
 * Tracks whether the app last went to the background because the screen turned off. start()
 * attaches a viewless fragment to the Unity activity and later registers the unlock receiver.
 * onPause saves a screen-off flag to SharedPreferences, while onResume and the receiver record
 * resume and unlock times. getScreenTurnedOff combines the saved flag with those two times.
 */
package com.torralix.screenplugin;

import android.app.Fragment;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;

import com.unity3d.player.UnityPlayer;

import java.util.Calendar;

public class ScreenController extends Fragment
{
    /**
     * resumedDate is set in onResume, and unlockedDate is set by PhoneUnlockedReceiver through
     * unlockedTime; getScreenTurnedOff compares the two.
     */
    private Calendar resumedDate;
    private Calendar unlockedDate;

    // Flag set in the onPause() method
    private boolean hasTurnedOffScreen = false;

    private boolean isInitialized = false;

    private PhoneUnlockedReceiver unlockReceiver;

    /**
     * The receiver and outside callers reach the current fragment through this handle; it stays
     * null until start() runs.
     */
    public static ScreenController instance;

    public static void start()
    {
        // A fragment from an earlier start() is removed, so its receiver is unregistered in onDetach().
        if(instance != null && instance.getFragmentManager() != null)
        {
            instance.getFragmentManager().beginTransaction().remove(instance).commit();
        }
        instance = new ScreenController();
        // The fragment has no view and is found by the tag "ScreenController" in the Unity
        // activity.
        UnityPlayer.currentActivity.getFragmentManager().beginTransaction().add(instance, "ScreenController").commit();
        instance.isInitialized = true;
        // commit() is asynchronous, so getActivity() can still be null right after it; the
        // one-second delay lets the fragment attach before registerR uses it. new Handler() needs
        // a Looper on the calling thread.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                instance.registerR();
            }
        }, 1000);
    }

    public void registerR()
    {
        // The null check stops a repeated call from registering a second receiver.
        if(unlockReceiver == null)
        {
            unlockReceiver = new PhoneUnlockedReceiver();
            getActivity().registerReceiver(unlockReceiver, new IntentFilter("android.intent.action.USER_PRESENT"));
        }
    }

    public void unlockedTime(Calendar date)
    {
        unlockedDate = date;
    }

    public void setScreenValue(boolean turnedOff)
    {
        hasTurnedOffScreen = turnedOff;
        putBoolean("LastScreenStatus", hasTurnedOffScreen);
    }

    /**
     * Allows to determine if the last time the app went to background
     * the screen was turned off.
     *
     * @return whether the screen was turned off
     */
    public boolean getScreenTurnedOff()
    {
        // The flag is reloaded from preferences and reads false if it was never written.
        instance.hasTurnedOffScreen = instance.getDataSaved("LastScreenStatus");
        if(hasTurnedOffScreen && resumedDate != null && unlockedDate != null)
        {
            // Example: a resume at 10,000 ms and an unlock at 9,200 ms give 800, which is over
            // 500, so the method returns false. An unlock 300 ms before the resume returns true.
            long difference = resumedDate.getTimeInMillis() - unlockedDate.getTimeInMillis();
            boolean spent = false;

            if(difference > 500)
            {
                spent = true;
            }

            // Clearing the unlock time means each unlock takes part in only one such comparison.
            unlockedDate = null;

            if(spent)
            {
                return false;
            }

            return true;
        }

        // This is reached when the flag is set and an unlock was recorded, but no resume time
        // exists yet.
        if((hasTurnedOffScreen) && unlockedDate != null)
        {
            return true;
        }

        return hasTurnedOffScreen;
    }

    public boolean Initialized()
    {
        return isInitialized;
    }

    @Override
    public void onResume() {
        super.onResume();
        resumedDate = Calendar.getInstance();
    }

    @Override
    public void onPause() {
        super.onPause();

        PowerManager powerManager = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
        // isInteractive() takes the place of isScreenOn() from API 20 (KITKAT_WATCH) on.
        boolean isScreenOn = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH ? powerManager.isInteractive() : powerManager.isScreenOn();

        if (!isScreenOn) {
            setScreenValue(true);
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The retained fragment keeps its dates and receiver across activity recreation, such as a
        // configuration change.
        setRetainInstance(true);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        putBoolean("LastScreenStatus", hasTurnedOffScreen);
    }

    @Override
    public void onDetach()
    {
        // Unregisters on the activity that the receiver was registered on.
        if(unlockReceiver != null)
        {
            getActivity().unregisterReceiver(unlockReceiver);
            unlockReceiver = null;
        }
        super.onDetach();
    }

    private boolean getDataSaved(String dataName)
    {
        SharedPreferences sharedPrefs = getActivity().getSharedPreferences("SharedPrefs", Context.MODE_PRIVATE);
        return sharedPrefs.getBoolean(dataName, false);
    }

    /**
     * Writes a boolean. apply() saves in the background to the same "SharedPrefs"
     * file that getDataSaved reads.
     */
    private void putBoolean(String dataName, boolean value)
    {
        SharedPreferences settings = getActivity().getSharedPreferences("SharedPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(dataName, value);
        editor.apply();
    }
}
