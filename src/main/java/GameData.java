import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Helper shared by the canvas: resource bytes, images, text tables, wrapping, small maths and the
 * record store. All state is static; the instance {@link #loader} carries the resource and text
 * calls.
 *
 * Resource names: a name without a leading "/" gets one. Images add ".png" when the name has no
 * extension; texts are "/name.txt" in UTF-8.
 */
public class GameData {

    /** The one shared instance the canvas reads resources and texts through. */
    public static final GameData loader = new GameData();

    /** Fonts by id 0..2; slot 0 (the default font) is loaded by init, 1 and 2 by the canvas. */
    public static BitmapFont[] fonts;

    /** The default font (fonts[0]); null until init has loaded it. */
    public static BitmapFont font;

    private static final Random rng = new Random();

    // record store in use, its data and the read/write position in it
    private static RecordStore store;
    private static byte[] buffer;
    private static int position;

    /**
     * Sets up the font slots for the canvas and loads the default font "0". The screen size is
     * taken as given; the font metrics come from their data files.
     */
    public static void init(Canvas canvas, int width, int height) {
        fonts = new BitmapFont[3];
        try {
            fonts[0] = BitmapFont.load("0", "0");
        } catch (IOException e) {
        }
        font = fonts[0];
    }

    // ---- resources ----

    private static String path(String name) {
        return name.startsWith("/") ? name : "/" + name;
    }

    private static InputStream stream(String name) {
        return GameData.class.getResourceAsStream(path(name));
    }

    private static byte[] readAll(InputStream in, int size) throws IOException {
        try {
            if (size >= 0) {
                // a fixed count: read exactly size bytes or up to the end
                byte[] data = new byte[size];
                int done = 0;
                int n;
                while (done < size && (n = in.read(data, done, size - done)) > 0) {
                    done += n;
                }
                return data;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            int n;
            while ((n = in.read(chunk)) > 0) {
                out.write(chunk, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /** Size in bytes of a resource, or -1 when it does not exist. */
    public int getSize(String name) {
        InputStream in = stream(name);
        if (in == null) {
            return -1;
        }
        try {
            return readAll(in, -1).length;
        } catch (IOException e) {
            return -1;
        }
    }

    /** Bytes of a resource: the whole file when size is -1, else its first size bytes; null when missing. */
    public byte[] load(String name, int size) {
        InputStream in = stream(name);
        if (in == null) {
            return null;
        }
        try {
            return readAll(in, size);
        } catch (IOException e) {
            return null;
        }
    }

    // ---- texts ----

    /** The text resource "/name.txt" (UTF-8) as one string, or null when missing. */
    public String get(String name) {
        byte[] data = load(name + ".txt", -1);
        if (data == null) {
            return null;
        }
        try {
            return new String(data, "UTF-8");
        } catch (IOException e) {
            return new String(data);
        }
    }

    /**
     * The text tables in "/name.txt": each line starting with '#' begins the next table (the rest
     * of that line is a comment), and each following line is one entry, so texts[t][i] is line i
     * after the t-th '#' line. Lines before the first '#' are ignored. Null when missing.
     */
    public String[][] loadStrings(String name) {
        String text = get(name);
        if (text == null) {
            return null;
        }
        Vector tables = new Vector();
        Vector table = null;
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end);
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            start = end + 1;
            if (line.startsWith("#")) {
                table = new Vector();
                tables.addElement(table);
            } else if (table != null) {
                table.addElement(line);
            }
        }
        String[][] result = new String[tables.size()][];
        for (int t = 0; t < result.length; t++) {
            table = (Vector) tables.elementAt(t);
            result[t] = new String[table.size()];
            table.copyInto(result[t]);
        }
        return result;
    }

    /**
     * Splits text into lines no wider than width in the given font, breaking at spaces (a word
     * wider than the line is broken between characters). With lineBreaks set, "\n" (or "\r\n")
     * starts a new line; otherwise line breaks count as spaces.
     */
    public String[] wrap(String text, BitmapFont font, int width, boolean lineBreaks) {
        Vector lines = new Vector();
        StringBuffer para = new StringBuffer();
        for (int i = 0; i <= text.length(); i++) {
            char c = i < text.length() ? text.charAt(i) : '\n';
            if (c == '\r') {
                continue;
            }
            if (c == '\n' && (lineBreaks || i == text.length())) {
                wrapParagraph(para.toString(), font, width, lines);
                para.setLength(0);
            } else {
                para.append(c == '\n' ? ' ' : c);
            }
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    private static void wrapParagraph(String para, BitmapFont font, int width, Vector lines) {
        if (para.length() == 0) {
            lines.addElement("");
            return;
        }
        int start = 0;
        while (start < para.length()) {
            // longest run from start that fits, preferring to end at a space
            int end = start + 1;
            int lastSpace = -1;
            while (end <= para.length() && font.stringWidth(para.substring(start, end)) <= width) {
                if (end < para.length() && para.charAt(end) == ' ') {
                    lastSpace = end;
                }
                end++;
            }
            end--;
            if (end >= para.length()) {
                end = para.length();
            } else if (lastSpace > start) {
                end = lastSpace;
            } else if (end <= start) {
                end = start + 1;
            }
            lines.addElement(para.substring(start, end));
            start = end;
            while (start < para.length() && para.charAt(start) == ' ') {
                start++;
            }
        }
    }

    /**
     * Draws text inside the box (x, y, w, h), placed at (ax, ay) with the anchor. Text that does
     * not fit the width slides back and forth when scroll is set, else it is wrapped into lines
     * stacked around the anchor point. Drawing is clipped to the box.
     */
    public static void drawTextBox(Graphics g, BitmapFont font, String text, int x, int y, int w, int h,
            boolean scroll, int ax, int ay, int anchor) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.clipRect(x, y, w, h);
        int vertical = anchor & (Graphics.TOP | Graphics.VCENTER | Graphics.BOTTOM | Graphics.BASELINE);
        int textWidth = font.stringWidth(text);
        if (textWidth <= w) {
            font.drawString(g, text, ax, ay, anchor);
        } else if (scroll) {
            int range = textWidth - w;
            int step = (int) (System.currentTimeMillis() / 40 % (range << 1));
            int shift = step > range ? (range << 1) - step : step;
            font.drawString(g, text, x - shift, ay, vertical | Graphics.LEFT);
        } else {
            String[] lines = loader.wrap(text, font, w, true);
            int lineHeight = font.getHeight();
            int top = ay;
            if ((vertical & Graphics.VCENTER) != 0) {
                top -= lines.length * lineHeight >> 1;
            } else if ((vertical & Graphics.BOTTOM) != 0) {
                top -= lines.length * lineHeight;
            }
            int horizontal = anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT);
            for (int i = 0; i < lines.length; i++) {
                font.drawString(g, lines[i], ax, top + i * lineHeight, horizontal | Graphics.TOP);
            }
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * The resource name for an encoded name: the decimal digits of the ints, joined
     * (e.g. {1818492928, 7} gives "18184929287").
     */
    public static String decode(int[] codes) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < codes.length; i++) {
            sb.append(codes[i]);
        }
        return sb.toString();
    }

    // ---- images ----

    private static String imagePath(String name) {
        name = path(name);
        return name.indexOf('.') < 0 ? name + ".png" : name;
    }

    /** An image resource; throws when it is missing or unreadable. */
    public static Image createImage(String name) throws IOException {
        return Image.createImage(imagePath(name));
    }

    /** An image resource, or null when it is missing or unreadable. */
    public static Image loadImage(String name) {
        try {
            return createImage(name);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * A colour image with the alpha taken from a mask image of the same size (the mask's
     * brightness: white opaque, black transparent). Without the mask the colour image is returned
     * as it is; null when the colour image is missing.
     */
    public static Image loadAlphaImage(String png, String alphaPng) {
        Image image = loadImage(png);
        if (image == null) {
            return null;
        }
        Image mask = loadImage(alphaPng);
        int w = image.getWidth();
        int h = image.getHeight();
        if (mask == null || mask.getWidth() != w || mask.getHeight() != h) {
            return image;
        }
        int[] rgb = new int[w * h];
        int[] alpha = new int[w * h];
        image.getRGB(rgb, 0, w, 0, 0, w, h);
        mask.getRGB(alpha, 0, w, 0, 0, w, h);
        for (int i = 0; i < rgb.length; i++) {
            rgb[i] = (rgb[i] & 0xFFFFFF) | ((alpha[i] & 0xFF) << 24);
        }
        return Image.createRGBImage(rgb, w, h, true);
    }

    /**
     * Software translucent fill of (x, y, width, height) in colour (0xRRGGBB) at alpha 0..255:
     * one translucent row image drawn down the area.
     */
    public static void fillRectAlpha(Graphics g, int x, int y, int width, int height, int color, int alpha) {
        int[] row = new int[width];
        int argb = (alpha << 24) | (color & 0xFFFFFF);
        for (int i = 0; i < width; i++) {
            row[i] = argb;
        }
        Image line = Image.createRGBImage(row, width, 1, true);
        for (int j = 0; j < height; j++) {
            g.drawImage(line, x, y + j, Graphics.TOP | Graphics.LEFT);
        }
    }

    // ---- maths ----

    /** A random int from lo to hi, both included. */
    public static int random(int lo, int hi) {
        return lo + rng.nextInt(hi - lo + 1);
    }

    public static int abs(int v) {
        return v < 0 ? -v : v;
    }

    /** Sine of an angle in degrees, in 16.16 fixed point (65536 = 1). */
    public static int sin(int degrees) {
        return (int) (Math.sin(Math.toRadians(degrees)) * 65536.0);
    }

    // ---- record store ----

    /**
     * Opens the record store name and reads its record into a buffer of size bytes for the read
     * calls. False when the store does not exist or its record does not fit.
     */
    public static boolean open(String name, int size) {
        try {
            store = RecordStore.openRecordStore(name, false);
            buffer = new byte[size];
            store.getRecord(1, buffer, 0);
            position = 0;
            return true;
        } catch (Exception e) {
            close();
            return false;
        }
    }

    public static boolean exists(String name) {
        String[] names = RecordStore.listRecordStores();
        if (names != null) {
            for (int i = 0; i < names.length; i++) {
                if (names[i].equals(name)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static void delete(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
        }
    }

    /** Closes the open store and drops the buffer. */
    public static void close() {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
        store = null;
        buffer = null;
    }

    /** Starts a record of at most size bytes; writes fill it from the end towards the start. */
    public static void create(int size) {
        buffer = new byte[size];
        position = size;
    }

    /** Puts data in front of what was written so far, so the last write is read first. */
    public static void write(byte[] data) {
        position -= data.length;
        System.arraycopy(data, 0, buffer, position, data.length);
    }

    /** Stores the written bytes as record 1 of the store name, creating it when needed. */
    public static void commit(String name) {
        try {
            store = RecordStore.openRecordStore(name, true);
            int length = buffer.length - position;
            if (store.getNumRecords() == 0) {
                store.addRecord(buffer, position, length);
            } else {
                store.setRecord(1, buffer, position, length);
            }
        } catch (Exception e) {
        }
    }

    /** Reads the next int, stored big-endian in count * 4 bytes (count is 1 for a plain int). */
    public static int readInt(int count) {
        int value = 0;
        for (int i = count << 2; i > 0; i--) {
            value = (value << 8) | (buffer[position++] & 0xFF);
        }
        return value;
    }

    public static int[] readInts(int n) {
        int[] values = new int[n];
        for (int i = 0; i < n; i++) {
            values[i] = readInt(1);
        }
        return values;
    }

    public static boolean readBoolean() {
        return buffer[position++] != 0;
    }

    public static boolean[] readBooleans(int n) {
        boolean[] values = new boolean[n];
        for (int i = 0; i < n; i++) {
            values[i] = readBoolean();
        }
        return values;
    }

    /** An int as 4 big-endian bytes, as readInt(1) reads it. */
    public static byte[] intToBytes(int value) {
        return new byte[] { (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value };
    }

    public static byte[] toBytes(int[] values) {
        byte[] data = new byte[values.length << 2];
        for (int i = 0; i < values.length; i++) {
            System.arraycopy(intToBytes(values[i]), 0, data, i << 2, 4);
        }
        return data;
    }

    public static byte[] toBytes(boolean value) {
        return new byte[] { (byte) (value ? 1 : 0) };
    }

    public static byte[] toBytes(boolean[] values) {
        byte[] data = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            data[i] = (byte) (values[i] ? 1 : 0);
        }
        return data;
    }
}
