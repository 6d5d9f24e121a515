/*
 * Checks OfferWall's public calls under Robolectric against a StubAdServer started per test.
 * Before each test the library's static fields are wiped by reflection and DataPreferences is
 * reopened. Each test then drives the calls and uses awaitWork to wait for background threads. It
 * checks stored preferences, returned ads, toasts, started intents and reward callbacks. The ads
 * array is passed to the server by reference, so ads added after serve still show up in later
 * answers.
 */
package com.elvetro.offerwall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageInfo;

import com.elvetro.offerwall.ad.AdList;
import com.elvetro.offerwall.ad.AdManager;
import com.elvetro.offerwall.ad.AdRewardMulti;
import com.elvetro.offerwall.ad.AdVersion;
import com.elvetro.offerwall.util.DataPreferences;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The offer wall's calls, against the stand-in ad server.
 * 
 */
@RunWith(RobolectricTestRunner.class)
public class OfferWallTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final JSONArray ads = new JSONArray();
	/**
	 * The tests fill this through rewards::addAll, so results pile up across several getAdReward
	 * calls in one test.
	 */
	private final List<Reward> rewards = new ArrayList<Reward>();
	private StubAdServer server;

	/**
	 * The library's singletons outlive a test in Robolectric's sandbox: drop them.
	 */
	@Before
	public void forgetSingletons() throws Exception {
		for (Class<?> c : Arrays.asList(OfferWall.class, AdVersion.class, AdList.class,
				AdRewardMulti.class, AdManager.class)) {
			for (Field field : c.getDeclaredFields()) {
				// Static final fields are skipped because Field.set refuses them; maps are emptied
				// in place and other fields set to null.
				if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
					field.setAccessible(true);
					if (field.get(null) instanceof Map) {
						((Map<?, ?>) field.get(null)).clear();
					} else {
						field.set(null, null);
					}
				}
			}
		}
		// DataPreferences is not in the reset list, so init is called again to bind it to this
		// test's application.
		DataPreferences.init(app);
	}

	@After
	public void stopServer() throws Exception {
		// Waiting first lets requests started by the test finish before their server goes away.
		awaitWork();
		if (server != null) {
			server.stop();
		}
	}

	@Test
	public void startStoresNewerDataVersion() throws Exception {
		serve("7");
		OfferWall.getInstance(app);
		awaitWork();
		// The stored version starts at 0 by default, so the answer 7 counts as newer and is saved.
		assertEquals(7, DataPreferences.getOfferWallDataVersion());
	}

	@Test
	public void hasNewDataOnceAfterNewerVersion() throws Exception {
		serve("7");
		OfferWall wall = OfferWall.getInstance(app);
		awaitWork();
		assertTrue(wall.hasNewData());
		// The test expects the flag to be spent by the first read.
		assertFalse(wall.hasNewData());
	}

	@Test
	public void olderNonNumericOrFailedVersionMarksNoNewData() throws Exception {
		DataPreferences.setOfferWallDataVersion(5);
		AdVersion version = AdVersion.getInstance(app);
		// Stored 5 against answers 4 (older) and x (not a number); each is expected to leave no
		// new data.
		for (String answer : new String[] { "4", "x" }) {
			serve(answer);
			version.getVersionPre();
			awaitWork();
			assertFalse(version.hasNewData());
			server.stop();
		}
		// The proxy still points at the stopped port, so the next version request fails; the null
		// keeps stopServer from stopping it twice.
		server = null;
		version.getVersionPre();
		awaitWork();
		assertFalse(version.hasNewData());
		assertEquals(5, DataPreferences.getOfferWallDataVersion());
	}

	@Test
	public void getAdFetchesThenReturnsAd() throws Exception {
		ads.put(ad(1, "game.a"));
		serve("1");
		OfferWall wall = OfferWall.getInstance(app);
		// The first call only starts the list fetch, so nothing is returned yet.
		assertNull(wall.getAd("u1"));
		awaitWork();
		AdData ad = wall.getAd("u1");
		assertEquals("game.a", ad.getGamePackage());
		assertEquals("Game 1", ad.getGame());
		assertEquals("ref=1", ad.getReferrer());
		awaitWork();
		wall.getAd("u2");
		awaitWork();
		// A call for another user must send a new list request carrying that user's id.
		assertEquals("u2", server.listRequest.getString("userid"));
	}

	@Test
	public void getAdWhileTheListIsReplaced() throws Exception {
		serve("1");
		List<AdData> list = new ArrayList<AdData>();
		for (int i = 0; i < 200; i++) {
			list.add(new AdData(i, "Game", "game." + i, "d", "i", 1, 10, "r"));
		}
		AdManager manager = AdManager.getInstance("u1", app);
		// This thread keeps replacing the manager's list while getAd reads it 200 times; the test
		// passes if nothing throws.
		Thread refill = new Thread(() -> {
			while (!Thread.interrupted()) {
				manager.receiveAd(list);
			}
		});
		OfferWall wall = OfferWall.getInstance(app);
		refill.start();
		try {
			for (int i = 0; i < 200; i++) {
				wall.getAd("u1");
			}
		} finally {
			refill.interrupt();
			// Interrupting and then joining stops the refill loop before the teardown runs.
			refill.join();
		}
	}

	@Test
	public void getAdLeavesOutAdsMissingFieldsAndInstalledGames() throws Exception {
		JSONObject noIcon = ad(1, "game.a");
		noIcon.remove("icon");
		ads.put(noIcon).put(ad(2, "game.b"));
		serve("1");
		OfferWall wall = OfferWall.getInstance(app);
		wall.getAd("u1");
		awaitWork();
		// The ad without an icon is dropped when parsed, so only aid 2 stays.
		assertEquals(Collections.singleton(2), AdManager.getInstance("u1", app).getAllAds().keySet());
		install("game.b");
		// game.b was installed after the fetch, so the installed check also runs when getAd is
		// called.
		assertNull(wall.getAd("u1"));
	}

	@Test
	public void acceptAdRecordsItAndOpensStore() throws Exception {
		serve("1");
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		OfferWall.getInstance(app).acceptAd("u1", activity,
				new AdData(5, "Game 5", "game.e", "d", "i", 1, 50, "a=1&b"));
		JSONObject accepted = new JSONObject(DataPreferences.getAcceptAd("u1"));
		assertEquals("game.e", accepted.getJSONObject("5").getString("package"));
		assertEquals(app.getString(R.string.offerwall_accept_hint), ShadowToast.getTextOfLatestToast());
		// Uri.encode turns the referrer a=1&b into a%3D1%26b, so it cannot break the store url's
		// own query.
		assertEquals("market://details?id=game.e&referrer=a%3D1%26b",
				shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void getAdRewardReportsInstalledAcceptedAds() throws Exception {
		ads.put(ad(1, "game.a"));
		serve("1");
		OfferWall wall = OfferWall.getInstance(app);
		wall.getAd("u1");
		awaitWork();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		wall.acceptAd("u1", activity, wall.getAd("u1"));
		install("game.a");
		wall.getAdReward(rewards::addAll, Arrays.asList("u1"));
		awaitWork();
		assertEquals(1, rewards.size());
		// The reward is 10 because ad() gives aid * 10 and aid is 1.
		assertEquals(10, rewards.get(0).getCount());
		assertEquals("Game 1", rewards.get(0).getGame());
		assertEquals("u1", rewards.get(0).getUid());
		// A paid ad is removed from the user's record, which leaves an empty JSON object.
		assertEquals("{}", DataPreferences.getAcceptAd("u1"));
		assertTrue(AdManager.getInstance("u1", app).getAllAds().isEmpty());
		ads.put(ad(2, "game.b"));
		wall.acceptAd("u2", activity, new AdData(2, "Game 2", "game.b", "d", "i", 1, 20, "r"));
		install("game.b");
		wall.getAdReward(rewards::addAll, Arrays.asList("u1", "u2"));
		awaitWork();
		// u1 has nothing left to claim, so u2's reward is the only new one and lands at index 1.
		assertEquals("u2", rewards.get(1).getUid());
	}

	@Test
	public void acceptedAdsNotInstalledOrNotRewardedStayRecorded() throws Exception {
		ads.put(ad(1, "game.a"));
		serve("1");
		OfferWall wall = OfferWall.getInstance(app);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		wall.acceptAd("u1", activity, new AdData(1, "Game 1", "game.a", "d", "i", 1, 10, "r"));
		wall.acceptAd("u1", activity, new AdData(2, "Game 2", "game.b", "d", "i", 1, 20, "r"));
		// game.a is accepted but not installed, and game.b is installed but absent from the server
		// table, so both records must survive.
		install("game.b");
		wall.getAdReward(rewards::addAll, Arrays.asList("u1"));
		awaitWork();
		assertTrue(rewards.isEmpty());
		assertEquals(2, new JSONObject(DataPreferences.getAcceptAd("u1")).length());
	}

	@Test
	public void publicCallsRefuseMissingArguments() throws Exception {
		serve("1");
		OfferWall wall = OfferWall.getInstance(app);
		assertThrows(IllegalArgumentException.class, () -> wall.getAd(null));
		assertThrows(IllegalArgumentException.class, () -> wall.getAd(""));
		assertThrows(IllegalArgumentException.class, () -> wall.getAdReward(null, Arrays.asList("u1")));
		assertThrows(IllegalArgumentException.class,
				() -> wall.getAdReward(rewards::addAll, new ArrayList<String>()));
	}

	private void serve(String version) throws Exception {
		// The field is kept so stopServer can stop it; start also points the JVM HTTP proxy at its
		// port.
		server = new StubAdServer(version, ads);
		server.start();
	}

	private static JSONObject ad(int aid, String gamePackage) throws Exception {
		// Every field the server and the ad parser read is present; tests remove one to check
		// filtering.
		return new JSONObject().put("aid", aid).put("name", "Game " + aid).put("package", gamePackage)
				.put("description", "d").put("icon", "i").put("action", 1).put("reward", aid * 10)
				.put("referrer", "ref=" + aid);
	}

	private void install(String gamePackage) {
		PackageInfo info = new PackageInfo();
		info.packageName = gamePackage;
		// The package manager then reports the game as installed.
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	/**
	 * Wait for the library's background threads.
	 */
	private static void awaitWork() throws InterruptedException {
		// Only threads alive at this snapshot whose class is named ProcessThread are joined, each
		// for up to 10 seconds.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getClass().getSimpleName().equals("ProcessThread")) {
				thread.join(10000);
			}
		}
	}

}
