package com.lanmezo.universal.api;

import android.text.TextUtils;

import com.squareup.moshi.Json;

/**
 * JSON:API document shapes: a Wrapper is the top-level {"data": ..., "included": [...]} envelope, a
 * Linkage is a {"id", "type"} resource identifier, and Included is any resource of the included
 * array (decoded by type through the polymorphic adapter set up in Apis).
 */
public final class JsonApi {

    /**
     * Only data is set; included stays null.
     */
    public static <T> Wrapper<T> wrap(T data) {
        return new Wrapper<>(data);
    }

    public interface Included {

        /**
         * Stands for an included resource whose type has no class; it matches no linkage.
         */
        Included UNKNOWN = new Included() {
            @Override
            public String id() {
                return null;
            }

            @Override
            public String type() {
                return null;
            }
        };

        String id();

        String type();
    }

    public static class Wrapper<T> {

        @Json(name = "data") T data;
        /**
         * Null when the decoded document has no "included" array.
         */
        @Json(name = "included") Included[] included;

        Wrapper(T data) {
            this.data = data;
        }

        /**
         * Null-safe: a null wrapper gives null.
         */
        public static <T> T unwrap(Wrapper<T> wrapper) {
            return wrapper != null ? wrapper.data : null;
        }

        public T unwrap() {
            return data;
        }

        public Included[] included() {
            return included;
        }
    }

    public static class Linkage {

        @Json(name = "id") final String id;
        @Json(name = "type") final String type;

        Linkage(String id, String type) {
            this.id = id;
            this.type = type;
        }

        /**
         * Copies the id and type of the included resource.
         */
        public static Linkage of(Included included) {
            return new Linkage(included.id(), included.type());
        }

        public static Linkage of(String id, String type) {
            return new Linkage(id, type);
        }

        public String id() {
            return id;
        }

        /**
         * TextUtils.equals treats two nulls as equal, so a null type matches only a null type.
         */
        public boolean is(String type) {
            return TextUtils.equals(this.type, type);
        }

        /**
         * True when the included resource has this linkage's id and type.
         */
        public boolean matches(Included included) {
            // A null id never matches. So UNKNOWN, whose id and type are null, matches no linkage,
            // not even one with a null id and type.
            return included != null && id != null && TextUtils.equals(id, included.id()) && is(included.type());
        }
    }

    private JsonApi() {
        // prevent instantiation
    }
}
