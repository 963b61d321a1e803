import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A game font by id. Its metrics file "/font&lt;id&gt;.txt" (key=value lines) sets the system font
 * that draws the glyphs (face, size, style), the text colour, an optional outline colour that
 * keeps the text readable on any background, and the spacing values the layout reads.
 */
public class BitmapFont {

    /** The system font that draws this font's characters. */
    public Font glyphs;

    /** Extra pixels between lines, added to getHeight by the line layouts. */
    public int lineSpacing;

    /** Blank pixels at the bottom of the line height, below the visible glyphs. */
    public int lineGap;

    // text colour 0xRRGGBB and outline colour, -1 for none
    private int color;
    private int outline;

    /**
     * Loads the font from its metrics file "/font" + name + ".txt". The glyph image name is the
     * same id; the glyphs are drawn by the system font the metrics file names.
     */
    public static BitmapFont load(String name, String image) throws IOException {
        String text = GameData.loader.get("font" + name);
        if (text == null) {
            throw new IOException("font" + name);
        }
        BitmapFont f = new BitmapFont();
        int face = Font.FACE_SYSTEM;
        int style = Font.STYLE_PLAIN;
        int size = Font.SIZE_MEDIUM;
        f.color = 0xFFFFFF;
        f.outline = -1;
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end).trim();
            start = end + 1;
            int eq = line.indexOf('=');
            if (eq < 0 || line.startsWith("#")) {
                continue;
            }
            String key = line.substring(0, eq).trim();
            String value = line.substring(eq + 1).trim();
            if (key.equals("face")) {
                face = value.equals("monospace") ? Font.FACE_MONOSPACE
                        : value.equals("proportional") ? Font.FACE_PROPORTIONAL : Font.FACE_SYSTEM;
            } else if (key.equals("size")) {
                size = value.equals("small") ? Font.SIZE_SMALL
                        : value.equals("large") ? Font.SIZE_LARGE : Font.SIZE_MEDIUM;
            } else if (key.equals("style")) {
                style = (value.indexOf("bold") >= 0 ? Font.STYLE_BOLD : 0)
                        | (value.indexOf("italic") >= 0 ? Font.STYLE_ITALIC : 0);
            } else if (key.equals("color")) {
                f.color = Integer.parseInt(value, 16);
            } else if (key.equals("outline")) {
                f.outline = value.equals("none") ? -1 : Integer.parseInt(value, 16);
            } else if (key.equals("lineSpacing")) {
                f.lineSpacing = Integer.parseInt(value);
            } else if (key.equals("lineGap")) {
                f.lineGap = Integer.parseInt(value);
            }
        }
        f.glyphs = Font.getFont(face, style, size);
        return f;
    }

    public int getHeight() {
        return glyphs.getHeight();
    }

    public int stringWidth(String s) {
        return glyphs.stringWidth(s);
    }

    /**
     * Draws s at (x, y) placed by the anchor (LEFT/HCENTER/RIGHT with TOP/VCENTER/BOTTOM/BASELINE;
     * 0 means TOP|LEFT). The Graphics colour and font are left as they were.
     */
    public void drawString(Graphics g, String s, int x, int y, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= stringWidth(s) >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= stringWidth(s);
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= getHeight() >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= getHeight();
        } else if ((anchor & Graphics.BASELINE) != 0) {
            y -= glyphs.getBaselinePosition();
        }
        Font oldFont = g.getFont();
        int oldColor = g.getColor();
        g.setFont(glyphs);
        if (outline >= 0) {
            g.setColor(outline);
            g.drawString(s, x - 1, y, Graphics.TOP | Graphics.LEFT);
            g.drawString(s, x + 1, y, Graphics.TOP | Graphics.LEFT);
            g.drawString(s, x, y - 1, Graphics.TOP | Graphics.LEFT);
            g.drawString(s, x, y + 1, Graphics.TOP | Graphics.LEFT);
        }
        g.setColor(color);
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
        g.setFont(oldFont);
        g.setColor(oldColor);
    }
}
