/*
 * Holds an account's email, numeric id, permission list, token and type. Only getters are declared
 * and nothing in the class assigns the fields, and toString prints every field, the token
 * included.
 */
package com.fendador.runscribe.rest.model;

import java.util.List;

/**
 * Account data returned by the server.
 */
public class Account {

    private String email;
    private long id;
    private List<String> permissions;
    private String token;
    private String type;

    public String getEmail() {
        return email;
    }

    public long getId() {
        return id;
    }

    /**
     * Returns the stored list reference itself, so a caller that changes it changes this account's
     * list.
     */
    public List<String> getPermissions() {
        return permissions;
    }

    public String getToken() {
        return token;
    }

    public String getType() {
        return type;
    }

    @Override
    public String toString() {
        return "Account{" +
                "email='" + email + '\'' +
                ", id=" + id +
                ", permissions=" + permissions +
                ", token='" + token + '\'' +
                ", type='" + type + '\'' +
                '}';
    }
}
