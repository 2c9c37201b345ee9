package comm.mscbas.bstplyr.activity;

import android.app.Application;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import comm.mscbas.bstplyr.service.EBMediaPlayerService;
import comm.mscbas.bstplyr.service.EBTestWidgetTest;

/**
 * Holds the connections to the two services, which outlive any one activity instance.
 */
public class EBApp extends Application {

    /**
     * Hands the bound player service to EBMainActivity, which branches on serviceBound.
     */
    public static ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            EBMainActivity.player = ((EBMediaPlayerService.LocalBinder) service).getService();
            EBMainActivity.serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            EBMainActivity.serviceBound = false;
        }
    };

    public static boolean equalizerBound = false;
    /**
     * The service that holds the equalizer, for the equalizer screen. Null until bound.
     */
    public static EBTestWidgetTest equalizerService;

    public static ServiceConnection equalizerServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            equalizerService = ((EBTestWidgetTest.LocalBinder) service).getService();
            equalizerBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            equalizerService = null;
            equalizerBound = false;
        }
    };
}
