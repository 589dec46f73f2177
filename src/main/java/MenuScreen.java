/*
 * Lets the player enter a name for a finished race and submit its score to the score server, and
 * keeps the local top five in one record-store record. show() slots finalScore into GameScreen's
 * scores and names arrays and calls saveData(). saveData() flattens the five names, the five
 * scores and the two GameText status texts into gameData, with a different delimiter after each of
 * the twelve fields, and writes it as record 1. keyPressed edits the name, and on submit it starts
 * run() on a new thread. run() sends the request, sets statusText or errorText from the outcome
 * and saves again, and paint shows all of this above the soft-key footer.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Keeps the saved data and the top five. Shown as a screen, it submits finalScore to the score
 * server under a name the player enters: up/down change the last letter, right adds a letter and
 * left takes one off.
 */
public final class MenuScreen extends Canvas
implements Runnable {
    /** The saved record, in the delimiter format GameScreen's constructor parses. */
    public static String gameData;
    /**
     * The score that show() files and run() submits; this class only reads it.
     */
    public static int finalScore;
    private static final String STORE_NAME = "BajaBuggy";
    /**
     * Stays 1 to 10 letters, A to Z: it starts as one letter, and keyPressed only cycles, appends
     * or removes letters, within those bounds.
     */
    private final StringBuffer name = new StringBuffer("A");
    /** The top-five slot show() gave the last race, or -1 when it beat none. */
    private int rank = -1;

    public MenuScreen() {
        setFullScreenMode(true);
    }

    /** Leaves gameData as it is when nothing is saved. */
    public static void loadData() {
        // Passing true creates the store if it is absent; any failure is printed and leaves
        // gameData unchanged.
        try {
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            if (store.getNumRecords() > 0) {
                // Decoded with the default encoding, the same one saveData's getBytes uses, so the
                // text reads back as it was written.
                gameData = new String(store.getRecord(1));
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void saveData() {
        GameScreen s = GMIDlet.gameScreen;
        // For example, a top entry CB with 4000 makes gameData begin "CB@4000/". text() writes a
        // null status as an empty field rather than "null".
        gameData = s.names[0] + "@" + s.scores[0] + "/" + s.names[1] + "*" + s.scores[1] + "~" + s.names[2] + "^"
                + s.scores[2] + "(" + s.names[3] + ")" + s.scores[3] + "!" + s.names[4] + "#" + s.scores[4] + "%"
                + text(GameText.errorText) + "&" + text(GameText.statusText) + "$";
        try {
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            byte[] data = gameData.getBytes();
            // The first save adds the store's first record and later saves overwrite record 1, so
            // the store only ever holds the one record loadData reads.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String text(String s) {
        return s == null ? "" : s;
    }

    /**
     * Enters finalScore into the top five, best first, and saves. A score that beats none of the
     * five changes nothing.
     */
    public void show() {
        int[] scores = GMIDlet.gameScreen.scores;
        String[] names = GMIDlet.gameScreen.names;
        // Reset on every call so that a race beating nothing cannot leave an earlier race's slot
        // for the submit key to rename.
        rank = -1;
        // Walks up from slot 4 for as long as finalScore beats the slot, and stops at the first
        // slot that is greater than or equal to it. With {500,400,300,200,100} and 350, the loop
        // passes slots 4, 3 and 2 and stops at 400, so rank is 2. A tie does not displace an
        // entry.
        for (int i = 4; i >= 0 && finalScore > scores[i]; i--) {
            rank = i;
        }
        if (rank == -1) {
            return;
        }
        // Moves the entries from rank down by one and drops the old fifth. In the example above
        // this gives {500,400,350,300,200}.
        for (int i = 4; i > rank; i--) {
            scores[i] = scores[i - 1];
            names[i] = names[i - 1];
        }
        scores[rank] = finalScore;
        // Stores the name as it stands now; a later submit overwrites it with the name actually
        // sent.
        names[rank] = name.toString();
        saveData();
    }

    protected void paint(Graphics g) {
        // The background is loaded on the first paint and kept on gameScreen, so later paints
        // reuse it.
        if (GMIDlet.gameScreen.menuBackground == null) {
            GMIDlet.gameScreen.menuBackground = GameText.loadImage("/menu.png");
        }
        g.drawImage(GMIDlet.gameScreen.menuBackground, 0, 0, Graphics.LEFT | Graphics.TOP);
        GMIDlet.font.drawString(g, GameText.scoreLabel + " " + finalScore, GameText.centerX, 60, Graphics.HCENTER
                | Graphics.VCENTER);
        GMIDlet.font.drawString(g, GameText.nameHeader + ": " + name + "_", GameText.centerX, 95, Graphics.HCENTER
                | Graphics.VCENTER);
        Paragraph.drawParagraph(g, text(GameText.statusText) + " " + text(GameText.errorText), 125, 4, 18, 200,
                GMIDlet.font, Graphics.TOP | Graphics.LEFT, 0xFFFFFF);
        g.setColor(0x000000);
        // A black strip one font line tall across the bottom, behind the two soft-key labels.
        g.fillRect(0, GameText.screenHeight - GMIDlet.font.getLineHeight(), GameText.screenWidth, GMIDlet.font
                .getLineHeight());
        GMIDlet.font.drawString(g, GameText.menuLabel, 1, GameText.screenHeight, Graphics.LEFT | Graphics.BOTTOM);
        GMIDlet.font.drawString(g, GameText.submitLabel, GameText.screenWidth, GameText.screenHeight,
                Graphics.RIGHT | Graphics.BOTTOM);
    }

    protected void keyPressed(int keyCode) {
        // name is never empty, so last is at least 0.
        int last = name.length() - 1;
        char letter = name.charAt(last);
        if ((keyCode == Const.KEY_UP) || (keyCode == Const.KEY_NUM_UP) || (keyCode == Const.KEY_QWERTY_UP)) {
            // Z wraps to A here, and A wraps to Z below.
            name.setCharAt(last, letter == 'Z' ? 'A' : (char) (letter + 1));
        } else if ((keyCode == Const.KEY_DOWN) || (keyCode == Const.KEY_NUM_DOWN)
                || (keyCode == Const.KEY_QWERTY_DOWN)) {
            name.setCharAt(last, letter == 'A' ? 'Z' : (char) (letter - 1));
        } else if (((keyCode == Const.KEY_LEFT) || (keyCode == Const.KEY_NUM_LEFT)
                || (keyCode == Const.KEY_QWERTY_LEFT)) && last > 0) {
            // Drops the last letter; the last > 0 guard keeps one letter.
            name.setLength(last);
        } else if (((keyCode == Const.KEY_RIGHT) || (keyCode == Const.KEY_NUM_RIGHT)
                || (keyCode == Const.KEY_QWERTY_RIGHT)) && last < 9) {
            // The last < 9 guard stops the name at ten letters.
            name.append('A');
        } else if ((keyCode == Const.KEY_SOFT_RIGHT) || (keyCode == Const.KEY_SOFT_RIGHT_ALT)
                || (keyCode == KEY_POUND)) {
            // submit; the race's top-five slot takes the name it is submitted under
            if (rank != -1) {
                GMIDlet.gameScreen.names[rank] = name.toString();
            }
            // The request runs off the event thread, so the key handler returns at once; each
            // submit press starts another request.
            new Thread(this).start();
        } else if ((keyCode == Const.KEY_SOFT_LEFT) || (keyCode == Const.KEY_SOFT_LEFT_ALT) || (keyCode == KEY_STAR)) {
            // Returns to the main menu by setting GameScreen's state before showing it.
            GMIDlet.gameScreen.state = GameScreen.STATE_MAINMENU;
            GMIDlet.display.setCurrent(GMIDlet.gameScreen);
        }
    }

    /** Sends the score; the server's answer becomes statusText, a failure errorText, and both are saved. */
    public void run() {
        // Stays null if open fails, so finally only closes a connection that exists.
        HttpConnection connection = null;
        try {
            connection = (HttpConnection) Connector.open("http://www.sandcastlegames.example/backend/submitscore1.asp?game="
                    + GameText.gameName + "&series=N240_320&name=" + name + "&score=" + finalScore);
            // A non-200 answer becomes an IOException and ends up in errorText, for example
            // "java.io.IOException: HTTP 500".
            if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            InputStream inputStream = connection.openInputStream();
            StringBuffer answer = new StringBuffer();
            int characterCode;
            // Each byte becomes one char, so only single-byte text arrives unchanged.
            while ((characterCode = inputStream.read()) != -1) {
                answer.append((char) characterCode);
            }
            // Each outcome clears the other text, so an old error does not show beside a new
            // answer.
            GameText.statusText = answer.toString();
            GameText.errorText = "";
        } catch (Exception e) {
            GameText.statusText = "";
            GameText.errorText = e.toString();
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (Exception e) {
                }
            }
        }
        // Runs after success and failure alike, so the status texts and the submitted name are
        // saved with the top five.
        saveData();
    }
}
