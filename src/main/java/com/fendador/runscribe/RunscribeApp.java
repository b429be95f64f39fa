/*
 * Sets up process-wide services when the app starts and exposes them through static getters: the
 * event bus, application context, a three-thread executor and the two SharedPreferences files.
 * onCreate creates the logger, bus and context before Session, the API manager and configuration
 * are initialised, so the static getters return null before it runs. The transition timer pair
 * tracks foreground state: if stopActivityTransitionTimer does not follow
 * startActivityTransitionTimer within a second, the app counts as backgrounded and
 * AppFocusEvent(false) is posted on the bus.
 */
package com.fendador.runscribe;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.StrictMode;

import androidx.core.app.JobIntentService;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.fendador.runscribe.activity.event.AppFocusEvent;
import com.fendador.runscribe.btle.DeviceControlManager;
import com.fendador.runscribe.rest.RunscribeApiManager;
import com.fendador.runscribe.rest.model.UserProfile;
import com.fendador.runscribe.service.RunscribeService;
import com.fendador.runscribe.util.ShortcutsManager;
import com.fendador.scribesdk.Constants.LoggingMarker;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import io.reactivex.plugins.RxJavaPlugins;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

public class RunscribeApp extends Application {
    /**
     * Set in onCreate, not when the class loads: the first logger starts logback, which puts its
     * file in the files folder of the app, and the app is not yet known while its class loads.
     */
    private static Logger LOG;

    /**
     * Grace period in milliseconds before a pending transition counts as going to the background.
     */
    private static final long MAX_ACTIVITY_TRANSITION_TIME_MS = 1000;

    private static Context mApplicationContext;

    private static ExecutorService mExecutorService;
    /**
     * Created in onCreate with ThreadEnforcer.ANY, so events may be posted from any thread,
     * including the timer thread in startActivityTransitionTimer.
     */
    private static Bus mBus;
    private Timer mActivityTransitionTimer;
    private TimerTask mActivityTransitionTimerTask;
    /**
     * Starts true, set false by stopActivityTransitionTimer and back to true when the timer task
     * fires.
     */
    public boolean wasInBackground = true;

    private static final UserProfile.Unit DEFAULT_UNIT = UserProfile.Unit.IMPERIAL;

    /**
     * The pool is built when the class loads, so getExecutor works even before onCreate.
     */
    static
    {
        mExecutorService = Executors.newFixedThreadPool(3);
    }

    static Bus getEventBus()
    {
        return mBus;
    }

    public static Context getAppContext() {
        return mApplicationContext;
    }

    public static Bus getBus()
    {
        return mBus;
    }

    public static ExecutorService getExecutor() {return mExecutorService;}

    public static SharedPreferences getGlobalPreferences(Context context) {
        return context.getSharedPreferences(Constants.APP_PREFS_GLOBAL, Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored enum name from the session file; a missing key gives IMPERIAL, and a name
     * valueOf rejects, such as a lowercase "imperial", is caught and also gives IMPERIAL. Needs
     * onCreate to have set the application context.
     */
    public static UserProfile.Unit getPreferredUnit() {
        SharedPreferences prefs = getSessionPreferences(getAppContext());
        String unit = prefs.getString(Constants.Keys.KEY_PREFERRED_UNIT, DEFAULT_UNIT.name());
        try {
            return UserProfile.Unit.valueOf(unit);
        } catch (Exception e) {
            return DEFAULT_UNIT;
        }
    }

    public static SharedPreferences getSessionPreferences(Context context) {
        return context.getSharedPreferences(Constants.APP_PREFS_SESSION, Context.MODE_PRIVATE);
    }

    /**
     * getActiveNetworkInfo returns null when there is no active network, which counts as
     * unavailable. LOG must already be set, so this only works after onCreate.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager)context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        boolean networkAvailable = activeNetworkInfo != null && activeNetworkInfo.isConnected();
        LOG.info("Network is available: {}.", networkAvailable);
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * A null unit is stored as IMPERIAL; apply writes to disk in the background.
     */
    public static void setPreferredUnit(UserProfile.Unit unit) {
        if (unit == null) {
            unit = DEFAULT_UNIT;
        }

        SharedPreferences prefs = getSessionPreferences(getAppContext());
        prefs.edit().putString(Constants.Keys.KEY_PREFERRED_UNIT, unit.name()).apply();
    }

    @Override
    public void onCreate() {
        // Assigned first, before any call below can log.
        LOG = LoggerFactory.getLogger(RunscribeApp.class);
        super.onCreate();
        LOG.info("Start application!");
        // Writes one line at each level and with each SDK marker, so the log file shows which
        // levels and markers the logging setup lets through.
        LOG.info("----------------------------------------------------------------");
        LOG.error("Test Error level");
        LOG.warn("Test Warn level");
        LOG.info("Test Info level");
        LOG.info(LoggingMarker.rsdkMarker, "Test SDK marker");
        LOG.info(LoggingMarker.DFU, "Test DFU marker");
        LOG.info(LoggingMarker.REST, "Test REST marker");
        LOG.info(LoggingMarker.userMarker, "Test User marker");
        LOG.debug("Test Debug level");
        LOG.info("----------------------------------------------------------------");

        FirebaseAnalytics.getInstance(this).setAnalyticsCollectionEnabled(true);

        // The builder enables no checks, so this installs an empty VM policy.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                .build());
        mBus = new Bus(ThreadEnforcer.ANY);
        // Must be set before anything that calls getAppContext, such as getPreferredUnit or the
        // API manager setup below.
        mApplicationContext = getApplicationContext();

        Session.init(this);

        ViewPump.init(ViewPump.builder().addInterceptor(new CalligraphyInterceptor(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/OpenSans-Regular.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build())).build());

        // Starts RunscribeService through JobIntentService with job id 0 and an empty Intent.
        JobIntentService.enqueueWork(this, RunscribeService.class,
                0, new Intent());

        RunscribeApiManager.init(getAppContext());

        // A global RxJava handler: errors that cannot reach a subscriber are logged as warnings
        // instead of being rethrown on the thread, which would end the process.
        RxJavaPlugins.setErrorHandler((Throwable errorOnRx) -> {
            LOG.warn("RX error.", errorOnRx);
        });

        ConfigurationManager.initialize(getGlobalPreferences(getApplicationContext()));

        ShortcutsManager.updateShortcutItems(getApplicationContext(), true);
    }

    @Override
    public void onTerminate() {
        LOG.info("Close application!\n\n\n");
        super.onTerminate();
        // If a recording is running or paused when the process ends, it is marked IDLE and the
        // shortcuts are refreshed.
        DeviceControlManager manager = DeviceControlManager.getInstance();
        if (manager.getRecordingState() == DeviceControlManager.RecordingState.RECORDING ||
                manager.getRecordingState() == DeviceControlManager.RecordingState.PAUSED) {
            manager.setRecordingState(DeviceControlManager.RecordingState.IDLE);
            ShortcutsManager.updateShortcutItems(getApplicationContext(), false);
        }
    }

    /**
     * Each call builds a fresh Timer and task and keeps only the latest in the fields. When the
     * task fires after MAX_ACTIVITY_TRANSITION_TIME_MS it runs on the timer's own thread, which
     * the ANY-enforced bus permits.
     */
    public void startActivityTransitionTimer() {
        this.mActivityTransitionTimer = new Timer();
        this.mActivityTransitionTimerTask = new TimerTask() {
            @Override
            public void run() {
                wasInBackground = true;
                RunscribeApp.getEventBus().post(new AppFocusEvent(false));
            }
        };

        this.mActivityTransitionTimer.schedule(mActivityTransitionTimerTask,
                MAX_ACTIVITY_TRANSITION_TIME_MS);
    }

    /**
     * The null checks cover a stop that arrives before any start; cancelling the task stops a
     * pending background event, and wasInBackground is reset whether or not a timer existed.
     */
    public void stopActivityTransitionTimer() {
        if (this.mActivityTransitionTimerTask != null) {
            this.mActivityTransitionTimerTask.cancel();
        }

        if (this.mActivityTransitionTimer != null) {
            this.mActivityTransitionTimer.cancel();
        }

        this.wasInBackground = false;
    }
}
