/*
 * Stand-in for Unity's UnityPlayerActivity, which no registry serves. Unity is the host and is not
 * rebuilt here: this is a plain Activity so that MainActivity can run under Robolectric.
 */
package com.unity3d.player;

import android.app.Activity;

/**
 * Its body is empty, unlike Unity's class, which creates the player view.
 */
public class UnityPlayerActivity extends Activity {
}
