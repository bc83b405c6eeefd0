package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for the Unity engine's player class: the bridge reads currentActivity by reflection,
 * and here a test or the example sets it.
 */
public class UnityPlayer {
    public static Activity currentActivity;
}
