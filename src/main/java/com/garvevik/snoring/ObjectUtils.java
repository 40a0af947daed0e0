package com.garvevik.snoring;

import java.util.Objects;

final class ObjectUtils {
    private ObjectUtils() {
    }

    /**
     * Null-safe equality: two nulls are equal, a null and a non-null are not.
     */
    static boolean equal(Object a, Object b) {
        return Objects.equals(a, b);
    }
}
