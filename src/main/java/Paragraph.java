import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Draws text wrapped at word boundaries in a box centred on the screen, showing a window of its
 * lines from scrollOffset on. The box ends above the footer strip, so it may hold fewer lines
 * than asked. The text pages move scrollOffset with up and down; each draw keeps it within the
 * lines there are.
 */
public final class Paragraph {
    public static int scrollOffset;

    public static void drawParagraph(Graphics g, String text, int top, int linesShown, int lineHeight,
            int width, TextPainter font, int anchor, int colour) {
        Vector lines = new Vector();
        String line = "";
        int start = 0;
        while (start <= text.length()) {
            int end = text.indexOf(' ', start);
            if (end == -1) {
                end = text.length();
            }
            String word = text.substring(start, end);
            if (line.length() == 0) {
                line = word;
            } else if (font.face.stringWidth(line + " " + word) <= width) {
                line = line + " " + word;
            } else {
                lines.addElement(line);
                line = word;
            }
            start = end + 1;
        }
        lines.addElement(line);

        linesShown = Math.min(linesShown, (GameText.screenHeight - font.getLineHeight() - top) / lineHeight);
        if (scrollOffset > lines.size() - linesShown) {
            scrollOffset = lines.size() - linesShown;
        }
        if (scrollOffset < 0) {
            scrollOffset = 0;
        }
        g.setColor(colour);
        g.setFont(font.face);
        for (int i = 0; i < linesShown && scrollOffset + i < lines.size(); i++) {
            g.drawString((String) lines.elementAt(scrollOffset + i), (GameText.screenWidth - width) / 2,
                    top + i * lineHeight, anchor);
        }
    }
}
