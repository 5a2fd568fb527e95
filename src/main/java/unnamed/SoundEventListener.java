package unnamed;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

final class SoundEventListener implements PlayerListener {
   public final void playerUpdate(Player player, String event, Object eventData) {
      // Compares by reference against the PlayerListener event constants, which are interned
      // literals.
      if(event == "endOfMedia") {
         SoundPlayer.endOfMediaSeen = true;
      } else if(event == "started") {
         SoundPlayer.startedSeen = true;
      }

      // Each started/endOfMedia pair counts as one completed pass through the sound.
      if(SoundPlayer.endOfMediaSeen && SoundPlayer.startedSeen) {
         ++SoundPlayer.completedLoops;
         SoundPlayer.endOfMediaSeen = false;
         SoundPlayer.startedSeen = false;
      }

      // Any other event resets the count, so only unbroken runs are counted.
      if(event != "endOfMedia" && event != "started") {
         SoundPlayer.completedLoops = 0;
         SoundPlayer.endOfMediaSeen = false;
         SoundPlayer.startedSeen = false;
      }

      // Twenty unbroken passes set loopDetected, which nothing here clears.
      if(SoundPlayer.completedLoops >= 20) {
         SoundPlayer.loopDetected = true;
      }

   }
}
