package com.elvetro.offerwall.ad;

import android.content.Context;

import com.elvetro.offerwall.AdData;
import com.elvetro.offerwall.util.PackageUtil;
import com.elvetro.utils.net.AbstractPostRequest;
import com.elvetro.utils.net.SimpleJsonRequest;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ad list which returns one random not-installed ad per call.
 * 
 */
public class AdList {
	
	/**
	 * One instance for the process; its context comes from the first call only.
	 */
	private static AdList instance;

	private String userid;
	private volatile boolean isRunning = false;
	private Context context;

	/**
	 * Get or init ad list.
	 * 
	 * @param userid
	 *            User id, whose ads are fetched from now on
	 * @param context
	 *            Application information
	 * @return The shared instance, created on first call
	 */
	public static AdList getInstance(String userid, Context context) {
		if (instance == null) {
			synchronized (AdList.class) {
				if (instance == null) {
					instance = new AdList(userid, context);
				}
			}
		}
		// Each call rebinds the shared instance to the given user, so a fetch started afterwards
		// uses the latest id.
		instance.userid = userid;
		return instance;
	}

	private AdList(String userid, Context context) {
		this.userid = userid;
		this.context = context;
	}

	/**
	 * Get a random ad whose game is not installed.
	 * 
	 * @return Ad data object or null if no ad
	 */
	public synchronized AdData getAd() {
		List<AdData> ads = new ArrayList<AdData>();
		
		AdManager adManager = AdManager.getInstance(this.userid, this.context);
		Hashtable<Integer, AdData> allAds = adManager.getAllAds();
		
		// Filter the finished ad, holding the table while the fetch thread may refill it
		synchronized (allAds) {
			// The table is shared by every user's manager; ads whose game is already installed are
			// skipped here.
			for (AdData ad : allAds.values()) {
				if (!PackageUtil.isInstalled(this.context, ad.getGamePackage())) {
					ads.add(ad);
				}
			}
		}

		// Process thread to get more ads
		int s = ads.size();
		// Fewer than AD_LIST_SIZE (3) candidates starts a background refill, and isRunning keeps
		// it to one fetch at a time. This call still answers from the current table.
		if (s < Constants.AD_LIST_SIZE && !isRunning) {
			isRunning = true;
			ProcessThread thread = new ProcessThread();
			thread.start();
		}
		// Return null if no ad
		if (s <= 0) {
			return null;
		}

		// Uniform pick, e.g. with 3 candidates each has a 1 in 3 chance.
		return ads.get(new Random().nextInt(s));
	}

	/**
	 * Get ad list json string from server.
	 * 
	 * @return ad list json string
	 */
	private String getAdListFromServer() {
		try {
			String curgame = this.context.getPackageName();
			// Without a package name no request is sent.
			if (curgame == null || curgame.length() == 0) {
				return null;
			}

			JSONArray packages = new JSONArray();
			List<String> installedAppList = PackageUtil.getInstalledAppList(this.context);
			for (String p : installedAppList) {
				packages.put(p);
			}

			JSONObject params = new JSONObject();
			params.put("userid", userid);
			params.put("game", curgame);
			params.put("version", Constants.VERSION);
			params.put("othergames", packages);

			AbstractPostRequest request = new SimpleJsonRequest(Constants.BASE_URL
					+ Constants.LIST_PAGE, params);

			// Network failures are logged and give null, which the fetch thread treats as nothing
			// received.
			String result = null;
			try {
				result = request.sendRequest();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (ProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return result;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

	}

	/**
	 * Background fetch whose result replaces the whole shared ad table.
	 */
	class ProcessThread extends Thread {

		public void run() {

			String content = getAdListFromServer();
			if (content != null && content.length() > 0) {
				try {
					JSONArray adDatas = new JSONArray(content);
					int il = adDatas.length();
					// An empty array leaves the cached table as it was; a non-empty one replaces
					// it even when every entry was filtered out.
					if (il > 0) {
						List<AdData> adList = new ArrayList<AdData>();
						for (int i = 0; i < il; i++) {
							JSONObject adData = adDatas.getJSONObject(i);
							// An entry missing any of the eight fields is skipped rather than
							// failing the whole list.
							if (!adData.has("aid") || !adData.has("package")
									|| !adData.has("name")
									|| !adData.has("description")
									|| !adData.has("reward")
									|| !adData.has("referrer")
									|| !adData.has("action")
									|| !adData.has("icon")) {
								continue;
							}

							String gamePackage = adData.getString("package");
							if (!PackageUtil.isInstalled(context, gamePackage)) {
								adList.add(new AdData(adData.getInt("aid"),
										adData.getString("name"), adData
												.getString("package"), adData
												.getString("description"),
										adData.getString("icon"), adData
												.getInt("action"), adData.getInt("reward"), adData
												.getString("referrer")));
							}

						}

						// Get ad manager and save the ad info
						AdManager.getInstance(userid, context).receiveAd(adList);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			// Cleared after both success and failure so a later getAd can start another fetch.
			isRunning = false;
		}

	}

}
