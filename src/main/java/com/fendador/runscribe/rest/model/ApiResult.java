package com.fendador.runscribe.rest.model;

/**
 * This class corresponds to the data returned from some REST calls.
 */
public class ApiResult {
    /**
     * Shared by subclasses; a missing success key reads as false, the primitive default.
     */
    public String message;
    public boolean success;

    @Override
    public String toString() {
        return "ApiResult{" +
                "success=" + success +
                ", message='" + message + '\'' +
                '}';
    }
}
