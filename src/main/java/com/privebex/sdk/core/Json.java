/*
 * Thin wrappers around org.json that turn failures into fallbacks instead of exceptions. parse,
 * copy and parseObj return an empty object for null or unreadable input, arrayPut stores null as
 * JSONObject.NULL, and Obj overrides every put variant to return itself even when org.json rejects
 * the key or value. This lets callers build event payloads as one chain of puts without try
 * blocks.
 */
package com.privebex.sdk.core;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/** Small safe JSON builder used throughout the public event surface. */
public final class Json {
    public static Obj object() {
        return new Obj();
    }

    public static JSONObject parse(String input) {
        try {
            // A null input is treated as empty text, and malformed input of any kind ends in the
            // catch with an empty object.
            return new JSONObject(input == null ? "" : input);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    public static JSONObject copy(JSONObject source) {
        try {
            // Copies by writing the source to text and parsing it back; a null source throws
            // inside the try and also yields an empty object.
            return new JSONObject(source.toString());
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    public static Obj parseObj(String input) {
        Obj out = object();
        try {
            // A parse failure happens before any key is copied, so out stays empty.
            JSONObject source = new JSONObject(input == null ? "" : input);
            Iterator<String> keys = source.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Copying the top-level keys into an Obj gives callers chainable puts that do not
                // throw.
                out.put(key, source.opt(key));
            }
        } catch (Exception ignored) {
        }
        return out;
    }

    public static void arrayPut(JSONArray array, Object value) {
        try {
            // Null becomes JSONObject.NULL so the element still takes up its position in the
            // array.
            array.put(value == null ? JSONObject.NULL : value);
        } catch (Exception ignored) {
        }
    }

    /**
     * The covariant return types keep chains like object().put(...).put(...) typed as Obj; the
     * cast holds because super.put returns this.
     */
    public static final class Obj extends JSONObject {
        @Override
        public Obj put(String name, double value) {
            try {
                return (Obj) super.put(name, value);
            } catch (Exception e) {
                return this;
            }
        }

        @Override
        public Obj put(String name, int value) {
            try {
                return (Obj) super.put(name, value);
            } catch (Exception e) {
                return this;
            }
        }

        @Override
        public Obj put(String name, long value) {
            try {
                return (Obj) super.put(name, value);
            } catch (Exception e) {
                return this;
            }
        }

        @Override
        public Obj put(String name, boolean value) {
            try {
                return (Obj) super.put(name, value);
            } catch (Exception e) {
                return this;
            }
        }

        @Override
        public Obj put(String name, Object value) {
            try {
                return (Obj) super.put(name, value);
            } catch (Exception e) {
                // On failure the key keeps whatever it held before and the chain goes on.
                return this;
            }
        }

        @Override
        public Obj putOpt(String name, Object value) {
            try {
                // org.json putOpt stores nothing when the name or the value is null.
                return (Obj) super.putOpt(name, value);
            } catch (Exception e) {
                return this;
            }
        }
    }
}
