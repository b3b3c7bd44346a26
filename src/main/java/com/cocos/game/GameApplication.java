/*
 * Application subclass whose attachBaseContext only defers to the superclass and adds no setup of
 * its own.
 */
package com.cocos.game;

import android.app.Application;
import android.content.Context;

public class GameApplication extends Application {
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }
}
