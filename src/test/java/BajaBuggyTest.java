/*
 * Plays the whole game end to end in a headless MicroEmulator, with a separate score-server
 * process answering the game's HTTP requests through the proxy settings. startGame launches the
 * server and the MIDlet, then cancels GMIDlet's timer, so tick() is the only clock: each tick runs
 * one TickTask, forces a repaint and waits for the event thread. The tests run in name order and
 * each starts on the screen and with the scores the earlier ones left, so they only pass together
 * and in order. Checks read pixels from shot(), private PlayScreen fields through reflection, and
 * the server's answers through fetch().
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Plays the game as a player does, in order: GMIDlet runs in MicroEmulator, keys go through the
 * emulator's display, and the test is the clock (it runs TickTask as GMIDlet's timer would).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BajaBuggyTest {
    /**
     * MicroEmulator's default key codes: the arrows, select and left soft key are negative, and
     * POUND and STAR are the ASCII codes of '#' and '*'. hold() depends on UP to RIGHT being -1 to
     * -4.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, POUND = 35, STAR = 42;
    /**
     * Compared after row() masks off alpha; choose() looks for ORANGE as the menu highlight.
     */
    static final int ORANGE = 0xC08000, GREEN = 0x00C000;
    static Process server;
    static int serverPort;
    /**
     * The port was freed after freePort() read it and nothing listens on it, so pointing the proxy
     * there makes the game's requests fail.
     */
    static int closedPort;
    static MIDletAccess midlet;
    static DisplayAccess display;

    @BeforeClass
    public static void startGame() throws Exception {
        serverPort = freePort();
        closedPort = freePort();
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ScoreServer.java",
                String.valueOf(serverPort)).redirectErrorStream(true).start();
        // Blocks until the server prints its first line, so it is listening before the game sends
        // its first request.
        new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        // Every URL the game or fetch() opens goes to the local server, whatever its host.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(serverPort));
        // In-memory RMS means each run starts with no saved record. The system class loader lets
        // the test and the game share the same static GMIDlet fields.
        Headless.main(new String[] {"--resizableDevice", "320", "240", "--rms", "memory", "--appclassloader",
            "system", "GMIDlet"});
        until(() -> GMIDlet.timer != null);
        // Cancelled so that game time moves only when a test calls tick(), which makes the race
        // steps repeatable.
        GMIDlet.timer.cancel();
        midlet = MIDletBridge.getMIDletAccess(GMIDlet.midlet);
        display = midlet.getDisplayAccess();
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    static void until(BooleanSupplier condition) throws Exception {
        // Up to 500 polls 10 ms apart, about five seconds, then fails.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /**
     * Waits until the emulator's event thread has handled what was sent to it, and then what that
     * queued in turn (setCurrent queues the screen change behind the key that asked for it).
     */
    static void sync() throws Exception {
        for (int round = 0; round < 2; round++) {
            CountDownLatch done = new CountDownLatch(1);
            // callSerially runs the latch only after everything already queued on the event
            // thread.
            GMIDlet.display.callSerially(done::countDown);
            assertTrue(done.await(5, TimeUnit.SECONDS));
        }
    }

    static void tick(int ticks) throws Exception {
        for (int i = 0; i < ticks; i++) {
            // The first sync lets pending key events land; serviceRepaints then runs paint, where
            // GameScreen changes state, and the last sync lets any setCurrent queued there take
            // effect.
            sync();
            new TickTask().run();
            display.serviceRepaints();
            sync();
        }
    }

    static void press(int... keys) throws Exception {
        for (int key : keys) {
            display.keyPressed(key);
            display.keyReleased(key);
            // One tick after each key gives the screen a paint, so the state change it triggers
            // happens before the next key.
            tick(1);
        }
    }

    static Image shot() {
        Image image = Image.createImage(320, 240);
        display.paint(image.getGraphics());
        return image;
    }

    static int[] row(Image image, int y) {
        int[] pixels = new int[320];
        // Reads a single 320-pixel row at y.
        image.getRGB(pixels, 0, 320, 0, y, 320, 1);
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] &= 0xFFFFFF;
        }
        return pixels;
    }

    /**
     * Counts matching pixels from x to the right, giving 0 if x itself differs; used to measure
     * bar lengths, for example 25 for the volume bar.
     */
    static int run(Image image, int y, int x, int colour) {
        int[] pixels = row(image, y);
        int end = x;
        while (end < 320 && pixels[end] == colour) {
            end++;
        }
        return end - x;
    }

    /**
     * True if any pure-white pixel lies in x0 to x1-1 and y0 to y1-1.
     */
    static boolean white(Image image, int x0, int x1, int y0, int y1) {
        for (int y = y0; y < y1; y++) {
            int[] pixels = row(image, y);
            for (int x = x0; x < x1; x++) {
                if (pixels[x] == 0xFFFFFF) {
                    return true;
                }
            }
        }
        return false;
    }

    static boolean same(Image a, Image b) {
        for (int y = 0; y < 240; y++) {
            if (!java.util.Arrays.equals(row(a, y), row(b, y))) {
                return false;
            }
        }
        return true;
    }

    static Object field(Class<?> type, Object owner, String name) throws Exception {
        java.lang.reflect.Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        // owner is null for static fields, as musicPlaying() uses for GMIDlet's player.
        return f.get(owner);
    }

    static double car(String name) throws Exception {
        return ((Number) field(PlayScreen.class, GMIDlet.playScreen, name)).doubleValue();
    }

    static boolean musicPlaying() throws Exception {
        return ((Player) field(GMIDlet.class, null, "player")).getState() == Player.STARTED;
    }

    /** Moves the highlight of the main or pause menu to item k and selects it. */
    static void choose(int k) throws Exception {
        // Item k is highlighted at y = 57 + 28k, so item 4 is at 169 and item 6 at 225. After
        // seven tries without finding the highlight, it selects anyway.
        for (int i = 0; i < 7 && row(shot(), 57 + 28 * k)[90] != ORANGE; i++) {
            press(DOWN);
        }
        press(SELECT);
    }

    /** From the car choice: the loading text, then the race. */
    static void startRace() throws Exception {
        press(SELECT);
        // The loading screen hands over to playScreen after some ticks; 30 is the limit.
        for (int i = 0; i < 30 && display.getCurrent() != GMIDlet.playScreen; i++) {
            tick(1);
        }
        assertTrue(display.getCurrent() == GMIDlet.playScreen);
    }

    static void holdFor(int key, int ticks) throws Exception {
        // A single press held across the ticks, so PlayScreen's held flags stay set for the whole
        // span.
        display.keyPressed(key);
        tick(ticks);
        display.keyReleased(key);
        sync();
    }

    static void hold(int key, boolean held, boolean[] state) {
        // Maps UP, DOWN, LEFT and RIGHT to indices 0 to 3, and only sends an event when the held
        // state changes, as a real key would.
        int i = -key - 1;
        if (held != state[i]) {
            state[i] = held;
            if (held) {
                display.keyPressed(key);
            } else {
                display.keyReleased(key);
            }
        }
    }

    /** Drives round the oval, clockwise (the race direction) or not, steering at a point ahead on its middle line. */
    static void drive(boolean clockwise, int ticks) throws Exception {
        boolean[] held = new boolean[4];
        for (int i = 0; i < ticks && display.getCurrent() == GMIDlet.playScreen; i++) {
            double x = car("x"), y = car("y");
            // Targets the track's middle line, an ellipse of radii 120 by 77 between the inner 90
            // by 50 and outer 150 by 105 edges. With y growing downward, adding 0.6 rad puts the
            // aim point further round in the clockwise direction.
            double ahead = Math.atan2((y - 120) / 77.0, (x - 160) / 120.0) + (clockwise ? 0.6 : -0.6);
            // Gives degrees in PlayScreen's convention, 0 east and 90 south, because atan2 takes
            // screen dy and dx.
            double want = Math.toDegrees(Math.atan2(120 + 77 * Math.sin(ahead) - y, 160 + 120 * Math.cos(ahead) - x));
            // Normalises the difference into -180 to 180. For example, want 10 and heading 350
            // give (-340 + 540) % 360 - 180 = 20, a right turn.
            double turn = ((want - car("heading")) % 360 + 540) % 360 - 180;
            hold(UP, true, held);
            // The 4-degree band leaves both steering keys up when the car is nearly on course.
            hold(LEFT, turn < -4, held);
            hold(RIGHT, turn > 4, held);
            tick(1);
        }
        // Releases every key, so later tests do not start with a key still held.
        hold(UP, false, held);
        hold(LEFT, false, held);
        hold(RIGHT, false, held);
        sync();
    }

    static String fetch(String path) throws Exception {
        // Goes through the same proxy properties, so the local server answers it.
        try (Scanner in = new Scanner(new URL("http://www.sandcastlegames.example" + path).openStream())) {
            return in.useDelimiter("\\A").next();
        }
    }

    @Test
    public void test01StartShowsTheLoadingBarThenTheSoundPrompt() throws Exception {
        // The loading screen is gameScreen in its first state.
        until(() -> display.getCurrent() == GMIDlet.gameScreen);
        assertEquals(1001, GMIDlet.gameScreen.state);
        tick(2);
        // A red pixel at (106, 161) after two ticks.
        assertEquals(0xFF0000, row(shot(), 161)[106]);
        // Fifty more ticks move the game on to the next state.
        tick(50);
        assertEquals(1002, GMIDlet.gameScreen.state);
    }

    @Test
    public void test02SoundPromptNoLeavesMusicOffAndYesTurnsItOn() throws Exception {
        press(POUND);
        assertEquals(1003, GMIDlet.gameScreen.state);
        assertFalse(GMIDlet.gameScreen.soundOn);
        assertFalse(musicPlaying());
        // Puts the prompt back directly instead of restarting the MIDlet, so the other answer can
        // be tried.
        GMIDlet.gameScreen.state = 1002;
        press(LEFT_SOFT);
        assertEquals(1003, GMIDlet.gameScreen.state);
        assertTrue(GMIDlet.gameScreen.soundOn);
        press(SELECT);
        assertEquals(1004, GMIDlet.gameScreen.state);
        assertTrue(musicPlaying());
    }

    @Test
    public void test03MainMenuWrapsAtBothEnds() throws Exception {
        assertEquals(ORANGE, row(shot(), 57)[90]);
        press(UP);
        // UP from the first item wraps to item 6 at y 225.
        assertEquals(ORANGE, row(shot(), 225)[90]);
        press(DOWN);
        Image first = shot();
        assertEquals(ORANGE, row(first, 57)[90]);
        assertNotEquals(ORANGE, row(first, 225)[90]);
    }

    @Test
    public void test04SoundItemTogglesMusicAndLeftRightSetTheVolume() throws Exception {
        press(DOWN, DOWN);
        // The bar starts 25 px long. With 0 px at level 0 and 15 px at level 3, each level is 5
        // px, so 25 px is level 5.
        assertEquals(25, run(shot(), 110, 216, GREEN));
        press(LEFT, LEFT, LEFT, LEFT, LEFT, LEFT);
        assertEquals(0, GMIDlet.volumeLevel);
        assertEquals(0, run(shot(), 110, 216, GREEN));
        press(RIGHT, RIGHT, RIGHT);
        assertEquals(3, GMIDlet.volumeLevel);
        assertEquals(15, run(shot(), 110, 216, GREEN));
        // SELECT turns sound off, and the following LEFT leaves volumeLevel at 3.
        press(SELECT, LEFT);
        assertFalse(GMIDlet.gameScreen.soundOn);
        assertFalse(musicPlaying());
        assertEquals(3, GMIDlet.volumeLevel);
        assertNotEquals(0x404040, row(shot(), 106)[210]);
        press(SELECT);
        assertTrue(GMIDlet.gameScreen.soundOn);
    }

    @Test
    public void test05InstructionsWrapInTheirBoxScrollAndGoBack() throws Exception {
        press(UP, SELECT);
        assertEquals(1005, GMIDlet.gameScreen.state);
        Image top = shot();
        // Text is 200 px wide and centred, so it stays between x 60 and 260. None reaches x below
        // 58 or above 262 over the screen above y 220.
        assertTrue(white(top, 60, 260, 60, 80));
        assertFalse(white(top, 0, 58, 0, 220) || white(top, 262, 320, 0, 220));
        press(UP);
        // UP at the top changes nothing, because the scroll offset cannot go below 0.
        assertTrue(same(top, shot()));
        press(DOWN);
        assertFalse(same(top, shot()));
        press(DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN);
        Image end = shot();
        press(DOWN);
        // At the end, DOWN changes nothing, because the offset cannot pass the last full window.
        assertTrue(same(end, shot()));
        press(POUND);
        assertEquals(1004, GMIDlet.gameScreen.state);
    }

    @Test
    public void test06AboutPageScrollsItsLastLineAboveTheFooterAndGoesBack() throws Exception {
        press(DOWN, DOWN, DOWN, DOWN, SELECT);
        assertEquals(1008, GMIDlet.gameScreen.state);
        press(UP);
        Image top = shot();
        assertTrue(white(top, 60, 260, 60, 80));
        press(DOWN);
        assertFalse(same(top, shot()));
        press(POUND);
        assertEquals(1004, GMIDlet.gameScreen.state);
    }

    @Test
    public void test07GlobalScorecardWithTheServerDownReturnsToTheMainMenu() throws Exception {
        // With nothing listening on the proxy port, the scorecard request fails. The finally block
        // restores the port for the later tests.
        System.setProperty("http.proxyPort", String.valueOf(closedPort));
        try {
            choose(4);
            press(LEFT_SOFT);
            // The failed load returns to gameScreen and drops the scoreboard screen.
            until(() -> display.getCurrent() == GMIDlet.gameScreen && GMIDlet.scoreboardScreen == null);
            assertEquals(1004, GMIDlet.gameScreen.state);
        } finally {
            System.setProperty("http.proxyPort", String.valueOf(serverPort));
        }
    }

    @Test
    public void test08CarChoiceCyclesTheThreeCarsWithTheirBars() throws Exception {
        choose(0);
        assertEquals(1010, GMIDlet.gameScreen.state);
        // Expected lengths of the three green bars, at y 126, 141 and 156 from x 160, for each
        // car.
        int[][] bars = {{60, 40, 100}, {80, 100, 60}, {80, 100, 80}};
        int[] keys = {LEFT, RIGHT, RIGHT, RIGHT};
        // LEFT lands on car 2, and RIGHT then runs 0, 1, 2, wrapping from the last car to the
        // first.
        int[] cars = {2, 0, 1, 2};
        for (int i = 0; i < keys.length; i++) {
            press(keys[i]);
            assertEquals(cars[i], GMIDlet.gameScreen.characterIndex);
            Image image = shot();
            for (int bar = 0; bar < 3; bar++) {
                assertEquals(bars[cars[i]][bar], run(image, 126 + 15 * bar, 160, GREEN));
            }
        }
    }

    @Test
    public void test09EachCarDrivesDifferentlyAndNewGameReturnsToTheCarChoice() throws Exception {
        java.util.Set<String> ends = new java.util.HashSet<>();
        for (int car = 0; car < 3; car++) {
            press(RIGHT);
            startRace();
            // '1' is Canvas.KEY_NUM1, which steers left and accelerates at once.
            holdFor('1', 25);
            ends.add(car("x") + "," + car("y"));
            press(STAR);
            assertEquals(1009, GMIDlet.gameScreen.state);
            // From the pause menu, item 1 leads back to the car choice for the next car.
            choose(1);
            assertEquals(1010, GMIDlet.gameScreen.state);
        }
        // Three different end points show that the cars' ratings change how they drive.
        assertEquals(3, ends.size());
    }

    @Test
    public void test10KeysSteerAccelerateAndLetGo() throws Exception {
        startRace();
        holdFor('4', 5);
        // Heading 150 after five ticks means this car turns 6 degrees a tick. x stays 170 because
        // the car has not moved.
        assertEquals(180 - 5 * 6, car("heading"), 1e-9);
        assertEquals(170, car("x"), 1e-9);
        holdFor('6', 5);
        holdFor('2', 20);
        // Heading is back to 180, so the car runs due west along the grid line y 197, which is 120
        // + (50 + 105) / 2.
        assertTrue(car("speed") > 2 && car("x") < 150 && Math.abs(car("y") - 197) < 1e-9);
        double speed = car("speed");
        tick(3);
        // Once released, speed drops 0.1 each tick.
        assertTrue(car("speed") < speed);
        holdFor('3', 5);
        double heading = car("heading");
        assertEquals(180 + 5 * 6, heading, 1e-9);
        tick(5);
        // With '3' released, the heading holds.
        assertEquals(heading, car("heading"), 1e-9);
    }

    @Test
    public void test11LapsCountOnlyInTheRaceDirection() throws Exception {
        drive(false, 1200);
        // Three or more circuits against the race direction leave progress at -12 or below.
        // (progress - 1) / 4 never exceeds lap 0, so the race never ends.
        assertTrue(((Integer) field(PlayScreen.class, GMIDlet.playScreen, "progress")) <= -12);
        assertTrue(display.getCurrent() == GMIDlet.playScreen);
        assertEquals(0, field(PlayScreen.class, GMIDlet.playScreen, "lap"));
    }

    @Test
    public void test12PauseFreezesTheRaceAndContinueResumesIt() throws Exception {
        press(STAR);
        assertEquals(1009, GMIDlet.gameScreen.state);
        assertTrue(display.getCurrent() == GMIDlet.gameScreen);
        int clock = GMIDlet.gameScreen.frameCounter;
        double x = car("x");
        tick(10);
        // A paused race ignores ticks.
        assertEquals(clock, GMIDlet.gameScreen.frameCounter);
        choose(0);
        assertTrue(display.getCurrent() == GMIDlet.playScreen);
        // The one extra step comes from the tick choose()'s press runs after continuing.
        assertEquals(clock + 1, GMIDlet.gameScreen.frameCounter);
        assertEquals(x, car("x"), 6);
        // Pauses again; item 2 of the pause menu goes to the main menu.
        press(POUND);
        choose(2);
        assertEquals(1004, GMIDlet.gameScreen.state);
    }

    @Test
    public void test13ThreeLapsFinishWithTheGameOverPictureAndTheScoreCard() throws Exception {
        choose(0);
        startRace();
        // drive() stops once finish() takes the display away from playScreen.
        drive(true, 5000);
        until(() -> display.getCurrent() == GMIDlet.gameScreen);
        assertEquals(1013, GMIDlet.gameScreen.state);
        assertEquals(0x800000, row(shot(), 120)[160]);
        press(SELECT);
        assertEquals(1014, GMIDlet.gameScreen.state);
        int clock = GMIDlet.gameScreen.frameCounter;
        assertTrue(GMIDlet.gameScreen.raceTimeText.matches("\\d+\\.\\d"));
        // raceTime truncates to tenths. For example, 1234 ticks give 4936 / 10 = 493 tenths,
        // "49.3", against 1234 × 0.04 = 49.36.
        assertEquals(clock * 0.04, Double.parseDouble(GMIDlet.gameScreen.raceTimeText), 0.1);
        assertEquals(String.valueOf(GMIDlet.gameScreen.score), GMIDlet.gameScreen.scoreText);
        // The first race on an empty store takes slot 0.
        assertEquals(GMIDlet.gameScreen.score, GMIDlet.gameScreen.scores[0]);
    }

    @Test
    public void test14SubmitFailsWithoutTheServerThenSendsTheScoreUnderTheEnteredName() throws Exception {
        int score = GMIDlet.gameScreen.score;
        press(POUND);
        assertEquals(1015, GMIDlet.gameScreen.state);
        press(POUND);
        until(() -> display.getCurrent() == GMIDlet.menuScreen);
        // A becomes C after two UPs, RIGHT adds an A, and UP makes it B, giving "CB".
        press(UP, UP, RIGHT, UP);
        System.setProperty("http.proxyPort", String.valueOf(closedPort));
        try {
            press(POUND);
            // With nothing listening, the submit fails and fills errorText.
            until(() -> GameText.errorText != null && GameText.errorText.length() > 0);
        } finally {
            System.setProperty("http.proxyPort", String.valueOf(serverPort));
        }
        press(POUND);
        until(() -> GameText.statusText != null && GameText.statusText.startsWith("Score"));
        assertEquals("", GameText.errorText);
        // show() filed the race under the name "A"; the successful submit renamed the slot.
        assertEquals("CB", GMIDlet.gameScreen.names[0]);
        assertTrue(MenuScreen.gameData.startsWith("CB@" + score + "/"));
        assertTrue(fetch("/backend/globalhighscore1.asp?game=BajaBuggy&series=N240_320").contains("CB-" + score));
        press(STAR);
        until(() -> display.getCurrent() == GMIDlet.gameScreen);
        assertEquals(1004, GMIDlet.gameScreen.state);
    }

    @Test
    public void test15GlobalScorecardShowsTheServersRowsWithOrWithoutACommaAndGoesBack() throws Exception {
        // Seeds two more server entries, one with a comma in its name.
        fetch("/backend/submitscore1.asp?game=BajaBuggy&series=N240_320&name=ZED&score=1");
        fetch("/backend/submitscore1.asp?game=BajaBuggy&series=N240_320&name=Q,X&score=0");
        choose(4);
        press(LEFT_SOFT);
        // Text appears in the bands at y 88 and 138, and none in the band at y 163.
        until(() -> display.getCurrent() == GMIDlet.scoreboardScreen && white(shot(), 100, 130, 138, 152));
        Image image = shot();
        assertTrue(white(image, 100, 130, 88, 102));
        assertFalse(white(image, 100, 130, 163, 177));
        press(POUND);
        until(() -> display.getCurrent() == GMIDlet.gameScreen && GMIDlet.scoreboardScreen == null);
        assertEquals(1004, GMIDlet.gameScreen.state);
    }

    @Test
    public void test16TopScoresStayBestFirstAndAcrossARestart() throws Exception {
        int best = GMIDlet.gameScreen.scores[0];
        choose(0);
        // Two LEFTs pick another car; the assertions below expect a lower score.
        press(LEFT, LEFT);
        startRace();
        drive(true, 5000);
        until(() -> display.getCurrent() == GMIDlet.gameScreen);
        press(SELECT);
        assertTrue(GMIDlet.gameScreen.score < best);
        // The slower race lands in slot 1, under the best.
        assertArrayEquals(new int[] {best, GMIDlet.gameScreen.score, 0, 0, 0}, GMIDlet.gameScreen.scores);
        press(POUND, STAR);
        assertEquals(1004, GMIDlet.gameScreen.state);
        choose(3);
        assertEquals(1006, GMIDlet.gameScreen.state);
        // Clearing gameData first means the new GameScreen reads what loadData brought back from
        // the store.
        MenuScreen.gameData = null;
        MenuScreen.loadData();
        GameScreen restarted = new GameScreen();
        assertArrayEquals(GMIDlet.gameScreen.scores, restarted.scores);
        assertArrayEquals(GMIDlet.gameScreen.names, restarted.names);
        press(POUND);
    }

    @Test
    public void test17TopFiveTakesABetterScoreInPlaceAndABrokenRecordKeepsTheDefaults() throws Exception {
        int[] scores = GMIDlet.gameScreen.scores;
        System.arraycopy(new int[] {500, 400, 300, 200, 100}, 0, scores, 0, 5);
        // 100 ties slot 4, so it is not entered; 350 then goes in at slot 2.
        MenuScreen.finalScore = 100;
        GMIDlet.menuScreen.show();
        MenuScreen.finalScore = 350;
        GMIDlet.menuScreen.show();
        assertArrayEquals(new int[] {500, 400, 350, 300, 200}, scores);
        // The name buffer still holds CB from the submit test.
        assertEquals("CB", GMIDlet.gameScreen.names[2]);
        // "oops" is not a number. The expected arrays show X, 12 and Y kept and every other slot
        // left at its default.
        byte[] broken = "X@12/Y*oops~Z^3(W)4!V#5%&$".getBytes();
        javax.microedition.rms.RecordStore.openRecordStore("BajaBuggy", false).setRecord(1, broken, 0, broken.length);
        GameScreen restarted = new GameScreen();
        assertArrayEquals(new String[] {"X", "Y", "C", "D", "E"}, restarted.names);
        assertArrayEquals(new int[] {12, 0, 0, 0, 0}, restarted.scores);
    }

    @Test
    public void test18PauseAppFreezesTheRaceUntilThePlayerContinues() throws Exception {
        choose(0);
        startRace();
        holdFor('2', 10);
        midlet.pauseApp();
        assertFalse(musicPlaying());
        int clock = GMIDlet.gameScreen.frameCounter;
        // startApp brings the music back, but the race stays paused until the player continues.
        midlet.startApp();
        assertTrue(musicPlaying());
        tick(5);
        assertEquals(clock, GMIDlet.gameScreen.frameCounter);
        press(STAR);
        choose(0);
        // The one step comes from the tick after choose()'s press.
        assertEquals(clock + 1, GMIDlet.gameScreen.frameCounter);
    }

    @Test
    public void test19ExitFromTheMainMenuQuits() throws Exception {
        press(STAR);
        choose(2);
        // Gives the exit path a timer to cancel; the assertion below expects it to be set to null.
        GMIDlet.timer = new java.util.Timer();
        for (int i = 0; i < 7 && row(shot(), 57 + 28 * 6)[90] != ORANGE; i++) {
            press(DOWN);
        }
        // Sent without a tick, because the MIDlet is exiting.
        display.keyPressed(SELECT);
        until(() -> MIDletBridge.getCurrentMIDlet() != GMIDlet.midlet);
        assertEquals(null, GMIDlet.timer);
        assertFalse(musicPlaying());
    }
}
