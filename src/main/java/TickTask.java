import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;

/**
 * GMIDlet's 40 ms tick. GameScreen changes state only in paint(), so every tick repaints the
 * current canvas; while the race is shown, it is stepped first.
 */
public final class TickTask extends TimerTask {
    public void run() {
        Displayable current = GMIDlet.display.getCurrent();
        if (current != null && current == GMIDlet.playScreen) {
            GMIDlet.playScreen.tick();
        }
        if (current instanceof Canvas) {
            ((Canvas) current).repaint();
        }
    }
}
