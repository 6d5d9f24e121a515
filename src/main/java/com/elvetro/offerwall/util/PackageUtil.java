package com.elvetro.offerwall.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Installed packages.
 * 
 */
public class PackageUtil {

	/**
	 * Check if a package is installed.
	 * 
	 * @param context
	 *            Application information
	 * @param packageName
	 *            Package name
	 * @return true or false
	 */
	public static boolean isInstalled(Context context, String packageName) {
		// getPackageInfo throws NameNotFoundException for a package that is not installed; that
		// case gives false.
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Get the installed packages.
	 * 
	 * @param context
	 *            Application information
	 * @return Package names
	 */
	public static List<String> getInstalledAppList(Context context) {
		List<String> packages = new ArrayList<String>();
		// Flags 0 are enough because only the package names are kept.
		for (PackageInfo info : context.getPackageManager().getInstalledPackages(0)) {
			packages.add(info.packageName);
		}
		return packages;
	}

}
