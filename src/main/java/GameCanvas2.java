/*
 * Holds one static music player shared across canvases and a mirror transform; paint draws
 * nothing, and stopMusic halts the player if one is set.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Player;

public class GameCanvas2 extends Canvas {
    public static Player music;

    // The transform that draws a fighter facing left
    public static int mirrorTransform = Sprite.TRANS_MIRROR;

    // ---- Overrides ----
    @Override
    public void paint(Graphics g) {
    }

    // ---- Methods ----
    public static void stopMusic() {
        // Any exception raised while stopping is swallowed, so stopMusic never throws to its
        // caller.
        try {
            if (music != null) {
                music.stop();
            }
        } catch (Exception e) { }
    }
}
