/*
 * Hosts the game on Android: creation sets up the LeanCloud SDK from string resources and hands
 * the activity to the LeanCloudSaveUtil singleton. Its helpers post their UI work to the UI
 * thread, so any thread may call them. The native methods carry results back to the C++ side.
 */
package org.cocos2dx.cpp;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.widget.Toast;

import cn.leancloud.core.AVOSCloud;

import com.lemonjamgames.chefgod.R;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AppActivity extends Cocos2dxActivity {
	// the player's id from the channel's own login; channel "taptap" logs in by SMS instead
	public String userId;

	/**
	 * Shared by addProgress and destroyProgress, and read or written only inside their UI-thread
	 * runnables.
	 */
	private ProgressDialog progress;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		AVOSCloud.initialize(getString(R.string.leancloud_app_id), getString(R.string.leancloud_app_key),
				getString(R.string.leancloud_server_url));
		LeanCloudSaveUtil.GetInstance().init(this);
	}

	public String getLemonjamChannel()
	{
		return getString(R.string.lemonjam_channel);
	}

	public void addProgress()
	{
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The null check keeps repeated calls to one dialog; destroyProgress clears the
				// field so the next call shows a fresh one.
				if (progress == null) {
					progress = ProgressDialog.show(AppActivity.this, null, null, true);
				}
			}
		});
	}

	public void destroyProgress()
	{
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (progress != null) {
					progress.dismiss();
					progress = null;
				}
			}
		});
	}

	public void showToast(final String msg)
	{
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(AppActivity.this, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}

	// the game's C++ side
	public static native void destroyLoginPopup(String phoneNumber);

	public static native void getLastUploadTimeSuccess(String uploadTime, int playTime);

	public static native void onSaveResult(boolean success);

	public static native void resetGame();

	public static native void receiveSaveData(String data, boolean isAuto);

	public static native void receiveSaveData(String data, boolean isAuto, int playTime);
}
