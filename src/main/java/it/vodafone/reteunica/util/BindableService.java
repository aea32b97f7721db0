package it.vodafone.reteunica.util;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Service whose binder hands out the service itself, so AppDelegate can keep it once bound.
 */
public abstract class BindableService extends Service {
    private final ServiceBinder binder = new ServiceBinder();

    public class ServiceBinder extends Binder {
        public BindableService getService() {
            // Returns the object itself, which is only usable by a caller in the same process.
            return BindableService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
