/*
 * Keeps at most one MMAPI player. start makes it only when sound is enabled and no player exists,
 * stop closes and forgets it, and update makes the player follow the enabled flag. Any failure to
 * create or start it leaves player null, so a later start tries again.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The menu music. The tune "/music.wav" is a silent placeholder; a phone without an audio device
 * simply stays quiet.
 */
final class Sound {
    public static boolean enabled;
    private static Player player;

    private Sound() {
    }

    /**
     * Starts the looping menu music when sound is enabled.
     */
    public static void start() {
        if (!enabled || player != null) {
            return;
        }
        try {
            InputStream in = Sound.class.getResourceAsStream("/music.wav");
            player = Manager.createPlayer(in, "audio/x-wav");
            // A loop count of -1 repeats without end.
            player.setLoopCount(-1);
            player.start();
        } catch (Throwable ex) {
            player = null;
        }
    }

    public static void stop() {
        if (player != null) {
            try {
                player.close();
            } catch (Throwable ex) {
            }
            player = null;
        }
    }

    /**
     * Starts or stops the music to match enabled.
     */
    public static void update() {
        if (enabled) {
            start();
        } else {
            stop();
        }
    }
}
