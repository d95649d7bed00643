/*
 * Acts as the device for Robolectric tests of the player screen. The two services are created once
 * up front and listed both as bound and as started, so binds and starts reach the same instances.
 * settle() loops: it idles the main looper, hands queued start intents to their services, idles
 * each IntentService's worker looper, and destroys services that stopped themselves. It repeats
 * until five passes in a row find nothing to do or 15 seconds pass. The host counts start ids
 * itself, so stopSelf(id) destroys a service only when id is its latest start, as on a device. The
 * reading helpers turn what the screen shows into strings for assertions.
 */
package com.mivorio.dangdutngomongapikapik.ilyasmusik;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Map;

/**
 * Does the device's part for the player screen under Robolectric: creates the bound services and
 * registers their real binders, hands each started-service intent to its service, registers the
 * media the device would decode, and idles the loopers.
 */
public class AppHost {
    /** The length the device reports for every track it decodes. */
    static final int TRACK_DURATION_MILLIS = 120000;

    public final Application app;
    public final AudioService audioService;
    public final AudioCacheService cacheService;
    /**
     * Set by launch(); null on a host built with the constructor alone.
     */
    public ActivityController<Audio600211> controller;
    public Audio600211 activity;
    /**
     * Running services by class name. A destroyed service is removed, so its next start builds a
     * new instance.
     */
    private final Map<String, Service> started = new HashMap<>();
    /** Robolectric records a bound intent as started too; an intent both started and bound runs once. */
    private final Set<Intent> delivered = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * The latest start id each service got, compared with the id it stops itself with.
     */
    private final Map<Service, Integer> lastStartId = new HashMap<>();
    /**
     * One counter for all services, so ids only grow: 1, 2, 3…
     */
    private int startId;

    public AppHost(Application app) {
        this.app = app;
        // A device has its shared storage mounted, and a new process has no receivers left over.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Clearing the singleton makes the next getInstance build a fresh manager.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Every data source reports TRACK_DURATION_MILLIS and a preparation delay of 0, so prepare
        // completes as soon as the looper runs.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_DURATION_MILLIS, 0));
        // Created but never started; its onBind result is the binder clients get.
        audioService = Robolectric.buildService(AudioService.class).create().get();
        cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        started.put(AudioService.class.getName(), audioService);
        started.put(AudioCacheService.class.getName(), cacheService);
        ShadowApplication shadowApp = shadowOf(app);
        shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audioService.onBind(new Intent(app, AudioService.class)));
        // The cache binder is registered for this intent, with its action, not for the component
        // alone.
        Intent cacheBind = new Intent("com.mivorio.dangdutngomongapikapik.ilyasmusik.AudioCache.action.START", null, app, AudioCacheService.class);
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(cacheBind, new ComponentName(app, AudioCacheService.class),
                cacheService.onBind(cacheBind));
    }

    /** Starts the player screen as the launcher would and lets it settle. */
    public static AppHost launch() {
        AppHost host = new AppHost(org.robolectric.RuntimeEnvironment.getApplication());
        // setup() takes the activity through create, start, resume and visible.
        host.controller = Robolectric.buildActivity(Audio600211.class).setup();
        host.activity = host.controller.get();
        host.settle();
        return host;
    }

    /** Runs what is due: main-thread work, started services and their workers, until all is quiet. */
    public void settle() {
        // A wall-clock cap, so work that keeps posting more work cannot keep the loop going
        // forever.
        long end = System.currentTimeMillis() + 15000;
        int quiet = 0;
        // Five quiet passes with 40 ms sleeps give real worker threads time to post results back
        // before the loop stops.
        while (quiet < 5 && System.currentTimeMillis() < end) {
            // Checked before idle(), which empties the queue.
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            busy |= deliverStarted();
            for (Iterator<Service> it = started.values().iterator(); it.hasNext(); ) {
                Service service = it.next();
                if (service instanceof IntentService) {
                    // An IntentService's worker looper is private, so it is read by reflection;
                    // the cast assumes paused looper mode.
                    Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
                    ShadowPausedLooper shadow = (ShadowPausedLooper) shadowOf(looper);
                    busy |= !shadow.isIdle();
                    shadow.idle();
                    // Removed through the iterator, as started is being walked.
                    if (destroyIfStoppedItself(service)) {
                        it.remove();
                    }
                }
            }
            quiet = busy ? 0 : quiet + 1;
            try {
                Thread.sleep(40);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        // Runs anything posted during the last sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands each started-service intent to its service, without waiting for its worker. */
    public boolean deliverStarted() {
        boolean any = false;
        Intent intent;
        // Drains the queue of recorded starts; deliver skips an intent seen before.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            any = true;
            deliver(intent);
        }
        return any;
    }

    /** As on a device, an IntentService that stopped itself, bare or after its last start, is destroyed. */
    private boolean destroyIfStoppedItself(Service service) {
        int id = shadowOf(service).getStopSelfId();
        // For example: after starts 3 and 4, stopSelf(3) leaves the service running and
        // stopSelf(4) destroys it, as does a bare stopSelf().
        if (!(service instanceof IntentService) || !shadowOf(service).isStoppedBySelf()
                || (id != -1 && id != lastStartId.get(service))) {
            return false;
        }
        service.onDestroy();
        return true;
    }

    @SuppressWarnings("unchecked")
    private void deliver(Intent intent) {
        // Matched by identity, so the same Intent object recorded twice runs once.
        if (!delivered.add(intent)) {
            return;
        }
        String name = intent.getComponent().getClassName();
        Service service = started.get(name);
        if (service == null) {
            try {
                // Services not built up front are created from the intent on their first start.
                service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            started.put(name, service);
        }
        lastStartId.put(service, ++startId);
        // A bare stopSelf() is stopSelf(-1); the shadow records only the stops after this start.
        ReflectionHelpers.setField(shadowOf(service), "stopSelfId", -1);
        // Also clears a stop from an earlier start, so it is not taken as a stop after this one.
        ReflectionHelpers.setField(shadowOf(service), "selfStopped", false);
        // An IntentService only queues the intent here; its worker runs it during settle().
        service.onStartCommand(intent, 0, startId);
        // A service that stopped itself inside onStartCommand is destroyed at once.
        if (destroyIfStoppedItself(service)) {
            started.remove(name);
        }
    }

    /** Writes what the screen shows to a PNG file. */
    public void screenshot(File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        // At least 1×1, because Bitmap.createBitmap rejects a width or height of 0, as before the
        // first layout.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The texts of the playlist's visible rows. */
    public String[] rows() {
        // Only rows laid out as children are read, so rows scrolled off screen are absent.
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        String[] rows = new String[recycler.getChildCount()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = texts(recycler.getChildAt(i));
        }
        return rows;
    }

    /** Title, time texts and which of play and pause shows. */
    public String controls() {
        // Gives, for example, "Song | 0:05 / 2:00 | play false, pause true".
        return text(R.id.track_title) + " | " + text(R.id.time_current) + " / " + text(R.id.time_total)
                + " | play " + shown(R.id.play) + ", pause " + shown(R.id.pause);
    }

    public String title() {
        // A Toolbar's title is preferred, found depth-first; without one the activity's title is
        // used.
        Toolbar toolbar = findToolbar(activity.getWindow().getDecorView());
        return toolbar == null ? String.valueOf(activity.getTitle()) : String.valueOf(toolbar.getTitle());
    }

    public String text(int id) {
        TextView view = activity.findViewById(id);
        // A view missing from the layout gives "" instead of failing.
        return view == null ? "" : view.getText().toString();
    }

    public boolean shown(int id) {
        View view = activity.findViewById(id);
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    private static Toolbar findToolbar(View view) {
        if (view instanceof Toolbar) {
            return (Toolbar) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Toolbar found = findToolbar(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String texts(View view) {
        // Hidden or gone views add nothing, so a row whose cache state is hidden shows its title
        // alone.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        // Checked before ViewGroup, so any TextView is read as one text.
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String text = texts(((ViewGroup) view).getChildAt(i));
                if (text.length() > 0) {
                    // Empty texts are skipped so separators never double: a title and a shown
                    // cache state give "title - state".
                    all.append(all.length() > 0 ? " - " : "").append(text);
                }
            }
        }
        return all.toString();
    }
}
