package com.fendador.runscribe.rest;

import android.content.Context;
import android.text.TextUtils;

import b8.b0_2;

import com.fendador.runscribe.RunscribeApp;
import com.fendador.runscribe.Session;
import com.fendador.runscribe.model.User;
import com.fendador.runscribe.service.LoggingInterceptor;
import com.fendador.scribesdk.Constants;

import d7.d0_2;
import d7.f0_2;
import d7.y_2;

import d8.k_2;

import f4.e_2;
import f4.f_2;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RunscribeServiceGenerator {

    private static final Logger LOG = LoggerFactory.getLogger(RunscribeServiceGenerator.class);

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
        // A stored preference overrides the default host for every endpoint; the host is read only
        // when the service is created.
        final String host = RunscribeApp.getGlobalPreferences(context)
                .getString("scribe.prefs.api.url", "https://api.pod-service.example");
        LOG.info(Constants.LoggingMarker.API, "Host: {}", host);

        final e_2 jsonMapper = new f_2()
                .d()
                .b();

        final b0_2.b_2 builder = new b0_2.b_2()
                .d(host)
                .a(n4.f_2.d())
                .b(k_2.f())
                .b(c8.a_2.f(jsonMapper));

        b0_2 retrofit = builder.e();

        final d7.b0_2.a_2 okHttpClientBuilder = new d7.b0_2.a_2();
        // All four timeouts are 20000 ms, i.e. 20 seconds each.
        okHttpClientBuilder.c(20000L, TimeUnit.MILLISECONDS);
        okHttpClientBuilder.d(20000L, TimeUnit.MILLISECONDS);
        okHttpClientBuilder.J(20000L, TimeUnit.MILLISECONDS);
        okHttpClientBuilder.K(20000L, TimeUnit.MILLISECONDS);

        final AuthTokenInterceptor authTokenInterceptor = new AuthTokenInterceptor();

        if (!okHttpClientBuilder.I().contains(authTokenInterceptor)) {
            okHttpClientBuilder.a(authTokenInterceptor);

            okHttpClientBuilder.a(new LoggingInterceptor());

            // The earlier build has no custom client. Rebuilding here is what puts the timeouts
            // and interceptors into effect.
            builder.g(okHttpClientBuilder.b());
            retrofit = builder.e();
        }

        return retrofit.b(RunscribeApiService.class);
    }

    /**
     * Adds X-Auth-Token to every outgoing request, choosing the admin or the selected user's token
     * by URL.
     */
    private static class AuthTokenInterceptor implements y_2 {

        @Override
        public f0_2 intercept(y_2.a_2 chain) throws IOException {
            final d0_2 originalRequest = chain.d();
            final d0_2.a_2 builder = originalRequest.h();

            // Runner and firmware endpoints use the admin user's token, the rest the selected user's
            Session session = Session.get();
            String tokenToUse;
            // Matches anywhere in the full URL string, e.g. "v3/runners/5/stats" takes the admin
            // branch. That branch requires getAdminUser to be non-null.
            if (originalRequest.j().toString().contains("/runners")
                    || originalRequest.j().toString().contains("/firmware"))
                tokenToUse = session.getAdminUser().getAuthToken();
            else {
                User user = session.getSelectedUser();
                // With no selected user the token is empty, so the header is omitted below.
                tokenToUse = (user != null) ? user.getAuthToken() : "";
            }

            // A null or empty token sends the request without any X-Auth-Token header.
            if (!TextUtils.isEmpty(tokenToUse))
                builder.b("X-Auth-Token", tokenToUse);

            final d0_2 newRequest = builder.a();

            RunscribeServiceGenerator.getLogger().debug(newRequest.j().d());

            return chain.a(newRequest);
        }
    }
}
