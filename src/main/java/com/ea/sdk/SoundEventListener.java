/*
 * Counts finished playback loops from player events, using static flags shared in SDKSoundManager.
 * A "started" plus an "endOfMedia", in either order, adds one to completedLoops and clears both
 * flags. Any other event resets the count and flags, and 20 or more completed loops sets
 * loopDetected.
 */
package com.ea.sdk;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

final class SoundEventListener implements PlayerListener {
   public final void playerUpdate(Player player, String event, Object eventData) {
      if(event == "endOfMedia") {
         SDKSoundManager.endOfMediaSeen = true;
      } else if(event == "started") {
         SDKSoundManager.startedSeen = true;
      }

      if(SDKSoundManager.endOfMediaSeen && SDKSoundManager.startedSeen) {
         ++SDKSoundManager.completedLoops;
         SDKSoundManager.endOfMediaSeen = false;
         SDKSoundManager.startedSeen = false;
      }

      if(event != "endOfMedia" && event != "started") {
         SDKSoundManager.completedLoops = 0;
         SDKSoundManager.endOfMediaSeen = false;
         SDKSoundManager.startedSeen = false;
      }

      if(SDKSoundManager.completedLoops >= 20) {
         SDKSoundManager.loopDetected = true;
      }

   }
}
