package com.elvetro.offerwall.ad;

/*
 * Constants used in the Offer Wall.
 */
public class Constants {

	// Version
	public static final String VERSION = "2";
	
	// Base url for remote server
	public static final String BASE_URL = "http://ow.offers-hub.example/offerwall/";
	
	// Page to get the version of data
	public static final String VERSION_PAGE = "getVersion.php";
	
	// Page to get list
	public static final String LIST_PAGE = "getAdListNew.php";
	
	// Page to get reward
	public static final String REWARD_PAGE = "getRewardNew.php";
	
	// Total advertisements we want in our list
	public static final int AD_LIST_SIZE = 3;
	
}
