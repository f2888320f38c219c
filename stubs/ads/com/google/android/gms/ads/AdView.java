// Plain stand-in for the ad SDK, not the real service: it fetches no ad; once a load is asked it
// shows a plain grey banner of its ad size.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

public class AdView extends View {
	private AdSize mAdSize;
	private String mAdUnitId;
	private AdRequest mAdRequest;

	public AdView(Context context) {
		super(context);
	}

	public void setAdSize(AdSize pAdSize) {
		mAdSize = pAdSize;
	}

	public AdSize getAdSize() {
		return mAdSize;
	}

	public void setAdUnitId(String pAdUnitId) {
		mAdUnitId = pAdUnitId;
	}

	public String getAdUnitId() {
		return mAdUnitId;
	}

	/**
	 * Only stores the request and redraws grey; the SDK's AdView fetches an ad over the network
	 * and reports through its ad listener.
	 */
	public void loadAd(AdRequest pAdRequest) {
		mAdRequest = pAdRequest;
		invalidate();
	}

	public void destroy() {
		mAdRequest = null;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float _density = getResources().getDisplayMetrics().density;
		setMeasuredDimension(resolveSize((int) (mAdSize.getWidth() * _density), widthMeasureSpec),
				resolveSize((int) (mAdSize.getHeight() * _density), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mAdRequest != null)
			canvas.drawColor(Color.LTGRAY);
	}
}
