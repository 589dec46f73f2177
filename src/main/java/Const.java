/**
 * Key codes the screens compare against. GMIDlet's constructor assigns every one of them before
 * any screen takes a key. Each action has three codes: the handset's own (the arrows, fire and the
 * soft keys), a QWERTY letter (T, B, F, H around G) or keypad digit (2, 8, 4, 6 around 5), and
 * for the soft keys a second handset code.
 */
public final class Const {
    public static int KEY_UP;
    public static int KEY_DOWN;
    public static int KEY_LEFT;
    public static int KEY_RIGHT;
    public static int KEY_FIRE;
    public static int KEY_SOFT_LEFT;
    public static int KEY_SOFT_RIGHT;
    public static int KEY_QWERTY_UP;
    public static int KEY_QWERTY_DOWN;
    public static int KEY_QWERTY_LEFT;
    public static int KEY_QWERTY_RIGHT;
    public static int KEY_QWERTY_FIRE;
    public static int KEY_NUM_UP;
    public static int KEY_NUM_DOWN;
    public static int KEY_NUM_LEFT;
    public static int KEY_NUM_RIGHT;
    public static int KEY_NUM_FIRE;
    public static int KEY_SOFT_LEFT_ALT;
    public static int KEY_SOFT_RIGHT_ALT;
}
