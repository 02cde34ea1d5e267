/*
 * Passes a string to one listener held in a static field. Setting a listener replaces the previous
 * one, and notifying with none set does nothing.
 */
package com.calnelin.miyuan.event;

public class StringNotifier {
    private static StringNotifier instance;
    private static StringListener listener;

    public static StringNotifier getInstance() {
        if (instance == null) {
            instance = new StringNotifier();
        }

        return instance;
    }

    public void setListener(StringListener l) {
        listener = l;
    }

    public void notifyString(String s) {
        if (listener != null) {
            listener.onString(s);
        }
    }

    public interface StringListener {
        void onString(String value);
    }
}
