package comm.mscbas.bstplyr.service;

import android.app.Service;
import android.content.Intent;
import android.media.audiofx.Equalizer;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

/**
 * Bound service that holds the app's equalizer on the output mix (session 0), so its band levels
 * outlive the equalizer screen. EBApp.equalizerServiceConnection keeps the bound instance.
 */
public class EBTestWidgetTest extends Service {

    private final IBinder binder = new LocalBinder();
    private Equalizer equalizer;

    public class LocalBinder extends Binder {
        public EBTestWidgetTest getService() {
            return EBTestWidgetTest.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Some devices refuse an effect on the output mix; the screen then shows a message.
        try {
            equalizer = new Equalizer(0, 0);
            equalizer.setEnabled(true);
        } catch (Exception e) {
            Log.e("equalizer", "" + e.getMessage());
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Null when the device gave no equalizer.
     */
    public Equalizer getEqualizer() {
        return equalizer;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (equalizer != null)
            equalizer.release();
    }
}
