package com.fendador.runscribe.start;

import java.lang.reflect.Field;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.util.ContextInitializer;
import ch.qos.logback.core.android.AndroidContextUtil;
import ch.qos.logback.core.joran.spi.JoranException;
import org.slf4j.LoggerFactory;

/**
 * Robolectric runs every test of a JVM in one class loader and creates a new app for each, but the
 * app's own singletons keep their values from the last test (ConfigurationManager even refuses a
 * second initialize). A run of the app (AppHost) puts them back to their first state.
 */
final class AppStatics {

    /** Reset when a run closes, before Robolectric creates the next app. */
    private static final String[][] AFTER_RUN = {
            {"com.fendador.runscribe.ConfigurationManager", "instance"},
            {"com.fendador.runscribe.dao.RealmSetup", "REALM_CONFIG"},
    };

    /** Reset when a run starts: Robolectric still calls the last app's onTerminate, which uses it. */
    private static final String[][] BEFORE_RUN = {
            {"com.fendador.runscribe.btle.DeviceControlManager", "instance"},
    };

    private AppStatics() {
    }

    static void afterRun() {
        reset(AFTER_RUN);
        // FileProvider keeps the roots that it resolved in the app's folders, which are new for
        // every app that Robolectric creates.
        try {
            Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((java.util.Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static void beforeRun() {
        reset(BEFORE_RUN);
        // logback, the app's SLF4J backend, keeps its file in the files folder of the app that it
        // started with, and reads the app's folders once per JVM: it starts again in this app's, as
        // in a new process.
        LoggerContext logback = (LoggerContext) LoggerFactory.getILoggerFactory();
        logback.reset();
        new AndroidContextUtil().setupProperties(logback);
        try {
            new ContextInitializer(logback).autoConfig();
        } catch (JoranException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void reset(String[][] fields) {
        for (String[] f : fields) {
            try {
                Field field = Class.forName(f[0]).getDeclaredField(f[1]);
                field.setAccessible(true);
                field.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
