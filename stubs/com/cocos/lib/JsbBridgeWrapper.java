/*
 * Stand-in for the game engine's script bridge (the engine is not here). Java code adds listeners
 * for script events and dispatches events to the script; whoever plays the script (a test, the
 * start) sends events into Java with sendEventToJava and receives Java's events through
 * setScriptReceiver.
 */
package com.cocos.lib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JsbBridgeWrapper {

    public interface OnScriptEventListener {
        void onScriptEvent(String arg);
    }

    /** The script side: receives every event that Java dispatches to the script. */
    public interface ScriptReceiver {
        void onEvent(String event, String arg);
    }

    private static final JsbBridgeWrapper instance = new JsbBridgeWrapper();

    private final Map<String, List<OnScriptEventListener>> listeners = new HashMap<>();
    private ScriptReceiver scriptReceiver;

    public static JsbBridgeWrapper getInstance() {
        return instance;
    }

    public void addScriptEventListener(String eventName, OnScriptEventListener listener) {
        listeners.computeIfAbsent(eventName, k -> new ArrayList<>()).add(listener);
    }

    /**
     * With no receiver set the event is dropped; in the engine it goes to the script through the
     * native bridge.
     */
    public void dispatchEventToScript(String eventName, String arg) {
        if (scriptReceiver != null) {
            scriptReceiver.onEvent(eventName, arg);
        }
    }

    /** The script sends an event with its argument to every Java listener of that event. */
    public void sendEventToJava(String eventName, String arg) {
        List<OnScriptEventListener> list = listeners.get(eventName);
        if (list == null) {
            return;
        }
        for (OnScriptEventListener listener : new ArrayList<>(list)) {
            listener.onScriptEvent(arg);
        }
    }

    public void setScriptReceiver(ScriptReceiver receiver) {
        scriptReceiver = receiver;
    }

    /** Drops every Java listener, as a reloaded script engine starts without them. */
    public void removeAllListeners() {
        listeners.clear();
    }
}
