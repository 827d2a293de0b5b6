// Stand-in for Unity's UnityPlayer: the game's current activity, and the messages sent to the game.
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer
{
    public static Activity currentActivity;

    /** Each message as "method(arg)", for a test to read. */
    public static final List<String> messages = new ArrayList<String>();

    public static void UnitySendMessage(String gameObject, String method, String arg)
    {
        String message = method + "(" + arg + ")";
        System.out.println(gameObject + "." + message);
        messages.add(message);
    }
}
