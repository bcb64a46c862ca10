// Stand-in for Google Mobile Ads' InterstitialAd: no ad network is reached here. It is
// loaded once loadAd was called, and show only logs.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {
	private String adUnitId;
	private AdRequest request;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void loadAd(AdRequest request) {
		this.request = request;
		Log.d("Ads", "loadAd " + adUnitId + " location=" + request.location);
	}

	public boolean isLoaded() {
		return request != null;
	}

	public void show() {
		Log.d("Ads", "show " + adUnitId);
	}
}
