/*
 * Holds one process-wide API service, built by init from the context and the current Session; init
 * must run before getApiService, which otherwise dereferences a null instance.
 */
package com.fendador.runscribe.rest;

import android.content.Context;

import com.fendador.runscribe.Session;
import com.fendador.scribesdk.Constants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RunscribeApiManager {

    private static final Logger LOG = LoggerFactory.getLogger(RunscribeApiManager.class);

    private static RunscribeApiManager _instance;

    private final RunscribeApiService mApiService;

    private RunscribeApiManager(final Context context) {
        mApiService = RunscribeServiceGenerator.createApiService(context, Session.get());
    }

    public static RunscribeApiService getApiService() {
        return _instance.mApiService;
    }

    /**
     * Each call replaces the instance, rebuilding the service with the host preference as it is
     * now.
     */
    public static void init(final Context context) {
        LOG.info(Constants.LoggingMarker.API, "Initializing the API client");
        _instance = new RunscribeApiManager(context);
    }
}
