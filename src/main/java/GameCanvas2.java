import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

public class GameCanvas2 extends Canvas {
    /**
     * Shared by all callers.
     */
    public static Player music;

    public static boolean	m0255 = false;
    public static boolean	m10	  = false;
    public static boolean	m30	  = false;
    public static boolean	mf0	  = false;
    public static boolean	mff	  = false;

    public static int level = 2;

    // ---- Overrides ----
    @Override
    public void paint(Graphics g) {
    }

    // ---- Methods ----
    public static void stopMusic() {
        // Only stops the player; it is neither rewound nor released, and any failure is ignored.
        try {
            if (music != null) {
                music.stop();
            }
        } catch (Exception e) { }
    }
}
