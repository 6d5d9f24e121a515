/*
 * Reports to the server which accepted ads now have their game installed, for a list of users, and
 * hands the rewards it returns to a callback on a background thread. getInstance keeps one shared
 * instance and swaps in the latest user list. getRewardPre starts a ProcessThread unless one is
 * already running. The thread builds the request from each user's AdManager accepted-ad records
 * and turns each complete result entry into a Reward. It then tells each user's AdManager which ad
 * ids are finished, so they leave both the accepted records and the cached ads.
 */
package com.elvetro.offerwall.ad;

import android.content.Context;

import com.elvetro.offerwall.Reward;
import com.elvetro.offerwall.RewardCallback;
import com.elvetro.offerwall.util.PackageUtil;
import com.elvetro.utils.net.AbstractPostRequest;
import com.elvetro.utils.net.SimpleJsonRequest;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Get reward
 * 
 */
public class AdRewardMulti {

	private static AdRewardMulti instance;

	private final Context context;
	/**
	 * Filled by the worker thread and emptied right after the callback has received it.
	 */
	private List<Reward> rewardList = new ArrayList<Reward>();
	/**
	 * Set in getRewardPre and cleared at the end of the thread, so a call made while a fetch is in
	 * flight starts nothing.
	 */
	private volatile boolean isRunning = false;
	private RewardCallback callback;
	private List<String> userids;

	private ProcessThread thread;

	/**
	 * Get the shared instance.
	 * 
	 * @param context
	 *            Application information
	 * @param userids
	 *            Users' ids, whose rewards are asked for from now on
	 * @return The shared instance, created on first call
	 */
	public static AdRewardMulti getInstance(Context context, List<String> userids) {
		if (instance == null) {
			synchronized (AdRewardMulti.class) {
				if (instance == null) {
					instance = new AdRewardMulti(context, userids);
				}
			}
		}
		// Replaced on every call, even when the instance already exists; the context given on the
		// first call is kept.
		instance.userids = userids;
		return instance;
	}

	private AdRewardMulti(Context context, List<String> userids) {
		this.context = context;
		this.userids = userids;
	}
	
	/**
	 * Get reward, it's asynchronous methods.
	 * 
	 * @param callback
	 *            Reward callback
	 */
	public synchronized void getRewardPre(RewardCallback callback) {
		// A call made while a fetch runs is dropped, and its callback is not stored.
		if (isRunning) {
			return;
		}
		isRunning = true;
		this.callback = callback;

		thread = new ProcessThread();
		thread.start();
	}

	class ProcessThread extends Thread {

		public void run() {
			try {
				getRewardFromServer();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Runs on the worker thread; when no reward came back the callback is not called at
			// all.
			if(rewardList.size()>0) {
				callback.getRewardFinished(rewardList);
				rewardList.clear();
			}
			// Reached even after an exception, so later calls can start a new fetch.
			isRunning = false;
		}

	}

	/**
	 * Get reward from server, then process game package and record it.
	 * 
	 */
	private void getRewardFromServer() {
		String curgame = getCurGame();
		if (isEmpty(curgame)) {
			return;
		}

		JSONArray users = new JSONArray();
		for (String userid : userids) {
			JSONObject user = new JSONObject();
			AdManager acceptManager = AdManager.getInstance(userid, context);
			JSONObject acceptAds = acceptManager.getAcceptAds();
			// Users with no accepted records get an empty object here and are left out of the
			// request below.
			if (acceptAds.length() > 0) {
				JSONObject finishedAds = new JSONObject();
				// Hold the manager so that an accept on another thread waits
				synchronized (acceptManager) {
					// Only accepted ads whose package is now installed are reported, keyed by aid;
					// for example a record "12" with package "a.b" installed adds "12" mapped to
					// "a.b".
					Iterator<String> aids = acceptAds.keys();
					while (aids.hasNext()) {
						try {
							String aid = aids.next();
							JSONObject adData = acceptAds.getJSONObject(aid);
							String gamePackage = adData.getString("package");
							if (PackageUtil.isInstalled(this.context, gamePackage)) {
								finishedAds.put(aid, gamePackage);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}

				if (finishedAds.length() > 0) {
					try {
						user.put("aids", finishedAds);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			// The object holds a field only when it got "aids", so users with nothing finished are
			// not sent.
			if (user.length() > 0) {
				try {
					user.put("userid", userid);
					users.put(user);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		// No request is made when no user has a finished ad.
		if (users.length() > 0) {
			try {
				JSONObject params = new JSONObject();
				params.put("game", curgame);
				params.put("users", users);

				AbstractPostRequest request = new SimpleJsonRequest(
						Constants.BASE_URL + Constants.REWARD_PAGE, params);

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

				// A failed request or an empty response ends here, leaving every accepted record
				// unchanged.
				if (result == null || result.length() <= 0) {
					return;
				}

				JSONArray results = new JSONArray(result);
				int kl = results.length();
				if (kl > 0) {
					Hashtable<String, Set<Integer>> finishedAds = new Hashtable<String, Set<Integer>>();
					for (int k = 0; k < kl; k++) {
						JSONObject res = results.getJSONObject(k);
						// An entry missing any field gives neither a reward nor a finished ad.
						if (!res.has("aid") || !res.has("count") || !res.has("action")
								|| !res.has("game") || !res.has("uid")) {
							continue;
						}
						
						int aid = res.getInt("aid");
						int count = res.getInt("count");
						int action = res.getInt("action");
						String game = res.getString("game");
						String uid = res.getString("uid");
						Reward reward = new Reward(count, action, game, uid);
						rewardList.add(reward);
						
						// Groups ad ids by user, so each AdManager gets one finishAd call; entries
						// (u1,12), (u1,15), (u2,12) give u1 {12,15} and u2 {12}.
						Set<Integer> finishedAids = finishedAds.get(uid);
						if (finishedAids == null) {
							finishedAids = new HashSet<Integer>();
							finishedAds.put(uid, finishedAids);
						}
						finishedAids.add(aid);
						
					}
					
					for (String uid : finishedAds.keySet()) {
						AdManager.getInstance(uid, context).finishAd(finishedAds.get(uid));
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		
	}

	/**
	 * Get current game, the application's package name.
	 * 
	 * @return Package name
	 */
	private String getCurGame() {
		return this.context.getPackageName();
	}

	/**
	 * Check if the string is empty.
	 * 
	 * @param str
	 *            string
	 * @return true or false
	 */
	private boolean isEmpty(String str) {
		return (str == null || str.length() == 0);
	}

}
