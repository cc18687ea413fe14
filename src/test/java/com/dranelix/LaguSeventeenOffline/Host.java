package com.dranelix.LaguSeventeenOffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The device's part, which Robolectric leaves out: it launches the manifest's launcher activity,
 * creates each started service and hands it its intent, hands each bind the real service's binder,
 * runs the loopers and the background work, and tells MediaPlayer's shadow that a track lasts two seconds, as the
 * asset tracks do.
 */
class Host {
    /**
     * Duration every track reports through MediaPlayer's shadow.
     */
    static final int TRACK_MILLIS = 2000;
    static final String PREFIX = "com.dranelix.LaguSeventeenOffline.";

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private int startId;
    /**
     * Robolectric records a bind as a start too; these intents are only ever bound.
     */
    private final Set<Intent.FilterComparison> bindOnly = new HashSet<>();
    ActivityController<? extends Activity> controller;

    Host() {
        // Must run before anything reads the app's statics.
        freshProcess();
        // Every source lasts 2000 ms and prepares with no delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTask background work runs at once on the calling thread. Its results still come
        // through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // AudioService is bound by its START and PLAY actions, AudioCacheService with no action.
        bindable(AudioService.class, PREFIX + "audio.action.START", PREFIX + "audio.action.PLAY");
        bindable(AudioCacheService.class, (String) null);
        // Without these, a bind recorded as a start would be fed to onStartCommand.
        bindOnly.add(new Intent.FilterComparison(new Intent(PREFIX + "audio.action.START", null, app, AudioService.class)));
        bindOnly.add(new Intent.FilterComparison(new Intent(app, AudioCacheService.class)));
    }

    /**
     * Robolectric keeps the app's classes between tests: their static state is emptied, as in a new
     * process.
     */
    private static void freshProcess() {
        Object[][] statics = {{LocalBroadcastManager.class, "mInstance"}, {AudioCacheService.class, "caches"},
                {Audio558984_PlaylistManager.class, "currentPlaylist"}, {AudioService.class, "instance"},
                {FileDownloader.class, "cancelTimes"}};
        try {
            for (Object[] entry : statics) {
                Field field = ((Class<?>) entry[0]).getDeclaredField((String) entry[1]);
                field.setAccessible(true);
                // Maps are emptied in place and kept as the same object. Other fields are set to
                // null.
                if (field.get(null) instanceof Map) {
                    ((Map<?, ?>) field.get(null)).clear();
                } else {
                    field.set(null, null);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        // One instance per class for the whole test, created on first use.
        return (T) services.computeIfAbsent(type, t -> Robolectric.buildService(type).create().get());
    }

    private void bindable(Class<? extends Service> type, String... actions) {
        // Every bind of this service gets this one binder.
        IBinder binder = service(type).onBind(null);
        for (String action : actions) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, type),
                    new ComponentName(app, type), binder);
        }
    }

    /**
     * Starts the app as its launcher icon does and runs it until it settles.
     */
    Audio558984 launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(Audio558984.class, launcher).setup();
        run();
        return (Audio558984) controller.get();
    }

    /**
     * Runs until nothing is left to do: the main looper, each started service with its intent (all
     * of them are handed over before the services' worker threads are waited for), and the workers.
     */
    void run() {
        // The limit of 500 rounds stops work that keeps rescheduling itself. run() then returns
        // without failing.
        for (int round = 0; round < 500; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            // Intents that are only bound are dropped without a start.
            if (intent != null && !bindOnly.contains(new Intent.FilterComparison(intent))) {
                try {
                    Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
                    service.onStartCommand(intent, 0, ++startId);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
            // Worker loopers idle only after every started intent has been handed over.
            if (intent == null) {
                for (Looper looper : ShadowLooper.getAllLoopers()) {
                    if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                        shadowOf(looper).idle();
                    }
                }
                // Worker loopers may have posted to the main looper or started services, so the
                // loop ends only when both are quiet.
                if (shadowOf(Looper.getMainLooper()).isIdle() && shadowOf(app).peekNextStartedService() == null) {
                    return;
                }
            }
        }
    }

    /**
     * Lets playback time pass.
     */
    void play(long millis) {
        run();
        // idleFor moves the clock, firing delayed posts such as playback progress and the blinker.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        run();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * What the screen shows: its title, its rows, the now-playing line and the times.
     */
    static String screen(Activity activity) {
        StringBuilder s = new StringBuilder("== ").append(activity.getTitle()).append(" ==\n");
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Lays out a 480×800 list so rows are bound. Only rows that fit are listed.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // A non-zero background colour marks the current row with "> ".
            s.append(((ColorDrawable) row.getBackground()).getColor() != 0 ? "> " : "  ")
                    .append(((TextView) row.findViewById(R.id.title)).getText()).append(" - ")
                    .append(((TextView) row.findViewById(R.id.description)).getText()).append('\n');
        }
        s.append("[").append(text(activity, R.id.track_title)).append("] ")
                .append(text(activity, R.id.time_current)).append(" / ").append(text(activity, R.id.time_total));
        return s.toString();
    }

    static RecyclerView.ViewHolder row(Activity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Laying out first makes sure the holder exists.
        screen(activity);
        return list.findViewHolderForAdapterPosition(position);
    }

    /**
     * Opens the track context menu of a row, as a long press does, and picks the entry of a group.
     * Returns false when the menu has no such entry.
     */
    static boolean contextAction(Audio558984 activity, int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.onCreateItemContextMenu(menu, position);
        for (int i = 0; i < menu.size(); i++) {
            // The first entry of the group is taken.
            if (menu.getItem(i).getGroupId() == group) {
                return activity.onContextItemSelected(menu.getItem(i));
            }
        }
        return false;
    }

    /**
     * Writes the saved playlist by hand, fresh, with the given tracks.
     */
    void writePlaylist(String tracks) throws IOException {
        try (FileWriter out = new FileWriter(app.getFileStreamPath("Audio558984_playlist.json"))) {
            // Timestamps the playlist with the current time.
            out.write("{\"id\": \"Audio558984/playlist_0\", \"timestamp\": " + System.currentTimeMillis()
                    + ", \"tracks\": [" + tracks + "]}");
        }
    }
}
