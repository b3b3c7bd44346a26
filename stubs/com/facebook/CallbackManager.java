/*
 * Stand-in for the Facebook SDK's CallbackManager (Facebook's app and servers are not here): routes
 * an activity result to the handler registered for its request code and leaves others alone.
 */
package com.facebook;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

/**
 * A class here; in the SDK CallbackManager is an interface whose Factory.create returns an
 * implementation.
 */
public class CallbackManager {

    /** Turns the result of one request code into callbacks. */
    public interface ResultHandler {
        void onResult(int resultCode, Intent data);
    }

    private final Map<Integer, ResultHandler> handlers = new HashMap<>();

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    public void register(int requestCode, ResultHandler handler) {
        handlers.put(requestCode, handler);
    }

    /** Returns false for a request code that no handler is registered for. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        ResultHandler handler = handlers.get(requestCode);
        if (handler == null) {
            return false;
        }
        handler.onResult(resultCode, data);
        return true;
    }
}
