/*
 * Replaces AppActivity's native methods under Robolectric. Each call adds one string to a static
 * list: the method name and its arguments joined by spaces, such as receiveSaveData {"gold":3}
 * false 30. Tests wait on and count these strings.
 */
package org.cocos2dx.cpp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

// stands where the game's C++ side gets AppActivity's native calls, and notes each
@Implements(AppActivity.class)
public class ShadowAppActivity extends ShadowActivity {
	/**
	 * Synchronized so adds from other threads don't race the tests' reads; the list outlives each
	 * test, so GameTest clears it.
	 */
	public static final List<String> game = Collections.synchronizedList(new ArrayList<String>());

	@Implementation
	protected static void destroyLoginPopup(String phoneNumber) {
		game.add("destroyLoginPopup " + phoneNumber);
	}

	@Implementation
	protected static void getLastUploadTimeSuccess(String uploadTime, int playTime) {
		game.add("getLastUploadTimeSuccess " + uploadTime + " " + playTime);
	}

	@Implementation
	protected static void onSaveResult(boolean success) {
		game.add("onSaveResult " + success);
	}

	@Implementation
	protected static void resetGame() {
		game.add("resetGame");
	}

	@Implementation
	protected static void receiveSaveData(String data, boolean isAuto) {
		game.add("receiveSaveData " + data + " " + isAuto);
	}

	@Implementation
	protected static void receiveSaveData(String data, boolean isAuto, int playTime) {
		game.add("receiveSaveData " + data + " " + isAuto + " " + playTime);
	}
}
