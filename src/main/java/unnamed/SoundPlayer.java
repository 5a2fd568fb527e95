package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays one sound at a time from SoundTable indices, read from the resource loader and typed by
 * their first byte.
 */
public final class SoundPlayer {
   private static int volumeScale = 100;
   private int volume;
   private boolean useWavType;
   private int currentIndex;
   private int loopCount;
   private int stopRequested;
   private boolean enabled;
   private Player player;
   private ImageLoader resources;
   /**
    * These statics are shared by every instance and are updated by SoundEventListener.
    */
   public static boolean endOfMediaSeen = false;
   public static boolean startedSeen = false;
   public static int completedLoops = 0;
   public static boolean loopDetected = false;
   public static int playCount = 0;
   private static PlayerListener listener = new SoundEventListener();

   public SoundPlayer() {
      this.volume = volumeScale;
      this.useWavType = false;
      this.currentIndex = -1;
      this.loopCount = 1;
      this.stopRequested = 0;
      this.enabled = true;
      this.resources = null;
      // This overrides the false set above, so RIFF data is always played as audio/x-wav.
      this.useWavType = true;
   }

   public final void requestStop() {
      this.stopRequested = 1;
   }

   public final void setLoops(int loopCount) {
      this.loopCount = loopCount;
   }

   public final void play(int index) {
      if(this.currentIndex != index) {
         // Requires setResources to have been called; createPlayer returns null for an unknown
         // header, which leaves player null.
         this.player = this.createPlayer(this.resources.readResource(SoundTable.soundIds[index]));

         try {
            Thread.sleep(20L);
         } catch (Exception e) {
         }

         // This throws if createPlayer returned null; start's try does not cover the call to play.
         this.player.addPlayerListener(listener);
      }
   }

   public final void stop() {
      this.closePlayer();
   }

   public final void start(int index) {
      if(this.enabled) {
         boolean playing = this.isPlaying();
         // A sound that is playing is only kept when requestStop has been called; otherwise the
         // old player is closed and the sound restarts.
         if(!playing || this.stopRequested != 1) {
            this.closePlayer();
            this.play(index);
            playCount = 0;
            if(this.player != null) {
               try {
                  this.player.setLoopCount(this.loopCount);
                  this.player.setMediaTime(0L);
               } catch (Exception e) {
               }

               try {
                  this.player.start();
                  Thread.sleep(10L);
                  // Rescales volume to a percentage of volumeScale and back; with volumeScale at
                  // 100 both steps keep the value unchanged.
                  int percent = this.volume * 100 / volumeScale;
                  this.volume = volumeScale * percent / 100;
                  VolumeControl control;
                  // currentIndex is still the value from before this start call, and closePlayer
                  // reset it to -1, so the level is only set when closePlayer found no player.
                  if(this.currentIndex != -1 && this.player != null
                        && (control = (VolumeControl)this.player.getControl("VolumeControl")) != null) {
                     control.setLevel(this.volume);
                  }
                  // currentIndex is only set after start succeeds, so a failed start leaves it at
                  // -1 and isPlaying reports false.
                  this.currentIndex = index;
               } catch (Exception e) {
                  return;
               }
            }
         }
      }
   }

   public final void release() {
      this.closePlayer();
   }

   public final void closePlayer() {
      if(this.player != null) {
         this.player.deallocate();
         this.player.close();
         this.player = null;
         // Resetting the index makes the next play call build a new player even when the index is
         // the same.
         this.currentIndex = -1;
      }
   }

   public final void setEnabled(boolean enabled) {
      this.enabled = enabled;
      if(!enabled) {
         this.closePlayer();
      }

   }

   public final boolean isEnabled() {
      return this.enabled;
   }

   public final void setResources(ImageLoader resources) {
      this.resources = resources;
   }

   /**
    * Returns null for empty data or an unrecognised first byte.
    */
   private Player createPlayer(byte[] data) {
      // the first byte of the file tells the format: '#' AMR, 'M' MIDI, 'R' RIFF wave
      byte header = data[0];
      String mimeType = null;
      switch(header) {
         case 35:
            mimeType = "audio/amr";
            break;
         case 77:
            mimeType = "audio/midi";
            break;
         case 82:
            if(this.useWavType) {
               mimeType = "audio/x-wav";
            } else {
               mimeType = "audio/wav";
            }
            break;
         default:
            break;
      }

      if(mimeType == null) {
         return null;
      } else {
         Player created = null;

         try {
            ByteArrayInputStream stream = new ByteArrayInputStream(data);
            created = Manager.createPlayer(stream, mimeType);
            stream.close();
         } catch (Exception e) {
         }

         return created;
      }
   }

   public final boolean isPlaying() {
      if(this.currentIndex == -1) {
         return false;
      } else if(this.player.getState() == 400) {
         return true;
      } else {
         return false;
      }
   }
}
