/*
 * Stand-in for the Unity engine's UnityPlayer, which is not rebuilt here: UnitySendMessage prints
 * one line per message, so a run shows what Unity would receive.
 */
package com.unity3d.player;

public class UnityPlayer {

	/**
	 * This only prints. Unity's version delivers the message to the named GameObject's method.
	 */
	public static void UnitySendMessage(String gameObject, String methodName, String message) {
		System.out.println("UnitySendMessage " + gameObject + " " + methodName + " " + message);
	}
}
