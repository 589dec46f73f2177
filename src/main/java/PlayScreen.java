import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The race: three laps, clockwise, of an oval circuit drawn with Graphics primitives. The chosen
 * car's engine, top-speed and handling ratings set its acceleration, top speed and turn rate, and
 * the sand off the track holds it to a third of its top speed. TickTask steps it every 40 ms
 * while it is shown, started and not paused; GameScreen's frameCounter counts those steps as the
 * race clock.
 */
public final class PlayScreen extends Canvas {
    private static final int LAPS = 3;
    private static final int CENTER_X = 160;
    private static final int CENTER_Y = 120;
    private static final int OUTER_RX = 150;
    private static final int OUTER_RY = 105;
    private static final int INNER_RX = 90;
    private static final int INNER_RY = 50;
    private static final int SAND = 0xC8A064;
    public boolean paused;
    private boolean running = true;
    private boolean accelerating;
    private boolean steeringLeft;
    private boolean steeringRight;
    private final double acceleration;
    private final double topSpeed;
    private final double turnRate;
    /** On the grid just behind the start/finish line, heading west; heading is in degrees, 0 east, 90 south. */
    private double x = CENTER_X + 10;
    private double y = CENTER_Y + (INNER_RY + OUTER_RY) / 2;
    private double heading = 180;
    private double speed;
    /**
     * Lap counting: quadrants around the centre, numbered in the race direction (0 bottom-left,
     * 1 top-left, 2 top-right, 3 bottom-right). Each move to the next one adds to progress and
     * each move back takes one off; the first crossing of the line gives 1 and every full circuit
     * after it 4 more.
     */
    private int quadrant = 3;
    private int progress;
    private int lap;

    public PlayScreen() {
        setFullScreenMode(true);
        int car = GMIDlet.gameScreen.characterIndex;
        acceleration = 0.04 + 0.02 * GameText.carEngine[car];
        topSpeed = 2 + 0.5 * GameText.carTopSpeed[car];
        turnRate = 2 + GameText.carHandling[car];
    }

    public void start() {
        running = true;
    }

    public void stop() {
        running = false;
    }

    void tick() {
        if (!running || paused) {
            return;
        }
        GMIDlet.gameScreen.frameCounter++;
        if (steeringLeft) {
            heading -= turnRate;
        }
        if (steeringRight) {
            heading += turnRate;
        }
        speed = accelerating ? Math.min(speed + acceleration, topSpeed) : Math.max(speed - 0.1, 0);
        double dx = x - CENTER_X;
        double dy = y - CENTER_Y;
        boolean onTrack = dx * dx / (OUTER_RX * OUTER_RX) + dy * dy / (OUTER_RY * OUTER_RY) <= 1
                && dx * dx / (INNER_RX * INNER_RX) + dy * dy / (INNER_RY * INNER_RY) >= 1;
        if (!onTrack) {
            speed = Math.min(speed, topSpeed / 3);
        }
        x = Math.min(Math.max(x + speed * Math.cos(Math.toRadians(heading)), 0), 2 * CENTER_X);
        y = Math.min(Math.max(y + speed * Math.sin(Math.toRadians(heading)), 0), 2 * CENTER_Y);

        int q = x < CENTER_X ? (y < CENTER_Y ? 1 : 0) : (y < CENTER_Y ? 2 : 3);
        if (q == (quadrant + 1) % 4) {
            progress++;
        } else if (q == (quadrant + 3) % 4) {
            progress--;
        }
        quadrant = q;
        if ((progress - 1) / 4 > lap) {
            lap++;
        }
        if (lap == LAPS) {
            finish();
        }
    }

    /** Hands the results to GameScreen: a faster race scores more. */
    private void finish() {
        running = false;
        GameScreen screen = GMIDlet.gameScreen;
        screen.score = 200000 / (screen.frameCounter + 1);
        screen.raceTimeText = raceTime();
        screen.scoreText = String.valueOf(screen.score);
        screen.state = GameScreen.STATE_GAMEOVER;
        GMIDlet.display.setCurrent(screen);
    }

    /** Seconds with one decimal: a tick is 40 ms, four tenths in ten ticks. */
    private static String raceTime() {
        int tenths = GMIDlet.gameScreen.frameCounter * 4 / 10;
        return tenths / 10 + "." + tenths % 10;
    }

    protected void paint(Graphics g) {
        g.setColor(SAND);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0x606060);
        g.fillArc(CENTER_X - OUTER_RX, CENTER_Y - OUTER_RY, 2 * OUTER_RX, 2 * OUTER_RY, 0, 360);
        g.setColor(SAND);
        g.fillArc(CENTER_X - INNER_RX, CENTER_Y - INNER_RY, 2 * INNER_RX, 2 * INNER_RY, 0, 360);
        g.setColor(0xFFFFFF);
        g.fillRect(CENTER_X - 2, CENTER_Y + INNER_RY, 4, OUTER_RY - INNER_RY);
        // the car: a triangle pointing along its heading
        double c = Math.cos(Math.toRadians(heading));
        double s = Math.sin(Math.toRadians(heading));
        g.setColor(0xFF0000);
        g.fillTriangle((int) (x + 9 * c), (int) (y + 9 * s), (int) (x - 6 * c + 5 * s), (int) (y - 6 * s - 5 * c),
                (int) (x - 6 * c - 5 * s), (int) (y - 6 * s + 5 * c));
        GMIDlet.font.drawString(g, "LAP " + Math.min(lap + 1, LAPS) + "/" + LAPS, 2, 0, Graphics.LEFT | Graphics.TOP);
        GMIDlet.font.drawString(g, raceTime(), getWidth() / 2, 0, Graphics.HCENTER | Graphics.TOP);
        GMIDlet.font.drawString(g, (int) (speed * 20) + " " + GameText.speedUnit, getWidth() - 2, 0, Graphics.RIGHT
                | Graphics.TOP);
        GMIDlet.font.drawString(g, GameText.pauseLabel, getWidth(), getHeight(), Graphics.RIGHT | Graphics.BOTTOM);
    }

    protected void keyPressed(int keyCode) {
        if ((keyCode == Const.KEY_SOFT_LEFT) || (keyCode == Const.KEY_SOFT_LEFT_ALT) || (keyCode == KEY_STAR)
                || (keyCode == Const.KEY_SOFT_RIGHT) || (keyCode == Const.KEY_SOFT_RIGHT_ALT)
                        || (keyCode == KEY_POUND)) {
            paused = true;
            GMIDlet.gameScreen.state = GameScreen.STATE_GAMEPAUSE;
            GMIDlet.display.setCurrent(GMIDlet.gameScreen);
        } else {
            steer(keyCode, true);
        }
    }

    protected void keyReleased(int keyCode) {
        steer(keyCode, false);
    }

    /** 2 accelerates, 4 and 6 steer, 1 and 3 steer and accelerate; the codes paired with them too. */
    private void steer(int keyCode, boolean held) {
        if ((keyCode == Const.KEY_UP) || (keyCode == Const.KEY_NUM_UP) || (keyCode == Const.KEY_QWERTY_UP)) {
            accelerating = held;
        } else if ((keyCode == Const.KEY_LEFT) || (keyCode == Const.KEY_NUM_LEFT)
                || (keyCode == Const.KEY_QWERTY_LEFT)) {
            steeringLeft = held;
        } else if ((keyCode == Const.KEY_RIGHT) || (keyCode == Const.KEY_NUM_RIGHT)
                || (keyCode == Const.KEY_QWERTY_RIGHT)) {
            steeringRight = held;
        } else if (keyCode == KEY_NUM1) {
            steeringLeft = held;
            accelerating = held;
        } else if (keyCode == KEY_NUM3) {
            steeringRight = held;
            accelerating = held;
        }
    }

    protected void showNotify() {
        GMIDlet.resumeMusic();
    }

    /** Keys held when the screen is left are let go, so the race does not drive on by itself. */
    protected void hideNotify() {
        accelerating = false;
        steeringLeft = false;
        steeringRight = false;
        GMIDlet.stopMusic();
    }
}
