/*
 * Fetches a global score list over HTTP on a background thread started by the constructor, then
 * shows it as a two-column name and score table. run reads the whole response into responseText,
 * and parseScores splits it into rows and rowCount, which paint reads on the UI side to draw at
 * most five records over striped bands. If the fetch fails, run returns the player to the game
 * screen's main menu. keyPressed offers the same exit, and the show and hide callbacks resume and
 * stop the music.
 */
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class ScoreboardCanvas extends Canvas
implements Runnable {

    /**
     * Number of valid entries in rows; paint draws nothing from rows while it is zero.
     */
    private int rowCount;
    private Thread fetchThread;
    private HttpConnection connection;
    /**
     * Stays null until parseScores succeeds; paint only indexes it when rowCount is above zero.
     */
    private String[] rows;
    private String responseText;

    public ScoreboardCanvas() {
        setFullScreenMode(true);
        fetchThread = new Thread(this);
        fetchThread.start();
    }

    // Response holds "~~"-terminated records; the record count follows the last '{'.
    private void parseScores() {
        try {
            // The count is the text from the first '{' to the end, so records must come before it;
            // any "~~" after the brace makes parseInt throw and leaves rows unset. Example:
            // "A,1-50~~B-40~~{2" gives count 2.
            int count = Integer.parseInt(responseText.substring(responseText.indexOf('{') + 1,
                                         responseText.length()));
            int records = 0;
            int pos = 0;

            // Advancing pos by 2 counts non-overlapping separators, so "~~~~" counts as two
            // records.
            while ((pos = responseText.indexOf("~~", pos)) != -1) {
                records++;
                pos += 2;
            }

            // Clamping to the records actually present and to zero keeps the array size valid for
            // the copy loop below.
            if (count > records) {
                count = records;
            }

            if (count < 0) {
                count = 0;
            }

            String[] parsed = new String[count];

            int i = 0;

            // Each pass copies the text before the next "~~" and cuts it off. For the example
            // above, parsed[0] is "A,1-50", then parsed[1] is "B-40", leaving "{2". Once i reaches
            // count - 1 it stops rising, so any further records write into that last slot.
            while (responseText.indexOf("~~") != -1) {
                // With count 0 the array is empty, so writing is skipped but the separators are
                // still consumed.
                if (count > 0) {
                    parsed[i] = responseText.substring(0, responseText.indexOf("~~"));
                }

                responseText =
                    responseText.substring(responseText.indexOf("~~") + 2);

                if (i < count - 1) {
                    i++;
                }
            }

            rows = parsed;
            rowCount = count;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void run() {
        InputStream inputStream = null;
        try {
            // Reset before reading, because the read loop appends to it.
            responseText = "";
            // The query carries GameText.gameName and a fixed series value.
            connection =
                (HttpConnection) Connector.open("http://www.sandcastlegames.example/backend/globalhighscore1.asp?game=" +
                                                GameText.gameName + "&series=N240_320");

            inputStream = connection.openInputStream();
            int characterCode;

            while ((characterCode = inputStream.read()) != -1) {
                // Each byte is cast straight to a char, so no character encoding is applied to the
                // body.
                responseText += ((char) characterCode);
            }

            parseScores();
        } catch (Exception ex) {
            // On any exception in the fetch, the player goes back to the main menu and the shared
            // scoreboard reference is dropped; a Display is obtained first if none was stored.
            GMIDlet.gameScreen.state = GameScreen.STATE_MAINMENU;
            GMIDlet.gameScreen.setFullScreenMode(true);
            GMIDlet.scoreboardScreen = null;

            try {
                if (GMIDlet.display == null) {
                    GMIDlet.display = Display.getDisplay(GMIDlet.midlet);
                }

                GMIDlet.display.setCurrent(GMIDlet.gameScreen);
            } catch (Exception dex) {
            }

            ex.printStackTrace();
        } finally {
            // Runs on both success and failure, so the stream and the connection are closed and the
            // connection cleared.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                }
            }

            if (connection != null) {
                try {
                    connection.close();
                } catch (Exception e) {
                }

                connection = null;
            }
        }
    }

    public void paint(Graphics graphics) {
        // The menu background is loaded lazily into the game screen's shared field, so the first
        // scoreboard paint loads it and later screens reuse it.
        if (GMIDlet.gameScreen.menuBackground == null) {
            GMIDlet.gameScreen.menuBackground = GameText.loadImage("/menu.png");
        }

        graphics.drawImage(GMIDlet.gameScreen.menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);

        // Three passes draw six alternating 25-pixel bands from 57 to 207; pass i draws the bands at
        // 57 + 50i and 82 + 50i. The 150-pixel divider below spans the same height.
        for (int i = 0; i < 3; i++) {
            graphics.setColor(0x3E3E3E);
            // The bands are 184 pixels wide starting 92 left of centerX, so the panel is centered
            // on the screen.
            graphics.fillRect(GameText.centerX - 92,
                              57 + i * 25 * 2,
                              184,
                              25);

            graphics.setColor(0x2A2A2A);
            graphics.fillRect(GameText.centerX - 92,
                              57 + 25 * (1 + i * 2),
                              184,
                              25);
        }

        graphics.setColor(0xFFFFFF);
        graphics.fillRect(GameText.centerX,
                          57,
                          1,
                          150);

        // Headers sit at y 70 in the first band, with the name and score columns 45 pixels either
        // side of the center divider.
        GMIDlet.font.drawString(graphics,
                       GameText.nameHeader,
                       GameText.centerX - 45,
                       70,
                       Graphics.HCENTER | Graphics.VCENTER);
        GMIDlet.font.drawString(graphics,
                       GameText.scoreHeader,
                       GameText.centerX + 45,
                       70,
                       Graphics.HCENTER | Graphics.VCENTER);

        // Each record shows the name before ',' (or '-') and the score after '-'.
        for (int i = 0; i < rowCount; i++) {
            // Only the first five records are drawn. Row i is centered at y 70 + 25(i + 1): record
            // 0 at 95 and record 4 at 195, filling the five bands under the header.
            if (i < 5) {
                if (rows[0].indexOf(",") == -1) {
                    if (rows[i].indexOf(",") != -1) {
                        // For "A,1-50" the name is "A", the text before the comma, and the score
                        // column shows "50", the text after the first '-'.
                        GMIDlet.font.drawString(graphics,
                                       rows[i].substring(0,
                                                         rows[i].indexOf(",")),
                                       GameText.centerX - 45,
                                       70 + 25 * (i + 1),
                                       Graphics.HCENTER | Graphics.VCENTER);
                    } else {
                        // Without a comma the name ends at the first '-', so "B-40" shows name "B"
                        // and score "40".
                        GMIDlet.font.drawString(graphics,
                                       rows[i].substring(0,
                                                         rows[i].indexOf("-")),
                                       GameText.centerX - 45,
                                       70 + 25 * (i + 1),
                                       Graphics.HCENTER | Graphics.VCENTER);
                    }

                    GMIDlet.font.drawString(graphics,
                                   rows[i].substring(rows[i].indexOf("-") + 1),
                                   GameText.centerX + 45,
                                   70 + 25 * (i + 1),
                                   Graphics.HCENTER | Graphics.VCENTER);
                } else {
                    if (rows[i].indexOf(",") != -1) {
                        GMIDlet.font.drawString(graphics,
                                       rows[i].substring(0,
                                                         rows[i].indexOf(",")),
                                       GameText.centerX - 45,
                                       70 + 25 * (i + 1),
                                       Graphics.HCENTER | Graphics.VCENTER);
                    } else {
                        GMIDlet.font.drawString(graphics,
                                       rows[i].substring(0,
                                                         rows[i].indexOf("-")),
                                       GameText.centerX - 45,
                                       70 + 25 * (i + 1),
                                       Graphics.HCENTER | Graphics.VCENTER);
                    }

                    GMIDlet.font.drawString(graphics,
                                   rows[i].substring(rows[i].indexOf("-") + 1),
                                   GameText.centerX + 45,
                                   70 + 25 * (i + 1),
                                   Graphics.HCENTER | Graphics.VCENTER);
                }
            }
        }

        // The footer is drawn last, so it lies over anything painted before it.
        GameScreen.drawFooter(graphics);
    }

    public void keyPressed(int keyCode) {
        // Accepts either right soft-key code or the # key, which matches the "(#)" in
        // GameText.backLabel.
        if ((keyCode == Const.KEY_SOFT_RIGHT) || (keyCode == Const.KEY_SOFT_RIGHT_ALT) ||
                (keyCode == KEY_POUND)) {
            try {
                // The screen switch comes before closing the connection, so the player leaves even
                // if close throws. The connection is open only while the fetch runs.
                GMIDlet.gameScreen.state = GameScreen.STATE_MAINMENU;
                GMIDlet.gameScreen.setFullScreenMode(true);
                GMIDlet.display.setCurrent(GMIDlet.gameScreen);
                if (connection != null) {
                    connection.close();
                }

                // Clearing fetchThread and the global reference only drops those references;
                // System.gc then asks for a collection.
                if (fetchThread != null) {
                    fetchThread = null;
                }

                if (GMIDlet.scoreboardScreen != null) {
                    GMIDlet.scoreboardScreen = null;
                }

                System.gc();
            } catch (Exception exception) {
            }
        }
    }

    protected void showNotify() {
        // Music resumes whenever this canvas becomes visible and stops whenever it is hidden.
        GMIDlet.resumeMusic();
    }

    protected void hideNotify() {
        GMIDlet.stopMusic();
    }
}
