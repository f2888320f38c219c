/*
 * View that paints a single anti-aliased circle in a colour set at run time. setFillColor changes
 * the one paint and invalidates the view, so onDraw repaints with the new colour.
 */
package com.apps.pvt.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A filled circle centred in the view, as large as the shorter side allows.
 */
public class FSCircularView extends View {
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public FSCircularView(Context context) {
		super(context);
	}

	public FSCircularView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FSCircularView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setFillColor(int pColor) {
		mPaint.setColor(pColor);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The radius is half the shorter side. For example, a 120x80 view gets a circle of radius
		// 40 centred at (60, 40).
		canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, mPaint);
	}
}
