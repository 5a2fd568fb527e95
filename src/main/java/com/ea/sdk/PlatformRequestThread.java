package com.ea.sdk;

import javax.microedition.midlet.MIDlet;

/**
 * Hands a URL to the platform and then always ends the MIDlet, including when the request throws.
 * The MIDlet is the one handed to SDKUtils.setMidlet.
 */
final class PlatformRequestThread extends Thread {
   private final String url;

   PlatformRequestThread(String url) {
      this.url = url;
   }

   public final void run() {
      MIDlet app;
      try {
         app = SDKUtils.getMidlet();
         app.platformRequest(this.url);
         // Short pause so the platform can take the request before the MIDlet is destroyed.
         Thread.sleep(100L);
         app = SDKUtils.getMidlet();
         app.notifyDestroyed();
      } catch (Throwable e) {
         try {
            Thread.sleep(100L);
            app = SDKUtils.getMidlet();
            app.notifyDestroyed();
         } catch (Throwable ignored) {
         }
      }
   }
}
