// Stand-in for the Unity engine's UnityPlayer, a host that can't be had here. It holds only what
// the plug-ins call: the game's activity, and UnitySendMessage, which logs each callback under
// the tag "Unity" as "gameObject.method: message" instead of calling into C#.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i("Unity", gameObject + "." + methodName + ": " + message);
    }
}
