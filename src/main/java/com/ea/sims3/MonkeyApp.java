package com.ea.sims3;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import game.AppEngine;

/**
 * MIDlet entry point that hands the lifecycle callbacks to one AppEngine, created once in the
 * constructor and reused across every start and pause.
 */
public final class MonkeyApp extends MIDlet {

    /** Indicates whether any resources have been loaded */
    private boolean initialized = false;

    /** The canvas used to draw the game */
    private AppEngine canvas;

    /** The display for this MIDlet */
    private Display display;

    public MonkeyApp() {
        // Initialize members
        initialized = false;

        // Set up the display
        display = Display.getDisplay(this);

        // The engine is built with this MIDlet and kept as the canvas.
        AppEngine.createAppEngine(this);
        canvas = AppEngine.getCanvas();
    }

    /**
     * Starts the MIDlet application.
     */
    @Override
    public final void startApp() {
        // Set the canvas current
        canvas.setFullScreenMode(true);
        if (display.getCurrent() != canvas)
            display.setCurrent(canvas);
        // Full screen is requested again after the canvas becomes current, so the mode holds once
        // the canvas is actually shown.
        canvas.setFullScreenMode(true);

        // Start the canvas and its frame timer only on the first start
        if (!initialized) {
            // startApp runs again after each resume; the AppEngine constructor has already
            // loaded the resources.
            initialized = true;
            canvas.start();
            canvas.startThread();
        }

        // Resume the game if it was paused
        if (canvas.isPaused()) {
            canvas.showNotify();
        }
    }

    /**
     * Pauses the MIDlet application
     */
    @Override
    public final void pauseApp() {
        // Tell the canvas that we're paused
        if (canvas != null) {
            canvas.pauseGame();
        }
    }

    /**
     * Destroys the MIDlet application.
     */
    @Override
    public final void destroyApp(boolean unconditional) {
        // End the game engine
        if (canvas != null)
            canvas.end();

        this.notifyDestroyed();
    }    
}
