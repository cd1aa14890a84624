/*
 * Copies an object's @SaveState instance fields into a Bundle and back by reflection, walking from
 * its runtime class up through each superclass until Object. Both directions build the same key
 * from the declaring class and the field name, so a field keeps its key whatever subclass holds
 * it, and two classes may each declare a field of the same name without clashing. restoreState
 * reads only what saveState wrote under those keys.
 */
package com.bravetro.android.utils;

import android.os.Bundle;
import android.os.Parcelable;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Saves and restores the @SaveState fields of an object (its superclasses' included) in a Bundle,
 * each under its declaring class's name and its own.
 */
public class StateSaver {
    /**
     * A null field has its key removed, so a value from an earlier save is not restored later. A
     * value that is neither Parcelable nor Serializable throws, and the fields visited before it
     * stay written in the bundle.
     */
    public static void saveState(Object target, Bundle bundle) throws IllegalAccessException {
        for (Class<?> c = target.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (!isSaved(field)) {
                    continue;
                }
                field.setAccessible(true);
                Object value = field.get(target);
                // e.g. a field count declared in class a.B gets the key "a.B.count".
                String key = key(field);
                if (value == null) {
                    bundle.remove(key);
                } else if (value instanceof Parcelable) {
                    // Parcelable is tested first, so a value that is both goes in as a Parcelable.
                    bundle.putParcelable(key, (Parcelable) value);
                } else if (value instanceof Serializable) {
                    // Primitives arrive boxed, and their wrappers are Serializable.
                    bundle.putSerializable(key, (Serializable) value);
                } else {
                    throw new IllegalArgumentException("Cannot save field " + key);
                }
            }
        }
    }

    /**
     * Fields without a saved value keep the value they have.
     */
    @SuppressWarnings("deprecation")
    public static void restoreState(Object target, Bundle bundle) throws IllegalAccessException {
        for (Class<?> c = target.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                // A field whose key is absent is skipped, not set to null.
                if (!isSaved(field) || !bundle.containsKey(key(field))) {
                    continue;
                }
                field.setAccessible(true);
                // A boxed value is unboxed into a primitive field; a value of another type makes
                // Field.set throw IllegalArgumentException.
                field.set(target, bundle.get(key(field)));
            }
        }
    }

    private static boolean isSaved(Field field) {
        // Static fields are excluded because they belong to the class, not to the instance being
        // saved.
        return field.isAnnotationPresent(SaveState.class) && !Modifier.isStatic(field.getModifiers());
    }

    private static String key(Field field) {
        return field.getDeclaringClass().getName() + "." + field.getName();
    }
}
