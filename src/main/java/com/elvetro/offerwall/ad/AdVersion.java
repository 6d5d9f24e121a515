/*
 * Checks in the background whether the server's data version is newer than the one stored through
 * DataPreferences, and keeps a one-shot flag for it. getVersionPre starts a ProcessThread unless
 * one is running. The thread stores a greater version and sets hasNewData. The hasNewData method
 * returns that flag once and clears it.
 */
package com.elvetro.offerwall.ad;

import android.content.Context;

import com.elvetro.offerwall.util.DataPreferences;
import com.elvetro.utils.net.AbstractPostRequest;
import com.elvetro.utils.net.SimplePostRequest;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.util.HashMap;
import java.util.Map;

/**
 * Check the ad version.
 * 
 */
public class AdVersion {
	
	private static AdVersion instance;
	
	/*
	 * Private variables
	 */
	private volatile boolean isRunning = false;
	private boolean hasNewData = false;
	private final Context context;
	
	private ProcessThread thread;

	/**
	 * Get the shared instance.
	 * 
	 * @param context
	 *            Application information
	 * @return The shared instance, created on first call
	 */
	public static AdVersion getInstance(Context context) {
		if (instance == null) {
			synchronized (AdVersion.class) {
				if (instance == null) {
					instance = new AdVersion(context);
				}
			}
		}
		return instance;
	}

	/**
	 * Main constructor.
	 * 
	 * @param context
	 *            Application's context
	 */
	private AdVersion(Context context) {
		this.context = context;
	}
	
	/**
	 * Asynchronous execute begin method.
	 */
	public synchronized void getVersionPre() {
		// A call made while a check runs is dropped.
		if (isRunning) {
			return;
		}
		isRunning = true;

		thread = new ProcessThread();
		thread.start();
	}

	/**
	 * Asynchronous thread
	 */
	class ProcessThread extends Thread {

		public void run() {
			int newVersion = getVersionFromServer();
			// A result of 0 means the request failed or the response was empty or not a number;
			// the stored version and the flag stay as they were.
			if (newVersion > 0) {
				DataPreferences.init(context);
				int oldVersion = DataPreferences.getOfferWallDataVersion();
				// Locks the instance so the flag write cannot interleave with the read-and-clear
				// in hasNewData.
				synchronized (AdVersion.this) {
					// With 3 stored, a server value of 4 stores 4 and sets the flag; a value of 3
					// clears it.
					if (newVersion > oldVersion) {
						DataPreferences.setOfferWallDataVersion(newVersion);
						hasNewData = true;
					} else {
						hasNewData = false;
					}
				}
			}

			// Cleared whether or not a version arrived, so the next getVersionPre can check again.
			isRunning = false;
		}

	}

	/**
	 * Get version from server.
	 * 
	 */
	private int getVersionFromServer() {
		int result = 0;

		try {
			String url = Constants.BASE_URL + Constants.VERSION_PAGE;
			Map<String, String> params = new HashMap<String, String>();

			AbstractPostRequest request = new SimplePostRequest(
					url, params);

			String response = null;
			try {
				response = request.sendRequest();
			} catch (MalformedURLException e) {
				return result;
			} catch (ProtocolException e) {
				return result;
			} catch (IOException e) {
				return result;
			}

			// Check the server's response.
			if (response.length() == 0) {
				return result;
			}
			// A non-numeric response throws before the assignment and is caught below, so 0 is
			// returned.
			result = Integer.parseInt(response);
		} catch (Exception e) {
		}
		return result;
	}
	
	public synchronized boolean hasNewData() {
		// True only on the first call after a newer version is found; later calls get false until
		// another check finds one.
		if (hasNewData) {
			hasNewData = false;
			return true;
		} else {
			return false;
		}
	}
	
}
