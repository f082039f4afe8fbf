/*
 * Keeps one static map from message type strings to listener lists, and hands each fired message
 * to every listener on that type's list at that moment.
 */
package com.evrovan.zhongyibang.Observer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * In-process message centre: listeners registered for a type get every message fired for it.
 */
public class MsgCenter {

    private static final HashMap<String, List<MsgListener>> LISTENERS = new HashMap<String, List<MsgListener>>();

    /**
     * A listener added twice is stored twice and gets each message twice; removeListener takes out
     * one copy.
     */
    public static void addListener(MsgListener listener, String type) {
        List<MsgListener> listeners = LISTENERS.get(type);
        if (listeners == null) {
            listeners = new ArrayList<MsgListener>();
            LISTENERS.put(type, listeners);
        }
        listeners.add(listener);
    }

    public static void removeListener(MsgListener listener, String type) {
        List<MsgListener> listeners = LISTENERS.get(type);
        if (listeners != null) {
            listeners.remove(listener);
        }
    }

    /**
     * Fires the message with no sender.
     */
    public static void fireNull(String type, Object... args) {
        List<MsgListener> listeners = LISTENERS.get(type);
        if (listeners != null) {
            // Loops over a copy, so a listener that adds or removes listeners for this type while
            // handling a message does not break the loop; such changes apply from the next fire.
            for (MsgListener listener : new ArrayList<MsgListener>(listeners)) {
                listener.onMsg(null, type, args);
            }
        }
    }
}
