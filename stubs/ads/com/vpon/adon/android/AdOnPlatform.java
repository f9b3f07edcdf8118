// Stand-in for the Vpon AdOn SDK's platform choice (an ad service, not rebuilt).
package com.vpon.adon.android;

public enum AdOnPlatform {
	TW
}
