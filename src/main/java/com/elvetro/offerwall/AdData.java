package com.elvetro.offerwall;

/**
 * One ad: another game to install, and the reward for it.
 * 
 */
public class AdData {

	/**
	 * Every field is final and set once by the constructor, so an instance never changes after it
	 * is built.
	 */
	private final int aid;
	private final String game;
	private final String gamePackage;
	private final String description;
	private final String icon;
	/**
	 * action and reward come back in the Reward that the player gets for this ad.
	 */
	private final int action;
	private final int reward;
	/**
	 * DownloadUtil URL-encodes this value before putting it in the store link, so it may contain
	 * '&' and '='.
	 */
	private final String referrer;

	/**
	 * Main constructor.
	 * 
	 * @param aid
	 *            Ad id
	 * @param game
	 *            Game name
	 * @param gamePackage
	 *            Game's package name
	 * @param description
	 *            Description of the offer
	 * @param icon
	 *            Game's icon url
	 * @param action
	 *            Action the player is rewarded for
	 * @param reward
	 *            Reward count
	 * @param referrer
	 *            Referrer given to the store
	 */
	public AdData(int aid, String game, String gamePackage, String description, String icon,
			int action, int reward, String referrer) {
		this.aid = aid;
		this.game = game;
		this.gamePackage = gamePackage;
		this.description = description;
		this.icon = icon;
		this.action = action;
		this.reward = reward;
		this.referrer = referrer;
	}

	public int getAid() {
		return aid;
	}

	public String getGame() {
		return game;
	}

	public String getGamePackage() {
		return gamePackage;
	}

	public String getDescription() {
		return description;
	}

	public String getIcon() {
		return icon;
	}

	public int getAction() {
		return action;
	}

	public int getReward() {
		return reward;
	}

	public String getReferrer() {
		return referrer;
	}

}
