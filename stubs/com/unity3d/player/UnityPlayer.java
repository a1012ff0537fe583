/*
 * Unlike Unity, which calls methodName on the named game object, UnitySendMessage here delivers
 * nothing to any game object.
 */
package com.unity3d.player;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Unity engine's UnityPlayer; the engine is not rebuilt. UnitySendMessage prints
 * each call and keeps it, as "gameObject.methodName message", for the example and tests to read.
 */
public class UnityPlayer {
    public static final List<String> messages = new ArrayList<>();

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        String line = gameObject + "." + methodName + " " + message;
        System.out.println("UnitySendMessage " + line);
        messages.add(line);
    }
}
