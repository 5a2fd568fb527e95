package com.ea.sims3;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import game.AppEngine;

/**
 * MIDlet entry point that hands the lifecycle callbacks to one GameCanvas, created once in the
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

        // The midlet must be registered before create(), since the canvas is built after it and
        // may reach back to this MIDlet.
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

        // Load resources and start the canvas only on the first start
        if (!initialized) {
            // startApp runs again after each resume, so loading and start() happen only on the
            // first call.
            // the AppEngine constructor has already loaded the resources
            initialized = true;
            canvas.start();
            canvas.startThread();
        }

        // Tell the game canvas to restore if needed
        if (canvas.isPaused()) {
            // After a pause this call restores state each time startApp sees pendingRestore set.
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
        // Shutdown the game canvas
        if (canvas != null)
            canvas.end();

        this.notifyDestroyed();
    }    
}
