/*
 * Accepts log calls and discards them, including any throwable passed in; callers still build
 * their message strings before each call.
 */
package com.mirovio.holo.holo;

/**
 * 日志输出已关闭，所有方法均为空实现
 */
public class Logger {

    public static void verbose(String tag, String message) {
    }

    public static void debug(String tag, String message) {
    }

    public static void warning(String tag, String message) {
    }


    public static void info(String tag, String message) {
    }

    public static void error(String tag, String message) {
    }

    public static void error(String tag, String message, Throwable exception) {
    }
}
