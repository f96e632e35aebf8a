/*
 * Static logging entry points by level (log, d, e, i, v, w), plus heap and memory reporters,
 * overloaded to take a class, a plain message, a format with arguments, or an exception.
 */
package com.rallavio.lib.util;

import android.content.Context;

/**
 * Logging facade; all calls are no-ops in this build.
 */
public class PGUtilLog {

    static String tag = "TSTUDY";
    static String debugTag = "TSTUDY_DEBUG";

    /**
     * Compile-time constant false, kept alongside the two tag strings.
     */
    static final boolean debugEnabled = false;

    public static void log(Class<?> aclass, String message) {
    }

    public static void log(Class<?> aClass, String format, Object... args) {
    }

    public static void log(String o) {
    }

    public static void log(String f, Object... args) {
    }

    public static void d(String f, Object... args) {
    }

    /**
     * Callers still pay for building message strings and the varargs array, since Java evaluates
     * arguments before calling even an empty method.
     */
    public static void d_v2(Object from, String msg, Object... args) {
    }

    public static void e(Class<?> aclass, String message) {
    }

    public static void e(Class<?> aClass, String format, Object... args) {
    }

    public static void e(Exception e) {
    }

    public static void e(String format, Exception e) {
    }

    public static void e(String f, Object... args) {
    }

    public static void i(Class<?> aclass, String message) {
    }

    public static void i(Class<?> aClass, String format, Object... args) {
    }

    public static void i(String f) {
    }

    public static void i(String f, Object... args) {
    }

    public static void logHeap(Class c) {
    }

    public static void showMemory(Context ctx) {
    }

    public static void v(String f) {
    }

    public static void w(Class<?> aclass, String message) {
    }

    public static void w(Class<?> aClass, String format, Object... args) {
    }

    /**
     * Takes the calling class, a trace flag and a format with arguments, like the other overloads;
     * the arguments are still evaluated at the call site.
     */
    public static void w2(Class<?> from, boolean trace, String msg, Object... args) {
    }

}
