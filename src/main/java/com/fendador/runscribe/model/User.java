package com.fendador.runscribe.model;

/**
 * A signed-in account as the Session holds it (the admin user or the selected one): its user id and
 * the auth token its requests carry.
 */
public class User {

    private final String userId;
    private final String authToken;

    public User(String userId, String authToken) {
        this.userId = userId;
        this.authToken = authToken;
    }

    public String getUserId() {
        return userId;
    }

    public String getAuthToken() {
        return authToken;
    }
}
