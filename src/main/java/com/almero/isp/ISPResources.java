/*
 * Gives whitelisted callers the Resources of the separate com.almero.isp.res package.
 * getISPResources first checks the caller and throws on a mismatch: a com.android.phone context
 * must be an Activity whose local class name is in VALID_CLASS, and any other context must have a
 * package in VALID_PACKAGE. It then creates one package context, shared by all later callers in
 * the process, and returns that context's Resources.
 */
package com.almero.isp;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;

class ISPResources {
	public static final String[] VALID_PACKAGE = {
		"com.android.contacts",
		"com.almero.apps.voip",
		"com.almero.apps.tservice",
		"com.almero.apps.isptest",
		"com.almero.apps.stabilitytest",
		"com.almero.app.vt",
		"com.almero.app.voltecnap",
		"com.android.dialer",
		"com.android.incallui"
	};
	private static final String[] VALID_CLASS = {
		"InCallScreen"
	};
	/**
	 * volatile lets the double-checked creation below see a fully built context.
	 */
	private static volatile Context mResContext;
	private ISPResources() {}
	
	public static Resources getISPResources(Context context) {
		int i;
		int length;
		
		String packageName = context.getPackageName();
		if (packageName.equals("com.android.phone")) {
			// This cast throws ClassCastException if a com.android.phone context is not an
			// Activity.
			String className = ((Activity)context).getLocalClassName();
			for (i = 0, length = VALID_CLASS.length; i < length; i++) {
				if (className.equals(VALID_CLASS[i])) {
					break;
				}
			}
		} else {
			for (i = 0, length = VALID_PACKAGE.length; i < length; i++) {
				if (packageName.equals(VALID_PACKAGE[i])) {
					break;
				}
			}
		}
		
		// Both loops leave i equal to length only when no entry matched.
		if (i >= length) {
			throw new RuntimeException("[ISensePlatform] Context is not valid.");
		}
		
		Resources res = null;
		try {
			if (mResContext == null) {
				// The lock with a second null check makes a single package context even when
				// threads race.
				synchronized (ISPResources.class) {
					if (mResContext == null) {
						// It is built from the application context so the shared static does not
						// hold the caller's Activity.
						mResContext = context.getApplicationContext().createPackageContext(
								"com.almero.isp.res", 0);
					}
				}
			}
			res = mResContext.getResources();
		} catch (PackageManager.NameNotFoundException e) { }
		
		return res;
	}
}
