/*
 * Writes log entries to Android logcat. The four-argument log folds an optional throwable's stack
 * trace into the message and passes the text to the three-argument log. That method cuts the text
 * into chunks of at most MAX_LOG_LENGTH characters and sends each chunk through logSub at the
 * matching level.
 */
package com.garnovan.core.log;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

public class LogcatLogger implements ILogger {
    /**
     * Chunk size in characters for a single logcat call; longer text is split.
     */
    private static final int MAX_LOG_LENGTH = 4000;
    @Override
    public void log(int priority, String tag, String message, Throwable t) {
        // An empty message counts as missing, so a throwable alone logs just its stack trace and
        // no message with no throwable logs nothing.
        if (message != null && message.length() == 0){
            message = null;
        }
        if (message == null){
            if(t == null){
                return;
            }
            message = getStackTraceString(t);
        }else{
            if(t != null){
                message += "\n" + getStackTraceString(t);
            }
        }
        log(priority, tag, message);
    }


    private String getStackTraceString(Throwable tr) {
        final StringWriter sw = new StringWriter(256);
        final PrintWriter pw = new PrintWriter (sw, false);
        tr.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }

    public void log(int priority, String tag, String msg) {
        // msg must be non-null. Example: 9000 characters gives countOfSub 2, so chunks 0–4000 and
        // 4000–8000 are logged, then the 1000-character rest; an exact 8000 ends with an empty
        // final chunk.
        int countOfSub = msg.length() / MAX_LOG_LENGTH;
        if (countOfSub > 0) {
            int index = 0;
            for (int i = 0; i < countOfSub; i++) {
                logSub(priority, tag, msg.substring(index, index + MAX_LOG_LENGTH));
                index += MAX_LOG_LENGTH;
            }
            logSub(priority, tag, msg.substring(index, msg.length()));
        } else {
            logSub(priority, tag, msg);
        }
    }



    private void logSub(int priority, String tag, String msg){
        // Any priority outside the standard android.util.Log levels is logged as verbose.
        switch (priority){
            case Log.INFO:
                Log.i(tag, msg);
                break;
            case Log.WARN:
                Log.w(tag, msg);
                break;
            case Log.VERBOSE:
                Log.v(tag, msg);
                break;
            case Log.ASSERT:
                Log.wtf(tag, msg);
                break;
            case Log.ERROR:
                Log.e(tag, msg);
                break;
            case Log.DEBUG:
                Log.d(tag, msg);
                break;
            default:
                Log.v(tag, msg);
                break;
        }
    }
}
