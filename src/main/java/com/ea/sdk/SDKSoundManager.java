package com.ea.sdk;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

/**
 * Plays one sound at a time. Sounds are indices 0..15, read through the ResourceLoader, kept in a
 * cache and typed by their first byte. Nothing here throws into the game: a type the platform
 * cannot play, missing data or a failing player only means silence.
 */
public final class SDKSoundManager {
   /** Sound indices 0..NUM_SOUNDS-1 can be loaded. */
   private static final int NUM_SOUNDS = 16;
   private static SDKSoundManager manager;
   private static int volumeScale = 100;
   private int volume;
   private boolean useWavType;
   private int currentIndex;
   private int loopCount;
   private int stopRequested;
   private boolean enabled;
   private Player player;
   private ResourceLoader resources;
   /** Stored only: one player at a time serves every playback type. */
   private int playbackType;
   /** The sound data by index, as loadSound read it (null = not loaded). */
   private final byte[][] sounds = new byte[NUM_SOUNDS][];
   /**
    * These statics are shared by every instance and are updated by SoundEventListener.
    */
   public static boolean endOfMediaSeen = false;
   public static boolean startedSeen = false;
   public static int completedLoops = 0;
   public static boolean loopDetected = false;
   public static int playCount = 0;
   private static PlayerListener listener = new SoundEventListener();

   /**
    * The one sound manager of the MIDlet.
    */
   public static synchronized SDKSoundManager getManager() {
      if(manager == null) {
         manager = new SDKSoundManager();
      }
      return manager;
   }

   public SDKSoundManager() {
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

   public final synchronized void requestStop() {
      this.stopRequested = 1;
   }

   public final synchronized void setLoops(int loopCount) {
      this.loopCount = loopCount;
   }

   private void play(int index) {
      if(this.currentIndex != index) {
         // Plays the cached data, loading it first if loadSound has not; createPlayer returns null
         // for missing data or an unknown header, which leaves player null.
         if(this.sounds[index] == null) {
            this.loadSound(index);
         }
         this.player = this.createPlayer(this.sounds[index]);

         try {
            Thread.sleep(20L);
         } catch (Exception e) {
         }

         // createPlayer returns null for types the platform cannot play (the emulator does so for
         // AMR), so the listener is only added to a real player.
         if(this.player != null) {
            this.player.addPlayerListener(listener);
         }
      }
   }

   public final synchronized void stop() {
      this.closePlayer();
   }

   public final synchronized void start(int index) {
      if(this.enabled && index >= 0 && index < NUM_SOUNDS) {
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
               // the level is set before start too (controls need a realized player), so a lowered
               // volume never starts loud
               try {
                  this.player.realize();
               } catch (Throwable e) {
               }
               this.applyVolume();

               try {
                  this.player.start();
                  Thread.sleep(10L);
                  // Rescales volume to a percentage of volumeScale and back; with volumeScale at
                  // 100 both steps keep the value unchanged.
                  int percent = this.volume * 100 / volumeScale;
                  this.volume = volumeScale * percent / 100;
                  this.applyVolume();
                  // currentIndex is only set after start succeeds, so a failed start leaves it at
                  // -1 and isPlaying reports false.
                  this.currentIndex = index;
               } catch (Throwable e) {
                  return;
               }
            }
         }
      }
   }

   public final synchronized void release() {
      this.closePlayer();
   }

   public final synchronized void closePlayer() {
      if(this.player != null) {
         try {
            this.player.deallocate();
            this.player.close();
         } catch (Throwable e) {
         }
         this.player = null;
         // Resetting the index makes the next play call build a new player even when the index is
         // the same.
         this.currentIndex = -1;
      }
   }

   public final synchronized void setEnabled(boolean enabled) {
      this.enabled = enabled;
      if(!enabled) {
         this.closePlayer();
      }

   }

   public final synchronized boolean isEnabled() {
      return this.enabled;
   }

   public final synchronized void setResources(ResourceLoader resources) {
      this.resources = resources;
   }

   /**
    * Returns null for empty data or an unrecognised first byte.
    */
   private Player createPlayer(byte[] data) {
      if(data == null || data.length == 0) {
         return null;
      }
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
         } catch (Throwable e) {
            // with no sound device the emulator throws IllegalArgumentException for WAV data
            created = null;
         }

         return created;
      }
   }

   public final synchronized boolean isPlaying() {
      if(this.currentIndex == -1 || this.player == null) {
         return false;
      } else if(this.player.getState() == 400) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Sets the volume level of the playing sound, when its player has a VolumeControl.
    */
   private void applyVolume() {
      try {
         VolumeControl control;
         if(this.player != null
               && (control = (VolumeControl)this.player.getControl("VolumeControl")) != null) {
            control.setLevel(this.volume);
         }
      } catch (Throwable e) {
      }
   }

   public synchronized void setSoundEnabled(boolean enabled) {
      this.setEnabled(enabled);
   }

   public synchronized boolean isSoundEnabled() {
      return this.enabled;
   }

   public synchronized void setPlaybackType(int type) {
      this.playbackType = type;
   }

   public synchronized void setLoader(ResourceLoader loader) {
      this.setResources(loader);
   }

   /**
    * Reads sound index through the loader and keeps it. An index already loaded is kept as it is;
    * a loader that fails or returns null leaves it unloaded.
    */
   public synchronized void loadSound(int index) {
      if(index < 0 || index >= NUM_SOUNDS || this.sounds[index] != null || this.resources == null) {
         return;
      }
      try {
         this.sounds[index] = this.resources.loadResource(index);
      } catch (Throwable e) {
         this.sounds[index] = null;
      }
   }

   /**
    * Drops the data of sound index, closing its player if it is the one playing.
    */
   public synchronized void unloadSound(int index) {
      if(index < 0 || index >= NUM_SOUNDS) {
         return;
      }
      if(this.currentIndex == index) {
         this.closePlayer();
      }
      this.sounds[index] = null;
   }

   /**
    * Stops the current sound and plays sound index with the current loop count and volume, when
    * sound is enabled. Never throws.
    */
   public synchronized void playSound(int index) {
      try {
         this.start(index);
      } catch (Throwable e) {
         this.closePlayer();
      }
   }

   /**
    * Stops sound index if it is the one playing (or a player that never started is left).
    */
   public synchronized void stopSound(int index) {
      if(this.currentIndex == index || this.currentIndex == -1) {
         this.closePlayer();
      }
   }

   public synchronized void stopSounds() {
      this.closePlayer();
   }

   /**
    * The loop count of the sounds played from now on; -1 loops forever.
    */
   public synchronized void setCurrentLoop(int loops) {
      this.setLoops(loops);
   }

   public synchronized int getSoundVolume() {
      return this.volume;
   }

   /**
    * Sets the volume 0..100 of the playing sound at once and of the sounds played later.
    */
   public synchronized void setSoundVolume(int volume) {
      this.volume = Math.max(0, Math.min(volumeScale, volume));
      this.applyVolume();
   }

   /**
    * Vibrates for ms milliseconds through the Display of the MIDlet handed to SDKUtils.setMidlet.
    */
   public synchronized void vibrate(int ms) {
      try {
         MIDlet midlet = SDKUtils.getMidlet();
         if(midlet != null) {
            Display.getDisplay(midlet).vibrate(ms);
         }
      } catch (Throwable e) {
      }
   }
}
