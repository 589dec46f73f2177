/*
 * Holds the game's shared text and layout values as static fields: menu entries, soft-key labels,
 * table headers, car names with parallel rating arrays, and the long help and about texts read by
 * the drawing screens. The screen size, center, error and status fields are declared but not
 * assigned in this class. The one method loads an image resource, logging each attempt with a
 * running number and giving null instead of an exception when loading fails.
 */
import javax.microedition.lcdui.Image;

public final class GameText {

    public static int screenWidth;
    public static int screenHeight;
    public static int centerX;
    public static int centerY;
    public static String errorText;
    public static String statusText;

    public static String gameName =
        "BajaBuggy";

    public static String[] mainMenuItems = new String[] {
        "Start Game",
        "Instructions",
        "Sound On",
        "Top Score",
        "Global Scorecard",
        "About Sandcastle Games",
        "Exit"
    };

    public static String[] pauseMenuItems = new String[] {
        "Continue",
        "New Game",
        "Main  Menu",
        "Exit"
    };

    /**
     * Each soft-key label names its key in parentheses, # or *; ScoreboardCanvas.keyPressed leaves
     * on the pound key, which matches the # in backLabel.
     */
    public static String backLabel =
        "Back(#)";
    public static String pauseLabel =
        "pause";
    public static String continueLabel =
        "Continue(*)";
    public static String submitLabel =
        "Submit(#)";
    public static String menuLabel =
        "Menu(*)";
    public static String yesLabel =
        "YES(#)";
    public static String noLabel =
        "NO(*)";
    public static String soundOnLabel =
        "Sound On";
    public static String soundOffLabel =
        "Sound Off";
    public static String rankHeader =
        "Rank";
    public static String nameHeader =
        "Name";
    public static String scoreHeader =
        "Score";
    public static String loadingText =
        "Loading...";

    public static String[] carNames = new String[] {
        "SAND RAIL",
        "BUSH ROVER",
        "X-MAX"
    };
    public static String engineLabel =
        "Engine:";
    public static String topSpeedLabel =
        "Top-speed:";
    public static String handlingLabel =
        "Handling:";
    public static String pressOkText =
        "press OK";
    /**
     * Engine, top-speed and handling ratings are indexed like carNames, so index 1 gives BUSH
     * ROVER engine 4, top speed 5 and handling 3; keep all three arrays as long as carNames so
     * each car has every rating.
     */
    public static int[] carEngine = new int[] {
        3, 4, 4
    };
    public static int[] carTopSpeed = new int[] {
        2, 5, 5
    };
    public static int[] carHandling = new int[] {
        5, 3, 4
    };
    public static String speedUnit =
        "MPH";

    public static String instructionsText =
        "Press 4 & 6 on your  mobile keypad to control your race car and keep 2 pressed to accelerate. If you are an expert driver, press 1 & 3 to auto accelerate while turning. You have 3 laps to set the best time and grab a place on the podium. Good luck and keep the adrenaline pumping.";
    public static String aboutText =
        "Did you know that Fugu is a fatal delicacy? Now experience the same heart pounding but yet deliciously prepared menu of games @ www.sandcastlegames.example. What r u waiting for? Get Hooked!";
    public static String scorecardNote =
        "Retrieval of Global Scorecard depends on carrier network and handset compatibility.";
    public static String submitNote =
        "Submit your score to compete with gamers all around the globe.(This feature will depend on carrier networks and handset compatibility.";
    public static String scorecardTitle =
        "SCORECARD";
    public static String raceTimeLabel =
        "RACE TIME:";
    public static String scoreLabel =
        "SCORE:";
    /**
     * Counts load attempts rather than successes, because it is incremented before createImage
     * runs, so a failed load still takes the next number.
     */
    private static int loadCount = 0;

    /**
     * Any exception from createImage is caught and logged under the current count, and the method
     * then falls through to return null, so callers must handle a null image.
     */
    public static Image loadImage(String path) {
        try {
            loadCount++;

            Image img = Image.createImage(path);
            System.out.println(loadCount + "." + path + "\t loaded");
            return img;
        } catch (Exception e) {
            System.out.println(loadCount + "." + path + "\t load failed");
        }
        return null;
    }
}
