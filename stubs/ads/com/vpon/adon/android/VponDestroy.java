// Stand-in for the Vpon AdOn SDK's clean-up call (an ad service, not rebuilt): nothing to release.
package com.vpon.adon.android;

import android.content.Context;

public class VponDestroy {
	public static void remove(Context context) {
	}
}
