package com.fendador.runscribe.service;

import io.reactivex.Observable;

import android.content.Context;
import android.content.SharedPreferences;

import retrofit2.Response;

import com.fendador.runscribe.RunscribeApp;
import com.fendador.runscribe.rest.RunscribeApiManager;
import com.fendador.runscribe.rest.RunscribeApiService;
import com.fendador.runscribe.rest.model.RunListResult;

import com.google.gson.Gson;

import io.reactivex.functions.Consumer;

import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import io.reactivex.schedulers.Schedulers;

/**
 * Queries for run list data from the server.
 * Uses the local cache as the alternative source.
 */
public class RunListDataService {

    private static final Logger LOG = LoggerFactory.getLogger(RunListDataService.class);

    private static final String PREFS_KEY_RUN_LIST_RESULTS = "scribe.prefs.run_list_result";
    private static final String PREFS_KEY_RUNNER_RUN_LIST_RESULTS = "scribe.prefs.runner_run_list_result.";

    private final Context mContext;
    private final RunscribeApiService mApiService;

    public RunListDataService(Context context) {
        mContext = context;
        mApiService = RunscribeApiManager.getApiService();
    }

    /**
     * Cached runs live in session preferences, while firmware info is kept in global preferences.
     */
    private SharedPreferences getSessionPrefs() {
        return RunscribeApp.getSessionPreferences(mContext);
    }

    /**
     * Loads the latest run list for this runner from the server.
     * @param runnerId of the runner.
     */
    private Observable<List<RunListResult.Run>> loadRunnerRunsFromServer(final int runnerId) {
        // The result is cached before the runs are extracted. A null body caches nothing and maps
        // to null.
        return mApiService
                .runnerListRuns(runnerId, null, null)
                .subscribeOn(Schedulers.io())
                .doOnNext(response -> cacheRunListResult(response.body(), PREFS_KEY_RUNNER_RUN_LIST_RESULTS + runnerId))
                .map(response -> (response.body() == null) ? null : response.body().runs);
    }

    private void cacheRunListResult(RunListResult result) {
        cacheRunListResult(result, PREFS_KEY_RUN_LIST_RESULTS);
    }

    private void cacheRunListResult(RunListResult result, String key) {
        // A null result leaves any earlier cached list untouched.
        if (result == null) {
            LOG.info("Unable to cache run list result - value is null.");
            return;
        }
        try {
            SharedPreferences prefs = getSessionPrefs();
            Gson jsonMapper = new Gson();
            String json = jsonMapper.toJson(result);
            prefs.edit()
                    .putString(key, json)
                    .apply();
            LOG.info("Run list results stored in the cache.");
        } catch (Exception err) {
            LOG.warn("Unable to cache run list result - error storing data.", err);
        }
    }

    /**
     * Try to read runs from the local RunListResult cache.
     * @return - If {@link RunListResult} has been cached, a list of runs. If no
     * {@link RunListResult} is cached, or some other error occurs, returns an empty list.
     */
    private Observable<List<RunListResult.Run>> loadRunsFromCache() {
        return loadRunsFromCache(PREFS_KEY_RUN_LIST_RESULTS);
    }

    private Observable<List<RunListResult.Run>> loadRunsFromCache(String key) {
        try {
            SharedPreferences prefs = RunscribeApp.getSessionPreferences(mContext);
            // A null default separates "never cached" from a stored value.
            String storedRunsJson = prefs.getString(key, null);
            if (storedRunsJson == null) {
                return Observable.just(Collections.emptyList());
            } else {
                // The whole RunListResult is cached, but only its runs are emitted.
                return Observable.just(new Gson().fromJson(storedRunsJson, RunListResult.class).runs);
            }
        } catch (Exception err) {
            LOG.error("Failed to read run list results from local cache.", err);
            return Observable.just(Collections.emptyList());
        }
    }

    /**
     * Read runs directly from the server.
     */
    private Observable<List<RunListResult.Run>> loadRunsFromServer() {
        return mApiService
                .listRuns(null, null)
                .subscribeOn(Schedulers.io())
                .doOnNext(new Consumer<Response<RunListResult>>() {
                    @Override
                    public void accept(Response<RunListResult> response) throws Exception {
                        RunListResult runListResult = response.body();
                        storeRunListResult(RunListDataService.this, runListResult);
                    }
                })
                .map(response -> (response.body() == null) ? null : response.body().runs);
    }

    private static void storeRunListResult(RunListDataService runData, RunListResult result) {
        runData.cacheRunListResult(result);
    }

    /**
     * Load run data from the server, with the local cache as the alternative source.
     * @return An {@link Observable} with the runner's runs.
     */
    public Observable<List<RunListResult.Run>> loadRunData() {
        // loadRunsFromCache reads the preferences when this line runs, before the server request
        // is made.
        return loadRunsFromServer().onErrorResumeNext(loadRunsFromCache().singleElement().toObservable());
    }

    public Observable<List<RunListResult.Run>> loadRunnerRunData(int runnerId) {
        // Runner runs are cached under a key of their own for each runner, apart from loadRunData.
        return loadRunnerRunsFromServer(runnerId).onErrorResumeNext(
                loadRunsFromCache(PREFS_KEY_RUNNER_RUN_LIST_RESULTS + runnerId).singleElement().toObservable());
    }
}
