/*
 * Defines the single entry point that log output passes through.
 */
package com.garnovan.core.log;

public interface ILogger {
    void log(int priority, String tag, String message, Throwable t);
}
