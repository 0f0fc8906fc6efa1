/*
 * Walks the plug-in through one scripted session and prints its answers: whether it initialized,
 * what it reports after the screen goes off and a secure unlock follows, and what it reports after
 * a plain pause and resume with the flag cleared.
 */
package com.torralix.screenplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import com.unity3d.player.UnityPlayer;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Does Unity's part: starts the plug-in on a game activity and asks it, as Unity would. */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() {
        ActivityController<Activity> game = Robolectric.buildActivity(Activity.class).setup();
        UnityPlayer.currentActivity = game.get();
        ScreenController.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        System.out.println("Initialized(): " + ScreenController.instance.Initialized());

        PowerManager power = (PowerManager) game.get().getSystemService(Context.POWER_SERVICE);
        // Turning the screen off before pausing stands for the power button, unlike the
        // home-button case at the end.
        shadowOf(power).setIsInteractive(false);
        game.pause().stop();
        shadowOf((KeyguardManager) game.get().getSystemService(Context.KEYGUARD_SERVICE)).setIsKeyguardSecure(true);
        // The screen is back on before the unlock is broadcast and idled through.
        shadowOf(power).setIsInteractive(true);
        game.get().sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        shadowOf(Looper.getMainLooper()).idle();
        game.restart().resume();
        System.out.println("Screen turned off, then unlocked: " + ScreenController.instance.getScreenTurnedOff());

        ScreenController.instance.setScreenValue(false);
        // The screen is still interactive here, so this pause and resume stand for leaving with
        // the home button.
        game.pause().stop().restart().resume();
        System.out.println("Home button: " + ScreenController.instance.getScreenTurnedOff());
    }
}
