/*
 * Builds the Retrofit API service: the base URL comes from a global preference with a built-in
 * fallback, JSON goes through lenient Gson behind a scalars converter, and calls are adapted to
 * RxJava2. The OkHttp client has 20 second timeouts and two interceptors, auth first and logging
 * second. The auth interceptor reads Session.get() on every request, so login or user changes take
 * effect without rebuilding the service.
 */
package com.fendador.runscribe.rest;

import android.content.Context;
import android.text.TextUtils;

import retrofit2.Retrofit;

import com.fendador.runscribe.RunscribeApp;
import com.fendador.runscribe.Session;
import com.fendador.runscribe.model.User;
import com.fendador.runscribe.service.LoggingInterceptor;
import com.fendador.scribesdk.Constants;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Interceptor;

import retrofit2.converter.scalars.ScalarsConverterFactory;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RunscribeServiceGenerator {

    private static final Logger LOG = LoggerFactory.getLogger(RunscribeServiceGenerator.class);

    /**
     * Lets the nested interceptor log each request's encoded path.
     */
    static Logger getLogger() {
        return LOG;
    }

    /**
     * Generate the API endpoint service for the given context and session.
     *
     * @param context current application context.
     * @param session current user session.
     * @return {@link RunscribeApiService} class for making REST calls.
     */
    public static RunscribeApiService createApiService(final Context context, final Session session) {
        final String host = RunscribeApp.getGlobalPreferences(context)
                .getString("scribe.prefs.api.url", "https://api.pod-service.example");
        LOG.info(Constants.LoggingMarker.API, "Host: {}", host);

        // Lenient parsing accepts JSON that strict Gson would reject, such as unquoted names.
        final Gson jsonMapper = new GsonBuilder()
                .setLenient()
                .create();

        // Retrofit tries converters in the order added: Strings and primitives are handled as
        // plain text by the scalars converter, and every other type falls through to Gson.
        final Retrofit.Builder builder = new Retrofit.Builder()
                .baseUrl(host)
                .addCallAdapterFactory(retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory.create())
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create(jsonMapper));

        Retrofit retrofit = builder.build();

        final okhttp3.OkHttpClient.Builder okHttpClientBuilder = new okhttp3.OkHttpClient.Builder();
        // callTimeout caps the whole call at 20 s, while connect, read and write each cap their
        // own phase at 20 s.
        okHttpClientBuilder.callTimeout(20000L, TimeUnit.MILLISECONDS);
        okHttpClientBuilder.connectTimeout(20000L, TimeUnit.MILLISECONDS);
        okHttpClientBuilder.readTimeout(20000L, TimeUnit.MILLISECONDS);
        okHttpClientBuilder.writeTimeout(20000L, TimeUnit.MILLISECONDS);

        final AuthTokenInterceptor authTokenInterceptor = new AuthTokenInterceptor();

        if (!okHttpClientBuilder.interceptors().contains(authTokenInterceptor)) {
            // Added before logging, so the logging interceptor sees the request with its token
            // header already set.
            okHttpClientBuilder.addInterceptor(authTokenInterceptor);

            okHttpClientBuilder.addInterceptor(new LoggingInterceptor());

            builder.client(okHttpClientBuilder.build());
            // Rebuilding after client() makes the returned service use this client with its
            // timeouts and interceptors.
            retrofit = builder.build();
        }

        return retrofit.create(RunscribeApiService.class);
    }

    /**
     * Chooses a token per request from the live Session and sets it as X-Auth-Token.
     */
    private static class AuthTokenInterceptor implements Interceptor {

        @Override
        public Response intercept(Interceptor.Chain chain) throws IOException {
            final Request originalRequest = chain.request();
            final Request.Builder builder = originalRequest.newBuilder();

            // Runner and firmware endpoints use the admin user's token, the rest the selected user's
            Session session = Session.get();
            String tokenToUse;
            // A plain substring test on the full URL: "v3/runners/12/stats" or "v3/firmware" get
            // the admin token, while "v2/scribes" gets the selected user's.
            if (originalRequest.url().toString().contains("/runners")
                    || originalRequest.url().toString().contains("/firmware"))
                tokenToUse = session.getAdminUser().getAuthToken();
            else {
                User user = session.getSelectedUser();
                // With no selected user the token is empty, so no header is added.
                tokenToUse = (user != null) ? user.getAuthToken() : "";
            }

            // TextUtils.isEmpty covers both null and empty, so the header is sent only with a real
            // value.
            if (!TextUtils.isEmpty(tokenToUse))
                builder.header("X-Auth-Token", tokenToUse);

            final Request newRequest = builder.build();

            RunscribeServiceGenerator.getLogger().debug(newRequest.url().encodedPath());

            return chain.proceed(newRequest);
        }
    }
}
