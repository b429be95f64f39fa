/*
 * Result of account creation. On top of ApiResult's flag and message it holds id, email, token and
 * an optional nested errors object carrying an email string array.
 */
package com.fendador.runscribe.rest.model;

import java.util.Arrays;

public class CreateAccountResponse extends ApiResult {
    public String id;
    public String email;
    public String token;

    public CreateAccountErrors errors;

    /**
     * True whenever an errors object is present, even when its email array is null or empty;
     * isEmailError does the field-level check.
     */
    public boolean hasErrors() {
        return errors != null;
    }

    public static class CreateAccountErrors {
        public String[] email;

        /**
         * False both for a null array and for a zero-length one.
         */
        public boolean isEmailError() {
            return email != null && email.length > 0;
        }

        @Override
        public String toString() {
            return "CreateAccountErrors{" +
                    "email=" + Arrays.toString(email) +
                    '}';
        }
    }

    @Override
    public String toString() {
        return "CreateAccountResponse{" +
                "id='" + id + '\'' +
                ", email='" + email + '\'' +
                ", token='" + token + '\'' +
                ", errors=" + errors +
                '}';
    }
}
