import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Sounds and vibration through MMAPI. Each sound index has one Player made from its resource in
 * names; one looped sound (music) plays at a time, and one effect over it. Where the machine has no
 * sound device, making or starting a player fails and the sound is simply not heard.
 */
public final class SoundPlayer {

    /** The volume a new player starts with, 0 to 100. */
    public static int defaultVolume = 50;

    /** The current volume, 0 to 100. */
    public static int volume = defaultVolume;

    /** The sound player; made once by init. */
    public static SoundPlayer player;

    /** What the sounds were attached to (the canvas or the MIDlet); null until attached. */
    public static Object owner;

    /** Resource name of each sound index, e.g. "/0.mid"; set by the canvas before createPlayers. */
    public static String[] names;

    /** One player per sound index; null entries could not be made. */
    public static Player[] players;

    // the music now playing, or -1
    private static int current = -1;

    // the effect now playing, or -1
    private static int effect = -1;

    private SoundPlayer() {
    }

    /** Makes the player once: attaches it, makes the players and sets their volume. */
    public static void init(Object target) {
        attach(target);
        player = new SoundPlayer();
        if (players == null) {
            createPlayers();
        }
        applyVolume();
    }

    public static void attach(Object target) {
        owner = target;
    }

    /** Makes and prefetches a player for every name; a sound that fails stays null. */
    public static void createPlayers() {
        int count = names == null ? 0 : names.length;
        players = new Player[count];
        for (int i = 0; i < count; i++) {
            try {
                InputStream in = SoundPlayer.class.getResourceAsStream(names[i]);
                if (in == null) {
                    continue;
                }
                Player p = Manager.createPlayer(in, contentType(names[i]));
                p.realize();
                p.prefetch();
                players[i] = p;
            } catch (Throwable e) {
                players[i] = null;
            }
        }
        applyVolume();
    }

    // the MIME type from the file extension
    private static String contentType(String name) {
        if (name.endsWith(".amr")) {
            return "audio/amr";
        }
        if (name.endsWith(".mp3")) {
            return "audio/mpeg";
        }
        if (name.endsWith(".wav")) {
            return "audio/x-wav";
        }
        return "audio/midi";
    }

    /** Plays sound index looped (music). */
    public static void play(int index) {
        play(index, true);
    }

    /**
     * Plays sound index looped as music, stopping the sounds playing before, or once as an effect
     * over the music, stopping only the effect before.
     */
    public static void play(int index, boolean loop) {
        if (loop) {
            stop();
        } else {
            effect = halt(effect);
        }
        if (players == null || index < 0 || index >= players.length || players[index] == null) {
            return;
        }
        try {
            Player p = players[index];
            if (p.getState() == Player.CLOSED) {
                // MicroEmulator's MIDI player closes itself when its last loop ends: made again
                p = Manager.createPlayer(SoundPlayer.class.getResourceAsStream(names[index]), contentType(names[index]));
                p.prefetch();
                players[index] = p;
            }
            p.setLoopCount(loop ? -1 : 1);
            p.setMediaTime(0L);
            setLevel(p);
            p.start();
            if (loop) {
                current = index;
            } else {
                effect = index;
            }
        } catch (Throwable e) {
        }
    }

    /** Stops the music and the effect that are playing. */
    public static void stop() {
        current = halt(current);
        effect = halt(effect);
    }

    // stops the player of sound index, if any; returns -1 for "nothing playing"
    private static int halt(int index) {
        if (players != null && index >= 0 && index < players.length && players[index] != null) {
            try {
                // MicroEmulator's MIDI player starts a looped track again when its end comes just
                // as it is stopped; with one loop left it closes instead (a phone may refuse this
                // while the player runs)
                players[index].setLoopCount(1);
            } catch (Throwable e) {
            }
            try {
                players[index].stop();
            } catch (Throwable e) {
            }
        }
        return -1;
    }

    public static void setVolume(int level) {
        volume = level;
        applyVolume();
    }

    /** Gives every player the current volume. */
    public static void applyVolume() {
        if (players == null) {
            return;
        }
        for (int i = 0; i < players.length; i++) {
            if (players[i] != null) {
                setLevel(players[i]);
            }
        }
    }

    private static void setLevel(Player p) {
        try {
            VolumeControl control = (VolumeControl) p.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(volume);
            }
        } catch (Throwable e) {
        }
    }

    /** Stops and closes every player; init makes them again. */
    public static void release() {
        stop();
        if (players != null) {
            for (int i = 0; i < players.length; i++) {
                if (players[i] != null) {
                    try {
                        players[i].close();
                    } catch (Throwable e) {
                    }
                }
            }
        }
        players = null;
        player = null;
        owner = null;
    }

    /** Vibrates for the given milliseconds. */
    public static void vibrate(int millis) {
        Display.getDisplay(NET_Lizard.instance).vibrate(millis);
    }
}
