/*
 * Drives ScreenController through a Robolectric activity lifecycle the way Unity would, and checks
 * what it reports about the screen having been turned off. Each test launches afresh, backgrounds
 * the activity with the screen on or off, broadcasts an unlock with a secure or insecure keyguard,
 * and resumes. The main looper is advanced by hand, so delayed work and broadcast delivery run
 * only when a test idles it; the saved flag is read straight from SharedPreferences.
 */
package com.torralix.screenplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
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

@RunWith(RobolectricTestRunner.class)
public class ScreenControllerTest {

    private static final Intent UNLOCK = new Intent(Intent.ACTION_USER_PRESENT);

    private ActivityController<Activity> game;

    /** Unity's part: start() on the game's activity, in a new game process. */
    private void launch() {
        // Cleared so that each launch begins with no instance left by an earlier test or session,
        // as in a new process.
        ScreenController.instance = null;
        game = Robolectric.buildActivity(Activity.class).setup();
        UnityPlayer.currentActivity = game.get();
        ScreenController.start();
    }

    private void startGame() {
        launch();
        // One second of looper time covers the receiver registration that the first test shows
        // arriving at 1000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private void background(boolean screenOn) {
        // The interactive state is set before pausing because the tests expect the flag to be
        // saved during this pause only when the screen is off.
        shadowOf((PowerManager) game.get().getSystemService(Context.POWER_SERVICE)).setIsInteractive(screenOn);
        game.pause().stop();
    }

    private void unlock(boolean secure) {
        shadowOf((KeyguardManager) game.get().getSystemService(Context.KEYGUARD_SERVICE)).setIsKeyguardSecure(secure);
        game.get().sendBroadcast(UNLOCK);
        // Idling delivers the broadcast to the registered receiver on the main looper before the
        // test resumes the activity.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean savedFlag() {
        return game.get().getSharedPreferences("SharedPrefs", Context.MODE_PRIVATE).getBoolean("LastScreenStatus", false);
    }

    @Test
    public void startJoinsTheActivityAndRegistersTheReceiverOneSecondLater() {
        launch();
        // 900 ms here plus the 100 ms below makes exactly one second: the receiver must be absent
        // at 900 and present at 1000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertTrue(ScreenController.instance.Initialized());
        assertEquals(ScreenController.instance, game.get().getFragmentManager().findFragmentByTag("ScreenController"));
        assertFalse(shadowOf(game.get().getApplication()).hasReceiverForIntent(UNLOCK));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(shadowOf(game.get().getApplication()).hasReceiverForIntent(UNLOCK));
    }

    @Test
    public void aSecondStartOrADestroyLeavesNoStaleReceiver() {
        launch();
        ScreenController first = ScreenController.instance;
        ScreenController.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(first.isAdded());
        // Exactly one receiver: the second start replaced the first fragment rather than adding a
        // second registration.
        assertEquals(1, shadowOf(game.get().getApplication()).getReceiversForIntent(UNLOCK).size());
        game.pause().stop().destroy();
        assertFalse(shadowOf(game.get().getApplication()).hasReceiverForIntent(UNLOCK));
    }

    @Test
    public void pauseWithTheScreenOffSavesTheFlagAndWithTheScreenOnNothing() {
        startGame();
        background(true);
        assertFalse(savedFlag());
        game.restart().resume();
        background(false);
        assertTrue(savedFlag());
    }

    @Test
    public void resumeRightAfterASecureUnlockAnswersTrue() {
        startGame();
        background(false);
        unlock(true);
        game.restart().resume();
        assertTrue(ScreenController.instance.getScreenTurnedOff());
    }

    @Test
    public void aLateResumeAnswersFalseOnceAndOnlyAfterASecureUnlock() throws Exception {
        startGame();
        background(false);
        unlock(false);
        // This real-time wait, not looper time, makes the resume late; after an insecure unlock
        // the answer is still true.
        Thread.sleep(600);
        game.restart().resume();
        assertTrue(ScreenController.instance.getScreenTurnedOff());

        background(false);
        unlock(true);
        Thread.sleep(600);
        game.restart().resume();
        assertFalse(ScreenController.instance.getScreenTurnedOff());
        // A second read answers true, so the false answer is given only once.
        assertTrue(ScreenController.instance.getScreenTurnedOff());
    }

    @Test
    public void theSetFlagIsSavedAndAnsweredInALaterSession() {
        startGame();
        ScreenController.instance.setScreenValue(true);
        // Launching again clears the instance as a new session would, so this true answer must
        // come from the saved preference.
        startGame();
        assertTrue(ScreenController.instance.getScreenTurnedOff());
        ScreenController.instance.setScreenValue(false);
        assertFalse(savedFlag());
        assertFalse(ScreenController.instance.getScreenTurnedOff());
    }
}
