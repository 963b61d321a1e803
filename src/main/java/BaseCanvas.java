import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Full-screen canvas base: vendor key codes brought to the common soft-key and fire codes, and a
 * translucent fill through MIDP 2.0 drawRGB. paint is left to the game canvas.
 */
public abstract class BaseCanvas extends Canvas {

    /** One row of ARGB pixels, reused by fillRectAlpha. */
    private static int[] alphaRow;

    protected BaseCanvas() {
        setFullScreenMode(true);
    }

    /**
     * Maps vendor soft-key and fire codes to -6 (left soft), -7 (right soft) and -5 (fire). Other
     * codes, the common ones included, come back unchanged.
     */
    public static int translateKey(int key) {
        switch (key) {
            // Motorola soft keys and fire
            case -21:
                return -6;
            case -22:
                return -7;
            case -20:
                return -5;
            default:
                return key;
        }
    }

    /**
     * Fills x, y, w, h with colour at the given alpha (0 clear to 255 solid), one drawRGB row at a
     * time, only where the clip lets it show.
     */
    public static void fillRectAlpha(Graphics g, int x, int y, int w, int h, int colour, int alpha) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int right = Math.min(x + w, clipX + g.getClipWidth());
        int bottom = Math.min(y + h, clipY + g.getClipHeight());
        if (x < clipX) {
            x = clipX;
        }
        if (y < clipY) {
            y = clipY;
        }
        w = right - x;
        if (w <= 0 || bottom <= y) {
            return;
        }
        if (alphaRow == null || alphaRow.length < w) {
            alphaRow = new int[w];
        }
        int argb = (alpha & 0xFF) << 24 | colour & 0xFFFFFF;
        for (int i = 0; i < w; i++) {
            alphaRow[i] = argb;
        }
        for (int row = y; row < bottom; row++) {
            g.drawRGB(alphaRow, 0, w, x, row, w, 1, true);
        }
    }
}
