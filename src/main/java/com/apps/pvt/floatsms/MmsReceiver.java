/*
 * Forwards each broadcast to SmsReceiver.handleOnReceive, passing itself so result codes and
 * aborts apply to this receiver.
 */
package com.apps.pvt.floatsms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MmsReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        SmsReceiver.handleOnReceive(this, context, intent);
    }
    
}
