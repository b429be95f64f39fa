/*
 * Adds an id and token to ApiResult's success flag and message; toString prints only the two new
 * fields.
 */
package com.fendador.runscribe.rest.model;

public class AuthResult extends ApiResult {
    public String id;
    public String token;

    @Override
    public String toString() {
        return "AuthResult{" +
                "id='" + id + '\'' +
                ", token='" + token + '\'' +
                '}';
    }
}
