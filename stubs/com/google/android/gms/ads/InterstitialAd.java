// Stand-in for the ad service's full-screen ad: the app's ads are not rebuilt here.
// It loads no ad and shows none.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

	public InterstitialAd(Context context) {
	}

	/**
	 * The id is dropped; the library's loadAd throws without one set, while this never does.
	 */
	public void setAdUnitId(String adUnitId) {
	}

	public void loadAd(AdRequest request) {
	}

	public void show() {
	}
}
