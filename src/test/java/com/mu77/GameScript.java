/*
 * Plays the script side of the bridge for tests. The constructor clears the bridge listeners,
 * records every event Java sends as an event-argument pair, then builds and starts AppActivity.
 * send pushes one event into Java and drains the main looper. received and single parse the
 * recorded arguments as JSON.
 */
package com.mu77;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cocos.game.AppActivity;
import com.cocos.lib.JsbBridgeWrapper;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/** Plays the script side for tests: starts the game activity and records the events Java sends. */
public class GameScript {

    public final AppActivity activity;
    private final List<String[]> events = new ArrayList<>();

    public GameScript() {
        JsbBridgeWrapper bridge = JsbBridgeWrapper.getInstance();
        // Removes listeners left from an earlier GameScript before the new activity is built.
        bridge.removeAllListeners();
        bridge.setScriptReceiver((event, arg) -> events.add(new String[] {event, arg}));
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    public void send(String event, String arg) {
        JsbBridgeWrapper.getInstance().sendEventToJava(event, arg);
        // Runs what the stand-ins answer on the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The arguments of the events of that name that Java sent, oldest first. */
    public List<JSONObject> received(String event) throws Exception {
        List<JSONObject> args = new ArrayList<>();
        for (String[] e : events) {
            if (e[0].equals(event)) {
                // Each recorded argument of a matching event must be JSON object text, or the
                // JSONObject constructor throws.
                args.add(new JSONObject(e[1]));
            }
        }
        return args;
    }

    /** The argument of the only event that Java sent. */
    public JSONObject single(String event) throws Exception {
        // Fails unless exactly one event was sent in total, so an extra event of any other name
        // also fails the check.
        if (events.size() != 1 || !events.get(0)[0].equals(event)) {
            throw new AssertionError("expected one " + event + ", got " + events.size() + " events");
        }
        return new JSONObject(events.get(0)[1]);
    }
}
