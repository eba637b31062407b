/*
 * Drives LeanCloudSaveUtil as the game would and checks the effects in several places: the
 * ShadowAppActivity call log, the records and SMS codes the local LeanCloud server holds, the
 * app's save preferences, toasts and the progress dialog. Most calls finish on other threads, so
 * each step waits with await before the next. restart drops the singleton to act as a new app
 * launch while the server keeps its records.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

// the game's C++ side calls LeanCloudSaveUtil.GetInstance(); these tests play that part
public class LeanCloudSaveUtilTest extends GameTest {
	static final String PHONE = "13800000001";
	static final String OTHER_PHONE = "13900000002";

	/**
	 * A shared static log; GameTest clears it before each test.
	 */
	private final List<String> game = ShadowAppActivity.game;

	/**
	 * Holds the keys the tests read and set: LastSendSMS, LastSendCount and LastLoginPhoneNumber.
	 */
	private SharedPreferences save() {
		return activity.getSharedPreferences("save", AppActivity.MODE_PRIVATE);
	}

	/**
	 * Fails unless exactly one gameData record exists, so each later save in a test must update
	 * that record rather than add another. The object returned is the server's own, so put on it
	 * changes server state.
	 */
	private JSONObject record() {
		List<JSONObject> records = server.objects("gameData");
		assertEquals(1, records.size());
		return records.get(0);
	}

	private void awaitToast(String text) throws InterruptedException {
		await("toast " + text, () -> ShadowToast.showedToast(text));
	}

	// logs in as the game does for the taptap channel; a new player's cloud holds no save
	private LeanCloudSaveUtil logIn(String phone) throws InterruptedException {
		LeanCloudSaveUtil util = LeanCloudSaveUtil.GetInstance();
		util.SetUserId(phone);
		await("a new game", () -> game.contains("resetGame"));
		return util;
	}

	// the game shows the progress while it waits for LeanCloud
	private void awaitProgressClosed() throws InterruptedException {
		// The latest dialog is the one addProgress showed; it stops showing once destroyProgress
		// dismisses it.
		await("the progress to close", () -> !ShadowDialog.getLatestDialog().isShowing());
	}

	private void awaitRecord() throws InterruptedException {
		await("the record", () -> server.objects("gameData").size() == 1);
	}

	// the app started anew: a new AppActivity joins a new LeanCloudSaveUtil
	private LeanCloudSaveUtil restart() {
		// Clearing the static instance makes the new activity's onCreate build and initialise a
		// new util, which GetInstance then returns.
		LeanCloudSaveUtil.instance = null;
		activity = Robolectric.buildActivity(AppActivity.class).setup().get();
		return LeanCloudSaveUtil.GetInstance();
	}

	@Test
	public void sendSmsAtMostFiveTimesADay() throws InterruptedException {
		LeanCloudSaveUtil util = LeanCloudSaveUtil.GetInstance();
		// Five sends in one day succeed. The limit counts sends from the device, not per number,
		// since the sixth goes to another phone and is still refused.
		for (int sent = 1; sent <= 5; sent++) {
			util.sendSMS(PHONE);
			final int count = sent;
			await("code " + sent, () -> server.smsCodes(PHONE).size() == count);
		}
		util.sendSMS(OTHER_PHONE);
		awaitToast("发送验证码失败，发送次数超限，如需帮助请联系客服QQ:123456789或者稍后再试");
		// Moving the last send to a past day resets the daily count, so the next send succeeds and
		// LastSendCount starts again at 1.
		save().edit().putString("LastSendSMS", "2000-01-01 00:00:00").commit();
		util.sendSMS(OTHER_PHONE);
		await("the next day's code", () -> !server.smsCodes(OTHER_PHONE).isEmpty());
		assertEquals(1, server.smsCodes(OTHER_PHONE).size());
		assertEquals(1, save().getInt("LastSendCount", 0));
	}

	@Test
	public void verifySmsLogsInAndLoadsTheCloudSave() throws InterruptedException {
		LeanCloudSaveUtil util = LeanCloudSaveUtil.GetInstance();
		util.sendSMS(PHONE);
		await("the code", () -> !server.smsCodes(PHONE).isEmpty());
		String code = server.smsCodes(PHONE).get(0);
		activity.addProgress();
		// Picks a code sure to differ from the one sent.
		util.verifySMS(code.equals("000000") ? "111111" : "000000");
		// The server's error message becomes the toast, the progress closes and the player stays
		// logged out.
		awaitToast("Invalid SMS code.");
		awaitProgressClosed();
		assertFalse(util.isPlayerLogin());

		// With the right code, a player with no cloud record gets a new game, the phone is stored
		// and the login popup is closed.
		util.verifySMS(code);
		await("a new game", () -> game.contains("resetGame"));
		assertEquals(PHONE, save().getString("LastLoginPhoneNumber", ""));
		assertTrue(game.contains("destroyLoginPopup " + PHONE));
		assertTrue(ShadowToast.showedToast("登录成功"));

		util.SaveGame("{\"gold\":5}", 42, true);
		awaitRecord();
		// Logging in again once a record exists sends its data to the game with isAuto true and
		// toasts the load.
		util.verifySMS(code);
		await("the save data", () -> game.contains("receiveSaveData {\"gold\":5} true"));
		awaitToast("存档加载成功");
	}

	@Test
	public void loginStateFollowsTheStoredPhone() throws InterruptedException {
		LeanCloudSaveUtil util = LeanCloudSaveUtil.GetInstance();
		assertFalse(util.isPlayerLogin());
		logIn(PHONE);
		assertTrue(util.isPlayerLogin());
		// IsChangeId is false only for the logged-in phone; after logout even that phone counts as
		// a change.
		assertFalse(util.IsChangeId(PHONE));
		assertTrue(util.IsChangeId(OTHER_PHONE));
		util.logout();
		assertFalse(util.isPlayerLogin());
		assertTrue(util.IsChangeId(PHONE));
		awaitToast("登出");
	}

	@Test
	public void saveGameCreatesThenUpdatesThePlayersRecord() throws InterruptedException {
		LeanCloudSaveUtil util = logIn(OTHER_PHONE);
		// The first save creates the record with the phone as userName, plus the play time and the
		// app's version code and name.
		util.SaveGame("{\"gold\":1}", 10, true);
		awaitRecord();
		JSONObject record = record();
		assertEquals(OTHER_PHONE, record.getString("userName"));
		assertEquals("{\"gold\":1}", record.getString("data"));
		assertEquals(10, record.getIntValue("playTime"));
		assertEquals(1, record.getIntValue("versionCode"));
		assertEquals("1.0", record.getString("versionName"));

		util.SaveGame("{\"gold\":2}", 20, false);
		await("the save result", () -> game.contains("onSaveResult true"));
		assertEquals("{\"gold\":2}", record().getString("data"));
		assertEquals(20, record().getIntValue("playTime"));
		// Only one onSaveResult true is logged across both saves.
		assertEquals(1, Collections.frequency(game, "onSaveResult true"));
		awaitToast("云端储存成功");

		// With the server down, both an update from the running util and a save from a restarted
		// util report onSaveResult false and toast the failure.
		server.stop();
		util.SaveGame("{\"gold\":3}", 30, false);
		await("the failed update", () -> game.contains("onSaveResult false"));
		restart().SaveGame("{\"gold\":3}", 30, false);
		await("the failed new record", () -> Collections.frequency(game, "onSaveResult false") == 2);
		awaitToast("云端储存失败");
	}

	@Test
	public void aRecordOfANewerVersionIsNotOverwritten() throws InterruptedException {
		logIn(PHONE).SaveGame("{\"gold\":1}", 10, true);
		awaitRecord();
		// As if a newer app version had saved, the record now claims version 2.0.
		record().put("versionCode", 2);
		record().put("versionName", "2.0");

		final LeanCloudSaveUtil util = restart();
		util.LinkLeanCloud();
		String update = "当前版本是多少：1.0上次版本存储是多少:2.0请更新最新版本。";
		// LoadGame is retried inside the wait, since LinkLeanCloud finishes on its own time.
		await("the version toast", () -> {
			util.LoadGame();
			return ShadowToast.showedToast(update);
		});
		int toasts = ShadowToast.shownToastCount();
		// A save from the older version gets the same toast and leaves the record's data
		// unchanged.
		util.SaveGame("{\"gold\":0}", 0, false);
		await("the save's version toast", () -> ShadowToast.shownToastCount() > toasts);
		assertEquals(update, ShadowToast.getTextOfLatestToast());
		assertEquals("{\"gold\":1}", record().getString("data"));
	}

	@Test
	public void loadGameChecksTheRecordAndTheDailyLimit() throws InterruptedException {
		LeanCloudSaveUtil util = logIn(PHONE);
		util.LinkLeanCloud();
		// No record exists yet, so there is nothing to restore.
		util.LoadGame();
		awaitToast("没有可以恢复的存档");

		util.SaveGame("{\"gold\":3}", 30, true);
		awaitRecord();
		// one load yesterday: today's loads count from one again
		record().put("downloadTimes", 1);
		record().put("lastDownloadTime", "2000-01-01 00:00:00");
		final LeanCloudSaveUtil relaunched = restart();
		relaunched.LinkLeanCloud();
		// The time comes from the record on the server; 30 is the play time saved above.
		String tips = "getLastUploadTimeSuccess " + record().getString("uploadTime") + " 30";
		await("the last upload time", () -> {
			relaunched.LoadGame();
			return game.contains(tips);
		});
		// Each confirmed load sends the data with isAuto false and raises downloadTimes: 1 after
		// the first, 2 after the second. A third LoadGame that day is refused.
		for (int load = 1; load <= 2; load++) {
			final int toasts = ShadowToast.shownToastCount();
			relaunched.loadSaveDataConfirm(PHONE, false);
			await("load " + load, () -> ShadowToast.shownToastCount() > toasts);
			assertEquals(load, Collections.frequency(game, "receiveSaveData {\"gold\":3} false"));
			assertEquals(load, record().getIntValue("downloadTimes"));
		}
		relaunched.LoadGame();
		awaitToast("每天只能同步两次");

		// the game still gets the save when the download count can't be stored
		server.stop();
		activity.addProgress();
		relaunched.loadSaveDataConfirm(PHONE, true);
		await("the save data", () -> game.contains("receiveSaveData {\"gold\":3} true"));
		awaitProgressClosed();
	}

	@Test
	public void loadSaveDataConfirm2CountsDownloadsAndHandsOnThePlayTime() throws InterruptedException {
		LeanCloudSaveUtil util = logIn(PHONE);
		util.SaveGame("{\"gold\":4}", 40, true);
		awaitRecord();
		record().put("downloadTimes", 1);
		record().put("lastDownloadTime", "2000-01-01 00:00:00");
		String data = "receiveSaveData {\"gold\":4} true 40";
		// The expected downloadTimes after each of three loads: 1, 2, then 1 again; every load
		// still delivers the data with play time 40.
		for (int downloadTimes : new int[] {1, 2, 1}) {
			final int loads = Collections.frequency(game, data);
			util.LinkLeanCloudAndLoadGame2();
			await("the save data", () -> Collections.frequency(game, data) > loads);
			awaitProgressClosed();
			assertEquals(downloadTimes, record().getIntValue("downloadTimes"));
		}

		server.stop();
		activity.addProgress();
		// Even with the server down, loadSaveDataConfirm2 delivers the save a fourth time and
		// closes the progress.
		util.loadSaveDataConfirm2(PHONE, true);
		await("the save data", () -> Collections.frequency(game, data) == 4);
		awaitProgressClosed();
	}
}
