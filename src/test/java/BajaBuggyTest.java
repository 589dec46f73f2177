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
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, POUND = 35, STAR = 42;
    static final int ORANGE = 0xC08000, GREEN = 0x00C000;
    static Process server;
    static int serverPort;
    static int closedPort;
    static MIDletAccess midlet;
    static DisplayAccess display;

    @BeforeClass
    public static void startGame() throws Exception {
        serverPort = freePort();
        closedPort = freePort();
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ScoreServer.java",
                String.valueOf(serverPort)).redirectErrorStream(true).start();
        new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(serverPort));
        Headless.main(new String[] {"--resizableDevice", "320", "240", "--rms", "memory", "--appclassloader",
            "system", "GMIDlet"});
        until(() -> GMIDlet.timer != null);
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
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Waits until the emulator's event thread has handled what was sent to it. */
    static void sync() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        GMIDlet.display.callSerially(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    static void tick(int ticks) throws Exception {
        for (int i = 0; i < ticks; i++) {
            new TickTask().run();
            display.serviceRepaints();
            sync();
        }
    }

    static void press(int... keys) throws Exception {
        for (int key : keys) {
            display.keyPressed(key);
            display.keyReleased(key);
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
        image.getRGB(pixels, 0, 320, 0, y, 320, 1);
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] &= 0xFFFFFF;
        }
        return pixels;
    }

    static int run(Image image, int y, int x, int colour) {
        int[] pixels = row(image, y);
        int end = x;
        while (end < 320 && pixels[end] == colour) {
            end++;
        }
        return end - x;
    }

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

    static double car(String field) throws Exception {
        java.lang.reflect.Field f = PlayScreen.class.getDeclaredField(field);
        f.setAccessible(true);
        return f.getDouble(GMIDlet.playScreen);
    }

    static void hold(int key, boolean held, boolean[] state) {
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
            double ahead = Math.atan2((y - 120) / 77.0, (x - 160) / 120.0) + (clockwise ? 0.6 : -0.6);
            double want = Math.toDegrees(Math.atan2(120 + 77 * Math.sin(ahead) - y, 160 + 120 * Math.cos(ahead) - x));
            double turn = ((want - car("heading")) % 360 + 540) % 360 - 180;
            hold(UP, true, held);
            hold(LEFT, turn < -4, held);
            hold(RIGHT, turn > 4, held);
            tick(1);
        }
        hold(UP, false, held);
        hold(LEFT, false, held);
        hold(RIGHT, false, held);
        sync();
    }

    static String fetch(String path) throws Exception {
        try (Scanner in = new Scanner(new URL("http://www.sandcastlegames.example" + path).openStream())) {
            return in.useDelimiter("\\A").next();
        }
    }

    @Test
    public void test01StartShowsTheLoadingBarThenTheSoundPrompt() throws Exception {
        until(() -> display.getCurrent() == GMIDlet.gameScreen);
        assertEquals(1001, GMIDlet.gameScreen.state);
        tick(2);
        assertEquals(0xFF0000, row(shot(), 161)[106]);
        tick(50);
        assertEquals(1002, GMIDlet.gameScreen.state);
    }

    @Test
    public void test02SoundPromptNoLeavesMusicOffAndYesTurnsItOn() throws Exception {
        press(POUND);
        assertEquals(1003, GMIDlet.gameScreen.state);
        assertFalse(GMIDlet.gameScreen.soundOn);
        GMIDlet.gameScreen.state = 1002;
        press(LEFT_SOFT);
        assertEquals(1003, GMIDlet.gameScreen.state);
        assertTrue(GMIDlet.gameScreen.soundOn);
        press(SELECT);
        assertEquals(1004, GMIDlet.gameScreen.state);
    }

    @Test
    public void test03MainMenuWrapsAtBothEnds() throws Exception {
        assertEquals(ORANGE, row(shot(), 57)[90]);
        press(UP);
        assertEquals(ORANGE, row(shot(), 225)[90]);
        press(DOWN);
        Image first = shot();
        assertEquals(ORANGE, row(first, 57)[90]);
        assertNotEquals(ORANGE, row(first, 225)[90]);
    }

    @Test
    public void test04SoundItemTogglesMusicAndLeftRightSetTheVolume() throws Exception {
        press(DOWN, DOWN);
        assertEquals(25, run(shot(), 110, 216, GREEN));
        press(LEFT, LEFT, LEFT, LEFT, LEFT, LEFT);
        assertEquals(0, GMIDlet.volumeLevel);
        assertEquals(0, run(shot(), 110, 216, GREEN));
        press(RIGHT, RIGHT, RIGHT);
        assertEquals(3, GMIDlet.volumeLevel);
        assertEquals(15, run(shot(), 110, 216, GREEN));
        press(SELECT, LEFT);
        assertFalse(GMIDlet.gameScreen.soundOn);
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
        assertTrue(white(top, 60, 260, 60, 80));
        assertFalse(white(top, 0, 58, 0, 220) || white(top, 262, 320, 0, 220));
        press(UP);
        assertTrue(same(top, shot()));
        press(DOWN);
        assertFalse(same(top, shot()));
        press(DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN);
        Image end = shot();
        press(DOWN);
        assertTrue(same(end, shot()));
        press(POUND);
        assertEquals(1004, GMIDlet.gameScreen.state);
    }

    @Test
    public void test06AboutPageShowsItsTextAndGoesBack() throws Exception {
        press(DOWN, DOWN, DOWN, DOWN, SELECT);
        assertEquals(1008, GMIDlet.gameScreen.state);
        assertTrue(white(shot(), 60, 260, 60, 80));
        press(LEFT_SOFT);
        assertEquals(1008, GMIDlet.gameScreen.state);
        press(POUND);
        assertEquals(1004, GMIDlet.gameScreen.state);
    }
}
