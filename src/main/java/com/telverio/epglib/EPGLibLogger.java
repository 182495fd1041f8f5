/*
 * Passes each library log message to the static delegate, or drops it when none is set.
 */
package com.telverio.epglib;

public class EPGLibLogger {
    public static IDelegate delegate = null;
    public interface IDelegate {
        void OnEPGLibLog(String tag, String message);
    }

    public static void log(String tag, String message) {
        if (delegate != null) {
            delegate.OnEPGLibLog(tag, message);
        }
    }
}
