package com.apps.pvt.listener;

/**
 * Single-method callback, onFinished, taking no arguments and returning nothing.
 */
public interface OnAnimationFinishListener {
	public void onFinished();
}
