import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Playback runs on a separate Thread wrapping this object rather than on this thread itself, so
 * play() returns without waiting for start().
 */
public final class MidiPlayer extends Thread {

    // Sub Objects
    public Player player;
    public Thread playThread;

    // Properties
    public boolean looping = false;
    public boolean loopPending = true;

    // ---- Constructors ----

    public MidiPlayer(String resource, String termPattern) {
        player = createPlayer(resource);
        initVolume();
    }

    // ---- MIDI Setup ----

    private static Player createPlayer(String resource) {
        Player p = null;
        InputStream sdata = null;
        try {
            sdata = GameCanvas.commonPak.open(resource);
            p = Manager.createPlayer(sdata, "audio/midi");
            // Realizing here lets initVolume fetch controls. On any failure the player stays null,
            // and every method then returns early.
            p.realize();
        } catch (MediaException e) {
            // A player that failed to realize is closed
            if (p != null) p.close();
            p = null;
        } catch (IOException e) {
        }
        // Without a player, the opened stream is closed
        if (p == null && sdata != null) {
            try {
                sdata.close();
            } catch (IOException e) {
            }
        }
        return p;
    }

    // ---- Playback ----

    private void startPlayer(boolean loop) {
        // First setting entry of 0 means sound is off
        if (GameCanvas.settings[0] == 0) return;
        if (player == null) return;
        try {
            // The loop count is set only on the first looping start for this player; later play
            // calls keep that setting.
            if (loop && loopPending) {
                player.setLoopCount(-1);
                loopPending = false;
            }
            player.start();
        } catch (MediaException e) {
            // Playback failures are non-fatal
        }
    }

    // ---- Thread Entry Point ----

    public final void run() {
        startPlayer(looping);
    }

    // ---- Public API ----

    public final void play(boolean loop) {
        looping = loop;
        playThread = new Thread(this);
        playThread.start();
    }

    public final void stopPlayback() {
        if (player == null) return;
        try {
            player.stop();
            // Rewinds to the beginning so the next play starts from the top instead of resuming.
            player.setMediaTime(0L);
        } catch (MediaException e) {
        }
    }

    private void initVolume() {
        if (player == null) return;
        VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
        // Sets the level on the 0–100 scale, where the device offers a volume control.
        if (vc != null) vc.setLevel(60);
    }

    // ---- Resource Management ----

    public final void release() {
        if (player == null) return;
        player.deallocate();
        player.close();
    }
}
