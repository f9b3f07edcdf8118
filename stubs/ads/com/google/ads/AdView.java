// Stand-in for the Google AdMob SDK's banner view (an ad service, not rebuilt): an empty banner
// that a layout can hold and that never loads an ad.
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Requests nothing in this stub, so the banner stays empty, unlike the AdMob SDK, whose loadAd
	 * fetches an ad for the view.
	 */
	public void loadAd(AdRequest request) {
	}
}
