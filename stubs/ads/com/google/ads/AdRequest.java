// Stand-in for the Google AdMob SDK's ad request (an ad service, not rebuilt).
package com.google.ads;

public class AdRequest {
	public enum Gender {
		FEMALE
	}

	public void setTesting(boolean testing) {
	}

	public void setGender(Gender gender) {
	}
}
