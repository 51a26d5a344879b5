/*
 * Static logging entry point taking a tag and message objects, called by the supporter.
 */
package com.soltetor.litez.runtime;

public class LogUtil {

    private static final boolean ON_DEV = false;

    public static void log(String tag, Object... msg) {
    }

}
