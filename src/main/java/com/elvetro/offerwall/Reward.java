package com.elvetro.offerwall;

/**
 * A reward the game credits to its player.
 * 
 */
public class Reward {

	/**
	 * All fields are final. uid is one of the user ids passed to getAdReward, and count is the
	 * amount to credit for action.
	 */
	private final int count;
	private final int action;
	private final String game;
	private final String uid;

	/**
	 * Main constructor.
	 * 
	 * @param count
	 *            Reward count
	 * @param action
	 *            Action the player was rewarded for
	 * @param game
	 *            Name of the installed game
	 * @param uid
	 *            User id
	 */
	public Reward(int count, int action, String game, String uid) {
		this.count = count;
		this.action = action;
		this.game = game;
		this.uid = uid;
	}

	public int getCount() {
		return count;
	}

	public int getAction() {
		return action;
	}

	public String getGame() {
		return game;
	}

	public String getUid() {
		return uid;
	}

}
