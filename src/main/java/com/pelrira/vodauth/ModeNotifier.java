/*
 * Keeps listeners in a list guarded by its own lock, so adds and removes from several threads
 * happen one at a time. A listener added twice is held twice, and each remove drops one copy.
 */
package com.pelrira.vodauth;

import java.util.ArrayList;

/**
 * Holds the listeners told of a playback mode change.
 */
public class ModeNotifier {

    public interface ModeListener {
        void onModeChanged();
    }

    final ArrayList<ModeListener> listeners = new ArrayList<>();

    public void addListener(ModeListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public void removeListener(ModeListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }
}
