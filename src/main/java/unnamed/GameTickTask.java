/*
 * Drives one game step per timer run. It destroys the app once the owner canvas is no longer alive
 * and releases the sound player while the canvas is hidden. Unless paused or loading, it then
 * updates the frame, ticks with the elapsed milliseconds and requests a repaint.
 */
package unnamed;

import java.util.TimerTask;

final class GameTickTask extends TimerTask {
   private long lastTime = 0L;
   private final GameCanvas owner;

   GameTickTask(GameCanvas owner) {
      this.owner = owner;
      this.lastTime = System.currentTimeMillis();
   }

   public final void run() {
      if (!GameCanvas.isAlive(this.owner)) {
         GameCanvas.getApp(this.owner).destroyApp(true);
         return;
      }

      if (!this.owner.isShown() && GameCanvas.getSoundPlayer(this.owner) != null) {
         GameCanvas.getSoundPlayer(this.owner).release();
      }

      if (!GameCanvas.isPaused(this.owner) && !GameCanvas.isLoading(this.owner)) {
         GameCanvas.updateFrame(this.owner);
         long now = System.currentTimeMillis();
         this.owner.tick((int)(now - this.lastTime));
         // lastTime moves only when a tick runs, so the first tick after a pause or load receives
         // the whole gap: a three-second pause passes about 3000 ms.
         this.lastTime = now;
         this.owner.repaint();
      }
   }
}
