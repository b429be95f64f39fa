package com.fendador.runscribe.dao;

import com.fendador.runscribe.RunscribeApp;
import com.fendador.runscribe.Session;

import io.realm.Realm;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class RealmDAO {

    // Single background thread on which each DAO runs its Realm work.
    protected Executor mExecutor = Executors.newSingleThreadExecutor();

    /**
     * Returns null when the session has no admin user. The lock covers only this DAO instance;
     * RealmSetup has its own lock for building the configuration.
     */
    protected synchronized Realm realm() {
        if (Session.get().getAdminUser() == null) {
            return null;
        }

        // Make sure the realm is configured for the admin user.
        RealmSetup.setupRealm(RunscribeApp.getAppContext(), Session.get().getAdminUser());

        // Then get the instance of the DB.
        return RealmSetup.getDefaultInstance();
    }
}
