import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Sound playback and vibration.
 */
public final class AudioPlayer {
  public static boolean soundEnabled = true;

  public static boolean vibrateEnabled = true;

  private Player player;

  private static AudioPlayer music = null;

  /**
   * Load a sound from a stream.
   * 
   * @param is
   *          the stream with the sound data
   * @param type
   *          the content type of the sound
   * @param playCount
   *          how often the sound is played
   */
  public final void load(InputStream is, String type, int playCount) {

    try {
      player = Manager.createPlayer(is, type);
      player.realize();
      player.setLoopCount(playCount);
    } catch (IOException ioe) {
      // sound is optional
    } catch (MediaException me) {
      // sound is optional
    }
  }

  /**
   * Called when the resource is to be played. It may be set
   * to loop if that has been specified when loading.
   */
  public final void play() {
    if (soundEnabled && player != null) {
      try {
        // only one player plays at a time; one that has played to its end no longer counts
        if (music != null && music.player.getState() != Player.STARTED) {
          music = null;
        }
        if (music == null) {
          setVolume(65);
          // Prefetching only when needed avoids repeating resource acquisition on replay.
          if (player.getState() != Player.PREFETCHED) {
            player.prefetch();
          }
          player.start();
          music = this;
        }
      } catch (MediaException e) {
        // playback is skipped
      }
    }
  }

  private void stopPlayback() {
    try {
      player.stop();
      // Rewinding makes the next play start from the beginning.
      player.setMediaTime(0);
    } catch (MediaException e) {
      // playback already stopped
    } finally {
      if (music == this) {
        music = null;
      }
    }
  }

  public static void stopAll() {
    if (music != null) {
      music.stopPlayback();
      music = null;
    }
  }

  /**
   * Set the volume of the player if it offers a volume control.
   * 
   * @param increment
   *          amount to set the volume to ( 0 is min and 100 is max)
   */
  private void setVolume(int increment) {
    VolumeControl vc;
    // The cast to Controllable is only to query the optional volume control; players without one
    // keep their level.
    if ((vc = (VolumeControl) ((Controllable) player).getControl("VolumeControl")) != null) {
      vc.setLevel(increment);
    }
  }

  /**
   * Make the device vibrate for the duration specified if it supports vibrating
   * 
   * @param duration
   *          The amount of time to vibrate for in milliseconds
   */
  public static void vibrate(int duration) {
    if (vibrateEnabled) {
      try {
        MainMidlet.display.vibrate(duration);
      } catch (Exception e) {
        // Device may not support vibrate so just ignore any exceptions here
      }
    }
  }
}
