/*
 * Treats both null and zero-length text as empty.
 */
package com.garnovan.core.utils.rapid;

public class Util {
    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }
}
