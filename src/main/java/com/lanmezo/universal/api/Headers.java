/*
 * Constants and small value wrappers for HTTP headers. ContentType and Accept hold full "Name:
 * value" lines in the form Retrofit's @Headers annotation takes. Authorization holds bare header
 * names and three wrappers whose toString gives an authorization header value.
 */
package com.lanmezo.universal.api;

public final class Headers {

    public static final class ContentType {
        public static final String JSON_API = "Content-Type: application/vnd.api+json; charset=UTF-8";
    }

    public static final class Accept {
        public static final String JSON_API = "Accept: application/vnd.api+json";
    }

    public static final class Authorization {

        /**
         * These hold only header names; unlike ContentType and Accept, they carry no value.
         */
        public static final String RAW = "X-Authorization";
        public static final String TOKEN = "X-Authorization-Token";
        public static final String HASH = "X-Authorization-Hash";

        public static final class TokenReference {

            public static TokenReference with(final String value) {
                return new TokenReference(value);
            }

            private final String reference;

            TokenReference(final String value) {
                this.reference = value;
            }

            @Override
            public String toString() {
                // Example: with("abc") renders Token reference="abc", and a null value renders as
                // the text null.
                return String.format("Token reference=\"%s\"", reference);
            }
        }

        public static final class Bearer {

            public static Bearer with(final String value) {
                return new Bearer(value);
            }

            private final String token;

            Bearer(final String value) {
                this.token = value;
            }

            @Override
            public String toString() {
                // Example: with("abc") renders Bearer abc.
                return String.format("Bearer %s", token);
            }
        }

        public static final class ApiKey {

            public static ApiKey with(final String value) {
                return new ApiKey(value);
            }

            private final String key;

            ApiKey(final String value) {
                this.key = value;
            }

            @Override
            public String toString() {
                // The scheme word is written "Apikey" exactly as here, so with("k1") renders
                // Apikey k1.
                return String.format("Apikey %s", key);
            }
        }

    }

}
