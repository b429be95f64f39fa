/*
 * Adds a numeric scribe id to ApiResult's success flag and message.
 */
package com.fendador.runscribe.rest.model;

public class ScribeConfigResponse extends ApiResult {
    public int id;    // Scribe ID
}
