// Stand-in for Unity's player class, which Unity brings: only the game's activity that the plug-in joins.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    /**
     * Unity sets this itself, but here only callers assign it.
     */
    public static Activity currentActivity;
}
