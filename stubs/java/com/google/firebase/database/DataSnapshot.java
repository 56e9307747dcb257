package com.google.firebase.database;

import org.json.JSONObject;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Stand-in for Firebase Realtime Database's DataSnapshot (not served here): the JSON value found
 * at a path, or null.
 */
public class DataSnapshot {

    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    /**
     * A JSON object becomes a new instance of the class (made with its no-argument constructor)
     * whose fields, public or private, take the values of the keys of the same name. Any other
     * value is returned as it is.
     */
    public <T> T getValue(Class<T> valueType) {
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        if (!(value instanceof JSONObject)) {
            return valueType.cast(value);
        }
        JSONObject json = (JSONObject) value;
        try {
            Constructor<T> constructor = valueType.getDeclaredConstructor();
            constructor.setAccessible(true);
            T result = constructor.newInstance();
            for (Field field : valueType.getDeclaredFields()) {
                Object fieldValue = json.opt(field.getName());
                if (Modifier.isStatic(field.getModifiers()) || fieldValue == null
                        || fieldValue == JSONObject.NULL) {
                    continue;
                }
                field.setAccessible(true);
                // The raw JSON value is stored with no type conversion, so a JSON number for a
                // String field throws an uncaught IllegalArgumentException here, whereas Firebase
                // converts values and reports a mismatch as a DatabaseException.
                field.set(result, fieldValue);
            }
            return result;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Can't convert to " + valueType.getName(), e);
        }
    }
}
