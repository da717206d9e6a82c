/*
 * Stand-in for Unity's engine view, which is not rebuilt here. It only takes what the engine would
 * take and writes it to android.util.Log under the tag "Unity", where a run or a test reads what
 * the game received.
 */
package com.unity3d.player;

import android.content.Context;
import android.util.Log;
import android.view.InputEvent;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    public static final String TAG = "Unity";

    public UnityPlayer(Context context) {
        super(context);
    }

    public boolean injectEvent(InputEvent event) {
        Log.i(TAG, "injectEvent: " + event);
        return true;
    }

    public static void UnitySendMessage(String obj, String func, String text) {
        Log.i(TAG, obj + "." + func + ": " + text);
    }
}
