package comm.mscbas.bstplyr.utils;

import android.os.SystemClock;
import android.view.View;

/**
 * Click listener that drops a click coming within MIN_INTERVAL ms of the last one it let through,
 * so a double tap does not run an action twice.
 */
public abstract class EBDebouncedOnClickListener implements View.OnClickListener {
    private static final long MIN_INTERVAL = 500;
    private long lastClick = -MIN_INTERVAL;

    public abstract void onClicked(View v);

    @Override
    public void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        if (now - lastClick < MIN_INTERVAL)
            return;
        lastClick = now;
        onClicked(v);
    }
}
