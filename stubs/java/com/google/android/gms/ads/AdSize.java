/*
 * Stand-in for Google Mobile Ads (AdMob), an ad service that is not rebuilt here: the banner size
 * the app asks for.
 */
package com.google.android.gms.ads;

public final class AdSize {

	public static final AdSize SMART_BANNER = new AdSize();

	private AdSize() {
	}
}
