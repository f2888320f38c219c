/*
 * Single no-argument callback, onContentChanged, with no return value.
 */
package com.apps.pvt.listener;

public interface OnContentChanged {
    public void onContentChanged();
}
