import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game's text font: the device's own font drawn in the colour its .fnt file names (six hex
 * digits), one line taking the height createFont is given. Unlike Graphics.drawString it takes
 * VCENTER anchors.
 */
public final class TextPainter {
    final Font face = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    private final int colour;
    private final int lineHeight;

    private TextPainter(int colour, int lineHeight) {
        this.colour = colour;
        this.lineHeight = lineHeight;
    }

    /** Throws when the font file is missing or does not name a colour. */
    public static TextPainter createFont(String path, int lineHeight) throws IOException {
        InputStream in = TextPainter.class.getResourceAsStream(path);
        if (in == null) {
            throw new IOException(path + " not found");
        }
        StringBuffer hex = new StringBuffer();
        int c;
        while ((c = in.read()) != -1 && hex.length() < 6) {
            hex.append((char) c);
        }
        in.close();
        return new TextPainter(Integer.parseInt(hex.toString().trim(), 16), lineHeight);
    }

    public int getLineHeight() {
        return lineHeight;
    }

    public void drawString(Graphics g, String text, int x, int y, int anchor) {
        if ((anchor & Graphics.VCENTER) != 0) {
            anchor = anchor - Graphics.VCENTER + Graphics.TOP;
            y -= face.getHeight() / 2;
        }
        g.setColor(colour);
        g.setFont(face);
        g.drawString(text, x, y, anchor);
    }
}
