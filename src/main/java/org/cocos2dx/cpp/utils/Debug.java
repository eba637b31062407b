/*
 * Sends debug messages to the Android log under one fixed tag.
 */
package org.cocos2dx.cpp.utils;

public class Debug {
	public static final String TAG = "chefgod";

	public static void Log(String msg)
	{
		android.util.Log.d(TAG, msg);
	}
}
