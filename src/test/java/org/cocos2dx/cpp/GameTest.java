package org.cocos2dx.cpp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lemonjamgames.chefgod.R;

import java.net.URI;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.LeanCloudServer;

// launches AppActivity as Android does, with the LeanCloud stand-in at the address the settings give
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAppActivity.class)
public abstract class GameTest {
	protected AppActivity activity;
	protected LeanCloudServer server;

	@Before
	public void launch() throws Exception {
		LeanCloudSaveUtil.instance = null;
		ShadowAppActivity.game.clear();
		activity = Robolectric.buildActivity(AppActivity.class).setup().get();
		server = new LeanCloudServer(URI.create(activity.getString(R.string.leancloud_server_url)).getPort());
	}

	@After
	public void stop() {
		server.stop();
	}

	// runs the UI thread until the condition holds, for ten seconds at most
	protected void await(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}
}
