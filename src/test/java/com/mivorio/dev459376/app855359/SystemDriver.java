/*
 * Keeps one instance per service class, created on first request, with the binder from its onBind
 * stored beside it; both maps are keyed by class name. The constructor resets the broadcast
 * manager, backs the MediaPlayer shadow with a duration table, and mounts external storage. It
 * also registers binders for the cache and audio services' actions. Tests call deliver, runUntil
 * or advance to pass the intents the app started to onStartCommand of those same instances, then
 * run the main looper. playable, unplayable and metadata shape what the shadows report for a
 * source.
 */
package com.mivorio.dev459376.app855359;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Test helper that plays the system's part, which Robolectric leaves out: it creates the app's
 * services, hands their binders to bindService, delivers the intents the app starts to them, mounts
 * external storage as a device has it, and tells the MediaPlayer and MediaMetadataRetriever shadows what a device would read from a source.
 */
final class SystemDriver {
    /**
     * Actions under which bind requests get the services' binders; the audio service's play action
     * is asked of the service itself.
     */
    static final String AUDIO_START = "com.mivorio.dev459376.app855359.audio.action.START";
    static final String CACHE_START = "com.mivorio.dev459376.app855359.AudioCache.action.START";

    final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = Shadows.shadowOf(app);
    /**
     * Keyed by fully qualified class name, which deliver also gets from an intent's component.
     */
    private final Map<String, Service> services = new HashMap<>();
    private final Map<String, IBinder> binders = new HashMap<>();
    /**
     * Keyed by the DataSource string form, which is also what the media info provider is looked up
     * with.
     */
    private final Map<String, Integer> durations = new HashMap<>();
    /**
     * Shared by all deliveries so each onStartCommand gets a new start id, beginning at 1.
     */
    private int startId;

    /**
     * A fresh system for each test (see {@link #freshBroadcasts}). Sources play for two minutes
     * unless {@link #playable} says otherwise.
     */
    SystemDriver() {
        freshBroadcasts();
        // The lambda reads the map when a source is looked up, so playable calls made after
        // construction still apply; unknown sources get 120,000 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(
                durations.getOrDefault(source.toString(), 120_000), 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        bind(AudioCacheService.class, CACHE_START);
        // The audio service must exist before getPlayAction can supply the third action bound
        // below.
        AudioService audio = service(AudioService.class);
        bind(AudioService.class, AUDIO_START);
        bind(AudioService.class, audio.getPlayAction());
    }

    /** Starts the broadcast manager anew, so no receiver of an earlier test's screens hears this one's. */
    static void freshBroadcasts() {
        try {
            // mInstance is the static singleton; nulling it makes the next getInstance build a
            // manager with no receivers.
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The one running instance of a service, created the first time it is asked for. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        Service service = services.get(type.getName());
        // The first request creates and binds the service; later ones return the same object, so
        // its state carries across calls.
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type.getName(), service);
            binders.put(type.getName(), service.onBind(new Intent(app, type)));
        }
        return (T) service;
    }

    /** Lets bindService hand the app this service's binder for intents with this action. */
    void bind(Class<? extends Service> type, String action) {
        service(type);
        // Registers this service's binder for an intent built from the action and the service
        // class.
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, type),
                new ComponentName(app, type), binders.get(type.getName()));
    }

    /**
     * Delivers each intent the app started (or bound) to its service's onStartCommand, as the
     * system would. An intent started and then bound at once is delivered once.
     */
    int deliver() {
        int delivered = 0;
        Intent previous = null;
        // Drains the shadow's queue of started services; previous is updated after every pass,
        // skipped ones included.
        for (Intent intent; (intent = shadowApp.getNextStartedService()) != null; previous = intent) {
            ComponentName component = intent.getComponent();
            // Skipped: intents with no component, the same intent object twice in a row, and
            // services of other packages.
            if (component == null || intent == previous
                    || !component.getPackageName().equals(app.getPackageName())) {
                continue;
            }
            Service service;
            try {
                // The class is loaded from the component's name and must be a Service; an unknown
                // name stops the run.
                service = service(Class.forName(component.getClassName()).asSubclass(Service.class));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("No such service: " + component, e);
            }
            // Registering the delivered intent as well lets a later bind with that intent get this
            // service's binder.
            shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent, component,
                    binders.get(component.getClassName()));
            // Flags 0; the start id is incremented first, so the first delivery gets 1.
            service.onStartCommand(intent, 0, ++startId);
            delivered++;
        }
        return delivered;
    }

    /** Delivers started intents and runs the main looper until done is true or the time is up. */
    boolean runUntil(BooleanSupplier done, long timeoutMillis) {
        // Wall-clock deadline; the loop body runs at least once, so done is checked even with a
        // timeout of 0.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            deliver();
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                // The short pause lets work on other threads move on between rounds.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                // Restores the interrupt flag and reports the condition as not met.
                return false;
            }
        }
    }

    /** Moves the main looper's clock on, running what falls due (timers, player progress). */
    void advance(long millis) {
        deliver();
        // Runs whatever falls due within this span of the looper's clock, after delivering pending
        // intents.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A source that plays for this long. */
    void playable(String source, int durationMillis) {
        // Normalising through DataSource gives the same key the media info provider is asked with.
        durations.put(DataSource.toDataSource(source).toString(), durationMillis);
    }

    /** A source that a device could not open. */
    void unplayable(String source) {
        // The shadow raises this IOException when the app sets this source on a player.
        ShadowMediaPlayer.addException(DataSource.toDataSource(source), new IOException("Cannot open " + source));
    }

    /** What MediaMetadataRetriever reads from a source. */
    void metadata(String source, String title, String album, String artist, String year) {
        // Each value answers extractMetadata for its key on this source.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }
}
