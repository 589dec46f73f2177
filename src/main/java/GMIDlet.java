/*
 * Serves as the MIDlet entry point: it builds the shared font and screens, keeps them in static
 * fields that other classes read, shows the game screen, and runs a TickTask on a fixed 40 ms
 * timer. The lifecycle callbacks pass show and hide notices on to whichever of the game, play or
 * scoreboard screens is current. It also owns the single background-music player. startMusic
 * prepares the player, resumeMusic and stopMusic start and stop it, and destroyApp cancels the
 * timer and closes the player.
 */
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public class GMIDlet extends MIDlet {
    public static GMIDlet midlet;
    public static Display display;
    public static GameScreen gameScreen;
    public static TextPainter font;
    public static MenuScreen menuScreen;
    public static ScoreboardCanvas scoreboardScreen;
    public static PlayScreen playScreen;
    public static Timer timer;
    private static Player player;
    public static VolumeControl volumeControl;
    /**
     * Kept in the range 0 to 5 by the arrow keys on the game screen's sound row. The player volume
     * is volumeLevel * 20, so the default 5 gives 100.
     */
    public static int volumeLevel = 5;
    
    public GMIDlet() {
        // This must be set before the GameScreen is built, because GameScreen's constructor calls
        // GMIDlet.midlet.startMusic().
        midlet = this;
        Const.KEY_UP = -1;
        Const.KEY_DOWN = -2;
        Const.KEY_LEFT = -3;
        Const.KEY_RIGHT = -4;
        Const.KEY_FIRE = -5;
        Const.KEY_SOFT_LEFT = -6;
        Const.KEY_SOFT_RIGHT = -7;
        Const.KEY_QWERTY_UP = 116;
        Const.KEY_QWERTY_DOWN = 98;
        Const.KEY_QWERTY_LEFT = 102;
        Const.KEY_QWERTY_RIGHT = 104;
        Const.KEY_QWERTY_FIRE = 103;
        // The keypad digits 2, 8, 4, 6 and 5 are a second set of direction and fire keys, beside
        // the device codes and the QWERTY codes above.
        Const.KEY_NUM_UP = Canvas.KEY_NUM2;
        Const.KEY_NUM_DOWN = Canvas.KEY_NUM8;
        Const.KEY_NUM_LEFT = Canvas.KEY_NUM4;
        Const.KEY_NUM_RIGHT = Canvas.KEY_NUM6;
        Const.KEY_NUM_FIRE = Canvas.KEY_NUM5;
        Const.KEY_SOFT_LEFT_ALT = 10000;
        Const.KEY_SOFT_RIGHT_ALT = 10000;
        
        try {
            font = TextPainter.createFont("/font/17y_Fugu.fnt", 17);
        } catch (Exception e) {
            System.out.println("create is error");
        }
        
        menuScreen = new MenuScreen();
        gameScreen = new GameScreen();
        try {
            if (display == null) {
                display = Display.getDisplay(this);
            }
            display.setCurrent(gameScreen);
        } catch (Exception e) {
            System.out.println("start up exception." + e);
        }
        if (timer == null) {
            timer = new Timer();
        }
        // The task runs once at once and then every 40 ms, which is 25 times a second. The timer
        // is static and is reused if one already exists.
        timer.schedule(new TickTask(), 0L, 40L);
    }
    
    public void startApp() {
        Displayable current = display.getCurrent();
        // Only the screen currently shown is notified. On the first start the emulator has not yet
        // shown the game screen the constructor set, so getCurrent is still null and the game
        // screen is notified.
        if (current == gameScreen || current == null) {
            gameScreen.showNotify();
        } else if (current == playScreen) {
            playScreen.showNotify();
        } else if (current == scoreboardScreen) {
            scoreboardScreen.showNotify();
        }
        
    }
    
    public void pauseApp() {
        Displayable current = display.getCurrent();
        if (current == playScreen) {
            // The play screen is marked paused so it stays paused when shown again. Only the pause
            // menu's continue option or resumeGame clear the flag.
            playScreen.paused = true;
            playScreen.hideNotify();
        } else if (current == gameScreen) {
            gameScreen.hideNotify();
        } else if (current == scoreboardScreen) {
            scoreboardScreen.hideNotify();
        }
        
    }
    
    public void destroyApp(boolean unconditional) {
        if (timer != null) {
            timer.cancel();
            // A cancelled Timer cannot take new tasks, so nulling it lets a later constructor
            // create a fresh one.
            timer = null;
        }
        stopMusic();
        if (player != null) {
            player.close();
        }
    }
    
    public final void startMusic() {
        try {
            // The player is only made ready here and is started later by resumeMusic. Any failure
            // is swallowed, so player may stay null, which resumeMusic and stopMusic both check.
            player = Manager.createPlayer(getClass().getResourceAsStream("/sound/bg.mid"), "audio/midi");
            player.prefetch();
            player.realize();
            // A loop count of -1 repeats the MIDI track without end.
            player.setLoopCount(-1);
            volumeControl = (VolumeControl)player.getControl("VolumeControl");
            volumeControl.setLevel(volumeLevel * 20);
        } catch (Exception ex) {
        }
    }
    
    public static void resumeMusic() {
        if (gameScreen.soundOn) {
            try {
                if (player == null) {
                    return;
                }
                
                // This runs on every GameScreen paint. Calling start on an already started player
                // returns at once.
                player.start();
            } catch (Exception e) {
            }
        }
    }
    
    public static void stopMusic() {
        if (player == null) {
            return;
        }
        
        try {
            // soundOn is not changed here, so the next resumeMusic plays the track again if sound
            // is still on.
            player.stop();
        } catch (Exception e) {
        }
    }
}
