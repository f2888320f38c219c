/*
 * Declares a service with no behaviour; onBind returns null, so binding yields no interface.
 */
package com.apps.pvt.floatsms;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class HeadlessSmsSendService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
