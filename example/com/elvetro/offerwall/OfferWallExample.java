/*
 * Runs a game's whole use of the offer wall under Robolectric, with StubAdServer answering version
 * 3 and a one-ad table. The server starts before OfferWall.getInstance so the JVM proxy settings
 * it writes already apply to the library's first requests. The code polls getAd until the
 * background fetch fills the list, then accepts the ad into a real Activity. It then installs the
 * ad's package in the shadow package manager, asks for rewards and blocks on a latch until the
 * callback has run.
 */
package com.elvetro.offerwall;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageInfo;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * A game's use of the offer wall, with Robolectric as the device and the stand-in ad server.
 * Run: mvn -B test -Dtest=OfferWallExample
 * 
 */
@RunWith(RobolectricTestRunner.class)
public class OfferWallExample {

	@Test
	public void run() throws Exception {
		// The keys match what StubAdServer reads when it filters the list and builds rewards, so
		// the reward answered later is 100 for action 1.
		JSONArray ads = new JSONArray().put(new JSONObject().put("aid", 42).put("name", "Space Farm")
				.put("package", "com.example.spacefarm").put("description", "Grow crops on Mars")
				.put("icon", "spacefarm.png").put("action", 1).put("reward", 100)
				.put("referrer", "utm_source=offerwall&aid=42"));
		StubAdServer server = new StubAdServer("3", ads);
		server.start();
		Application app = RuntimeEnvironment.getApplication();

		OfferWall wall = OfferWall.getInstance(app);
		AdData ad = wall.getAd("player1");
		System.out.println("getAd: " + ad + " (the list is being fetched)");
		// Up to 100 tries of 100 ms, about 10 seconds; the first call only starts the fetch and
		// returns null.
		for (int i = 0; ad == null && i < 100; i++) {
			Thread.sleep(100);
			ad = wall.getAd("player1");
		}
		System.out.println("hasNewData: " + wall.hasNewData());
		System.out.println("getAd: " + ad.getAid() + " " + ad.getGame() + " (" + ad.getGamePackage()
				+ "): " + ad.getDescription() + ", reward " + ad.getReward());

		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		wall.acceptAd("player1", activity, ad);
		System.out.println("acceptAd: toast \"" + ShadowToast.getTextOfLatestToast() + "\", opened "
				+ shadowOf(activity).getNextStartedActivity().getDataString());

		// Registering the package makes the game count as installed, which is what the reward
		// request below needs.
		PackageInfo info = new PackageInfo();
		info.packageName = ad.getGamePackage();
		shadowOf(app.getPackageManager()).installPackage(info);
		System.out.println("installed " + info.packageName);

		// The callback runs on a background thread, so the latch keeps the method from stopping
		// the server before rewards are printed.
		CountDownLatch done = new CountDownLatch(1);
		wall.getAdReward(rewards -> {
			for (Reward reward : rewards) {
				System.out.println("getRewardFinished: " + reward.getUid() + " gets " + reward.getCount()
						+ " for " + reward.getGame() + " (action " + reward.getAction() + ")");
			}
			done.countDown();
		}, Arrays.asList("player1"));
		if (!done.await(10, TimeUnit.SECONDS)) {
			throw new AssertionError("no reward arrived");
		}
		server.stop();
	}

}
