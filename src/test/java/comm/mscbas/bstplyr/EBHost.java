package comm.mscbas.bstplyr;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.audiofx.Equalizer;
import android.os.Looper;
import android.provider.MediaStore;

import com.android.providers.media.MediaProvider;

import comm.mscbas.bstplyr.activity.EBApp;
import comm.mscbas.bstplyr.activity.EBMainActivity;
import comm.mscbas.bstplyr.service.EBMediaPlayerService;
import comm.mscbas.bstplyr.service.EBTestWidgetTest;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays Android's part for the app under Robolectric, for the start program and the tests: the
 * media store (stubs' MediaProvider) filled from a listing, the media player's knowledge of each
 * file's duration, the read permission, and running the main looper with the AsyncTask work.
 * Call fillMediaStore or grantReadPermission before launching an activity, so that its AsyncTasks
 * run where idle() can finish them.
 */
public class EBHost {

    /**
     * The tests' library: four songs in two folders, by two artists on three albums, in two genres.
     */
    static final List<String[]> SONGS = Arrays.asList(
            new String[]{"/sdcard/Music/Rock/alpha.mp3", "Alpha", "Ann Arbor", "First Light", "Rock", "200000"},
            new String[]{"/sdcard/Music/Rock/bravo.mp3", "Bravo", "Ann Arbor", "First Light", "Rock", "180000"},
            new String[]{"/sdcard/Music/Jazz/charlie.mp3", "Charlie", "Ben Brook", "Night Train", "Jazz", "240000"},
            new String[]{"/sdcard/Music/Jazz/delta.mp3", "Delta", "Ben Brook", "Late Show", "Jazz", "210000"});

    /**
     * Starts the app as a user would on a device holding SONGS, with the read permission given.
     */
    static ActivityController<EBMainActivity> launch() {
        Application app = RuntimeEnvironment.getApplication();
        fillMediaStore(app, SONGS);
        grantReadPermission(app);
        ActivityController<EBMainActivity> controller = Robolectric.buildActivity(EBMainActivity.class).setup();
        idle();
        return controller;
    }

    /**
     * Reads a listing: one song a line, tab-separated: file path, title, artist, album, genre,
     * duration in ms. Blank lines and lines starting with # are skipped.
     */
    static List<String[]> readListing(File file) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty() && !line.startsWith("#"))
                rows.add(line.split("\t"));
        }
        return rows;
    }

    /**
     * Puts each listing row into the media store and tells the media player its duration.
     */
    static void fillMediaStore(Context context, List<String[]> rows) {
        runAsyncTasksInline();
        // Robolectric's own fake answers "media" until the stand-in is registered.
        if (!(ShadowContentResolver.getProvider(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI) instanceof MediaProvider))
            Robolectric.setupContentProvider(MediaProvider.class, "media");
        for (String[] row : rows) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.Media.DATA, row[0]);
            values.put(MediaStore.Audio.Media.TITLE, row[1]);
            values.put(MediaStore.Audio.Media.ARTIST, row[2]);
            values.put(MediaStore.Audio.Media.ALBUM, row[3]);
            values.put("genre", row[4]);
            values.put(MediaStore.Audio.Media.DURATION, Long.parseLong(row[5]));
            context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(row[0]),
                    new ShadowMediaPlayer.MediaInfo(Integer.parseInt(row[5]), 0));
        }
    }

    /**
     * Where the app's own code opened a cursor that is still open (Robolectric keeps each open
     * CloseGuard with the stack that opened it).
     */
    static List<String> openCursors() {
        List<String> open = new ArrayList<>();
        for (Throwable t : ShadowCloseGuard.getErrors())
            for (StackTraceElement e : t.getStackTrace())
                if (String.valueOf(t.getMessage()).contains("Cursor") && e.getClassName().matches("comm\\.mscbas\\.bstplyr\\.[a-z]+\\..*")) {
                    open.add(e.toString());
                    break;
                }
        return open;
    }

    static void grantReadPermission(Application app) {
        runAsyncTasksInline();
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * Runs the main looper until nothing is due. AsyncTask work runs inline when it is executed,
     * and its results are delivered through the main looper.
     */
    static void idle() {
        runAsyncTasksInline();
        shadowOf(Looper.getMainLooper()).idle();
        while (runServices())
            shadowOf(Looper.getMainLooper()).idle();
    }

    // Robolectric resets this override for every test, so each entry point sets it again.
    private static void runAsyncTasksInline() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        runServices();
    }

    // The app's two services, as Android runs them: one instance each, created before anything binds.
    private static final List<Class<? extends Service>> SERVICES = Arrays.asList(EBMediaPlayerService.class, EBTestWidgetTest.class);
    private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private static Application servicesApp;
    private static int startId;

    /**
     * Plays Android's service manager, which Robolectric leaves out. On a test's first call (a new
     * application, as a new process) it clears the app's static links to services and creates both
     * services, so that bindService answers with their binders. Then it hands every started intent
     * to its service's onStartCommand, and destroys a service that called stopSelf, making a fresh
     * one for the next start or bind. Robolectric also lists each bindService intent as started:
     * the activity binds with the very intent it just started, so a repeat of the same object is
     * skipped, and the bound-only EBTestWidgetTest gets no start. True when anything was done.
     */
    static boolean runServices() {
        Application app = RuntimeEnvironment.getApplication();
        boolean acted = false;
        if (app != servicesApp) {
            servicesApp = app;
            services.clear();
            EBMainActivity.player = null;
            EBMainActivity.serviceBound = false;
            EBMainActivity.currentSong = null;
            EBApp.equalizerBound = false;
            EBApp.equalizerService = null;
            // Android does not call onServiceDisconnected on unbindService.
            shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
            for (Class<? extends Service> type : SERVICES)
                createService(app, type);
        }
        Intent previous = null;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (serviceClass(intent) == EBMediaPlayerService.class && intent != previous) {
                services.get(EBMediaPlayerService.class).withIntent(intent).startCommand(0, ++startId);
                acted = true;
            }
            previous = intent;
        }
        for (Class<? extends Service> type : SERVICES) {
            if (shadowOf(services.get(type).get()).isStoppedBySelf()) {
                services.get(type).destroy();
                createService(app, type);
                acted = true;
            }
        }
        return acted;
    }

    private static Class<?> serviceClass(Intent intent) {
        for (Class<? extends Service> type : SERVICES)
            if (intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName()))
                return type;
        return null;
    }

    private static void createService(Application app, Class<? extends Service> type) {
        Intent intent = new Intent(app, type);
        ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create();
        services.put(type, controller);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), controller.get().onBind(intent));
        if (controller.get() instanceof EBTestWidgetTest)
            fillEqualizer(((EBTestWidgetTest) controller.get()).getEqualizer());
    }

    /**
     * Robolectric's equalizer knows only its 5 bands and answers 0 (or fails) for the rest, as no
     * audio hardware stands behind it. Give it what a device's equalizer reports: centre
     * frequencies 60 Hz to 14 kHz, levels from -15 to +15 dB (in millibels), all flat.
     */
    private static void fillEqualizer(Equalizer equalizer) {
        int[] centres = {60000, 230000, 910000, 3600000, 14000000};
        equalizer.setParameter(new int[]{Equalizer.PARAM_LEVEL_RANGE}, new short[]{-1500, 1500});
        for (short band = 0; band < centres.length; band++) {
            equalizer.setParameter(new int[]{Equalizer.PARAM_CENTER_FREQ, band}, new int[]{centres[band]});
            equalizer.setBandLevel(band, (short) 0);
        }
    }
}
