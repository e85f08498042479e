/*
 * Keeps one music player for the current track, plus a priority that decides whether a new request
 * may replace what is playing, and applies the stored volume setting to every loaded player. The
 * track number outlives muting: setVolume(0) only halts playback, and a later nonzero setVolume
 * replays the remembered track at its remembered priority. stop and stopPlayer forget the track.
 * play records the track even while the stored volume in GameState2 is zero, but then starts
 * nothing.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.media.Controllable;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/** Audio helper - essentially wraps {@link MusicPlayer} for playback. */
public final class AudioManager {
    private static int currentTrack = -1;
    private static int currentPriority = -1;
    private static MusicPlayer currentPlayer = null;
    private static Display display;

    /**
     * Must be called before vibrate, which uses this display without a null check.
     */
    static void setDisplay(Display display) {
        AudioManager.display = display;
    }

    static void stop() {
        currentTrack = -1;
        if (currentPlayer != null) {
            currentPlayer.stopPlayback();
        }
    }

    /**
     * Silences playback but leaves the stored setting alone, so restoreVolume can resume the
     * remembered track.
     */
    static void mute() {
        setVolume(0);
    }

    static void restoreVolume() {
        setVolume(GameState2.getVolume());
    }

    static synchronized void stopPlayer() {
        currentTrack = -1;
        if (currentPlayer != null) {
            currentPlayer.shutdown();
        }
    }

    /**
     * The setting is scaled so that 3 gives level 100; for example 2 gives 200 / 3 = 66.
     */
    static void setVolume(int volume) {
        if (volume != 0) {
            for (int i = 0; i < GameAssets.getPlayerCount(); i++) {
                Controllable controllable = GameAssets.getPlayer(i);
                if (controllable != null) {
                    VolumeControl control = (VolumeControl) controllable.getControl("VolumeControl");
                    if (control != null) {
                        control.setLevel((volume * 100) / 3);
                    }
                }
            }
            if (currentTrack != -1) {
                play(currentTrack, currentPriority);
                return;
            }
            return;
        }
        if (currentPlayer != null) {
            currentPlayer.stopPlayback();
        }
    }

    private static void play(int track, int priority) {
        currentTrack = track;
        if (GameState2.getVolume() != 0) {
            Player player = GameAssets.getPlayer(track);
            // The first request creates the player. Later requests are enqueued only when nothing
            // is playing or the new priority is at least the current one, so a lower-priority
            // request during playback changes currentTrack but not the sound.
            if (currentPlayer == null) {
                currentPriority = priority;
                currentPlayer = new MusicPlayer(player);
            } else if (!currentPlayer.isPlaying() || priority >= currentPriority) {
                currentPriority = priority;
                currentPlayer.enqueue(player);
            }
        }
    }

    static void stopAll() {
        play(0, 0);
    }

    public static void vibrate() {
        // Vibrates for 300 milliseconds, and only when the setting is on and the engine is in mode
        // 3.
        if (GameState2.isVibration() && GameEngine.getMode() == 3) {
            display.vibrate(300);
        }
    }
}
