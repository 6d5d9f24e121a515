package com.elvetro.offerwall.ad;

import android.content.Context;

import com.elvetro.offerwall.AdData;
import com.elvetro.offerwall.util.DataPreferences;

import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manage ads for each user, described by ad id.
 * 
 */
public class AdManager {
	
	/**
	 * Static: one ad table shared by every user's manager, unlike acceptAds, which is per user.
	 */
	private static Hashtable<Integer, AdData> allAds = new Hashtable<Integer, AdData>();
	/**
	 * One manager per user id, kept for the life of the process.
	 */
	private static Hashtable<String, AdManager> adManagers = new Hashtable<String, AdManager>();
	private String userid;
	private Context context;
	private JSONObject acceptAds;

	/**
	 * Get instance by user id.
	 * 
	 * @param userid
	 *            User id
	 * @param context
	 *            Application information
	 * @return a new instance or hit cache on in-use instance
	 */
	public static synchronized AdManager getInstance(String userid, Context context) {
		AdManager adManager = adManagers.get(userid);
		if (adManager == null) {
			adManager = new AdManager(userid, context);
			adManagers.put(userid, adManager);
		}
		return adManager;
	}

	private AdManager(String userid, Context context) {
		this.userid = userid;
		this.context = context;
		DataPreferences.init(context);
		// Accepted ads persist across restarts as a JSON string; a missing or unparsable record
		// starts empty.
		String acceptAdStr = DataPreferences.getAcceptAd(userid);
		if (acceptAdStr == null) {
            acceptAds = new JSONObject();
        }
        else {
        	try {
				acceptAds = new JSONObject(acceptAdStr);
			} catch (JSONException e) {
				e.printStackTrace();
				acceptAds = new JSONObject();
			}
        }
	}
	
	/**
	 * Get all ads, cached in memory
	 * 
	 * @return all cached ads by ad id
	 */
	public Hashtable<Integer, AdData> getAllAds() {
		return allAds;
	}
	
	/**
	 * Get accept ad records, those in this list hasn't been getReward yet
	 * 
	 * @return those in this list hasn't been getReward yet
	 */
	public JSONObject getAcceptAds() {
		return acceptAds;
	}
	
	/**
	 * Replace the cached ads with the received ad list
	 * 
	 * @param ads
	 *            Ad list
	 */
	public void receiveAd(List<AdData> ads) {
		if(allAds==null){
			allAds = new Hashtable<Integer, AdData>();
		}else{
			// Cleared in place rather than replaced, because AdList locks and iterates this same
			// object.
			allAds.clear();
		}
		
		int l = ads.size();
		for (int i = 0; i < l; i++) {
			AdData ad = ads.get(i);
			allAds.put(ad.getAid(), ad);
		}
	}

	/**
	 * Accept an Ad, only record Ad id, game name, package name, action and reward
	 * 
	 * @param ad
	 *            AdData which has been accepted
	 * @return false if the record could not be built
	 */
	public synchronized boolean acceptAd(AdData ad) {
		String aid = String.valueOf(ad.getAid());
		// Record the ad
        if(!acceptAds.has(aid)) {
        	try {
				JSONObject simpleAd = new JSONObject();
				simpleAd.put("aid", aid);
	        	simpleAd.put("name", ad.getGame());
				simpleAd.put("package", ad.getGamePackage());
				simpleAd.put("action", ad.getAction());
				simpleAd.put("reward", ad.getReward());
				acceptAds.put(aid, simpleAd);
				recordAcceptAd();
			} catch (JSONException e) {
				e.printStackTrace();
				return false;
			}
        }
        return true;
	}
	
	
	/**
	 * Takes the ad ids the server rewarded; they leave both the accepted record and the shared
	 * table, so they are not offered or claimed again.
	 */
	public synchronized void finishAd(Set<Integer> aids) {
		// Nothing to remove, so the stored record is not rewritten.
		if (aids.isEmpty()) {
			return;
		}
		
		for (int aid : aids) {
			acceptAds.remove(String.valueOf(aid));
			allAds.remove(aid);
		}
		
		recordAcceptAd();
	}
	
    /**
     * Writes the whole accepted set on every change; only called from the synchronized methods.
     */
    private void recordAcceptAd() {
        // Persist the accepted ads for this user
        DataPreferences.init(context);
        DataPreferences.setAcceptAd(userid, acceptAds.toString());
    }

}
