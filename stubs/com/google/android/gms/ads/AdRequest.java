// Stand-in for the ad service's request class: the app's ads are not rebuilt here.
// It holds nothing; the stand-in ad views load no ad with it.
package com.google.android.gms.ads;

public class AdRequest {

	private AdRequest() {
	}

	public static class Builder {
		/**
		 * Only build exists here; the library's builder also takes keywords and other settings.
		 */
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
