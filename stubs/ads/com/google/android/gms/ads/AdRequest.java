// Plain stand-in for the ad SDK, not the real service: a request carries nothing.
package com.google.android.gms.ads;

public class AdRequest {
	private AdRequest() {
	}

	public static class Builder {
		/**
		 * The built request carries nothing; the SDK's builder also takes keywords and network
		 * extras that go out with the request.
		 */
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
