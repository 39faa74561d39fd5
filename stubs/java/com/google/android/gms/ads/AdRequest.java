/*
 * Stand-in for Google Mobile Ads (AdMob), an ad service that is not rebuilt here: an ad request
 * that carries nothing.
 */
package com.google.android.gms.ads;

public final class AdRequest {

	/** The error an ad service gives when it has no ad to serve. */
	public static final int ERROR_CODE_NO_FILL = 3;

	private AdRequest() {
	}

	public static final class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
