// Stand-in for the Vpon AdOn SDK's listener type (an ad service, not rebuilt).
package com.vpon.adon.android;

public interface AdListener {
	void onRecevieAd(AdView adView);

	void onFailedToRecevieAd(AdView adView);
}
