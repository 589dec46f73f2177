/**
 * The back keys ScoreboardCanvas takes: the right soft key and the code GameScreen pairs with it.
 * Read on the first key press, after GMIDlet has assigned Const.
 */
public final class GameKeys {
    public static int rightSoftKey = Const.KEY_7;
    public static int backKey = Const.KEY_19;
}
