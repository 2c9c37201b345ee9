package comm.mscbas.bstplyr.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;

/**
 * The rating prompt shown on the way out. Its counters live in the "app_rater" preferences, which
 * EBMainActivity.exitApp reads to decide when to show it again.
 */
public class EBAppRater {

    /**
     * Records this launch, then shows the layout as a dialog. Each of its three buttons updates its
     * preference and closes the dialog and the activity.
     */
    public static void app_launched(final Activity activity, int layout, int neverId, int remindId, int rateId) {
        final SharedPreferences prefs = activity.getSharedPreferences("app_rater", Activity.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        SharedPreferences.Editor editor = prefs.edit();
        if (prefs.getLong("first_launch_date_time", 0) == 0)
            editor.putLong("first_launch_date_time", now);
        editor.putLong("launch_date_time", now);
        editor.putInt("total_launch_count", prefs.getInt("total_launch_count", 0) + 1);
        editor.apply();

        final Dialog dialog = new Dialog(activity);
        dialog.setContentView(layout);
        dialog.findViewById(rateId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prefs.edit().putInt("rate_count", prefs.getInt("rate_count", 1) + 1).apply();
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
                close(dialog, activity);
            }
        });
        dialog.findViewById(remindId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prefs.edit().putLong("launch_date_time", System.currentTimeMillis()).apply();
                close(dialog, activity);
            }
        });
        dialog.findViewById(neverId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prefs.edit().putInt("never_count", prefs.getInt("never_count", 1) + 1).apply();
                close(dialog, activity);
            }
        });
        dialog.show();
    }

    private static void close(Dialog dialog, Activity activity) {
        dialog.dismiss();
        activity.finish();
    }
}
