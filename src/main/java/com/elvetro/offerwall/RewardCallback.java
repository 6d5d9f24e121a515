package com.elvetro.offerwall;

import java.util.List;

/**
 * Reward callback, implemented by the game.
 * 
 */
public interface RewardCallback {

	/**
	 * Called on a background thread when rewards arrive.
	 * 
	 * @param rewards
	 *            Rewards, valid only during this call
	 */
	void getRewardFinished(List<Reward> rewards);

}
