/*
 * Contract for anything that supplies the current authentication token.
 */
package com.fendador.runscribe.rest;

public interface AuthTokenManager {

    String getToken();
}
