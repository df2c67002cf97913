package com.lanbeto.lifecycle;

/**
 * Reports the ad library's errors to the log, whether or not its debug log is on.
 */
public class ErrorReporter {
    private static final ErrorReporter instance = new ErrorReporter();

    public static ErrorReporter getInstance() {
        return instance;
    }

    public void reportMessage(String message) {
        android.util.Log.e("lanbeto", message);
    }

    public void reportException(Throwable throwable) {
        android.util.Log.e("lanbeto", String.valueOf(throwable));
    }
}
