/**
 * Key codes the screens compare against. GMIDlet's constructor assigns every one of them before
 * any screen takes a key.
 */
public final class Const {
    public static int KEY_1;
    public static int KEY_2;
    public static int KEY_3;
    public static int KEY_4;
    public static int KEY_5;
    public static int KEY_6;
    public static int KEY_7;
    public static int KEY_8;
    public static int KEY_9;
    public static int KEY_10;
    public static int KEY_11;
    public static int KEY_12;
    public static int KEY_13;
    public static int KEY_14;
    public static int KEY_15;
    public static int KEY_16;
    public static int KEY_17;
    public static int KEY_18;
    public static int KEY_19;
}
