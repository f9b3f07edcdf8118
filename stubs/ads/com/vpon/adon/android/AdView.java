// Stand-in for the Vpon AdOn SDK's banner view (an ad service, not rebuilt): an empty banner of
// the asked size that never loads an ad.
package com.vpon.adon.android;

import android.content.Context;
import android.view.View;

public class AdView extends View {
	public AdView(Context context, int width, int height) {
		super(context);
		setMinimumWidth(width);
		setMinimumHeight(height);
	}

	public void setLicenseKey(String key, AdOnPlatform platform, boolean autoRefresh) {
	}

	/**
	 * The listener is dropped in this stub, so neither callback ever runs, unlike the Vpon SDK,
	 * which reports received and failed ads to it.
	 */
	public void setAdListener(AdListener listener) {
	}
}
