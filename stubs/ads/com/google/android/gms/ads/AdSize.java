// Plain stand-in for the ad SDK, not the real service: only the banner size the app uses.
package com.google.android.gms.ads;

public final class AdSize {
	/**
	 * Only BANNER is defined here; the SDK's AdSize has further standard sizes.
	 */
	public static final AdSize BANNER = new AdSize(320, 50);

	private final int mWidth;
	private final int mHeight;

	public AdSize(int pWidth, int pHeight) {
		mWidth = pWidth;
		mHeight = pHeight;
	}

	/** Width in dp. */
	public int getWidth() {
		return mWidth;
	}

	/** Height in dp. */
	public int getHeight() {
		return mHeight;
	}
}
