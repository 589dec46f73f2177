/*
 * Runs the game's front end as one full-screen Canvas driven by the int field state: a loading
 * bar, a sound prompt, an intro, the main menu, info and scoreboard pages, car selection, the
 * hand-off to the play screen, game over, the scorecard and a submit prompt. paint draws the
 * branch for the current state and also moves the timed states forward, while keyPressed changes
 * the state and the menu and car indices. Images are loaded lazily the first time a branch needs
 * them, and releaseImages drops them before play starts. Layout values and labels are shared
 * through GameText, and screens, font, music and volume through GMIDlet. The five saved scoreboard
 * entries are parsed from MenuScreen.gameData when the screen is built.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Canvas {

    /**
     * Each code names one screen of the front end. state picks which branch paint draws and how
     * keyPressed reacts, and it starts at STATE_LOADING.
     */
    private static final int STATE_LOADING = 1001;
    private static final int STATE_ASK_TO_SOUND = 1002;
    private static final int STATE_INTRO = 1003;
    static final int STATE_MAINMENU = 1004;
    private static final int STATE_INSTRUCTIONS = 1005;
    private static final int STATE_SCOREBOARD = 1006;
    private static final int STATE_GLOBALSCORECARD = 1007;
    private static final int STATE_ABOUT = 1008;
    static final int STATE_GAMEPAUSE = 1009;
    private static final int STATE_SELECTCHAR = 1010;
    private static final int STATE_LOADPLAYSCREEN = 1011;
    private static final int STATE_SHOWPLAYSCREEN = 1012;
    static final int STATE_GAMEOVER = 1013;
    private static final int STATE_SCORECARD = 1014;
    private static final int STATE_SUBMITSCORE = 1015;
    public int state = STATE_LOADING;
    /**
     * The gap, in pixels, between the bottom edge of the loading image and the top of the loading
     * bar.
     */
    private int loadBarOffset = 10;
    /**
     * This one slot holds, in turn, the loading picture, the sound prompt and the intro picture.
     * paint loads each only while the slot is null, so releaseLoadingImage must clear it between
     * those states.
     */
    private Image loadingImage;
    /**
     * The selected main menu row, wrapped to the range 0 to mainMenuItems.length - 1. Rows 0 to 6
     * map to the fire-key actions.
     */
    private int menuIndex;
    /**
     * Counts paints in STATE_LOADPLAYSCREEN up to 20. In STATE_SHOWPLAYSCREEN it becomes a
     * once-only flag: 0 means the play screen is not created yet.
     */
    private int animCounter = 0;
    /**
     * The five local scoreboard entries, ranked by index. A score of 0 marks an empty slot and is
     * drawn as "---".
     */
    public int[] scores = new int[5];
    public String[] names = new String[]{"A", "B", "C", "D", "E"};
    private Image btnNormalImage;
    private Image btnSelectedImage;
    private Image arrowLeftImage;
    private Image arrowRightImage;
    private Image gameOverImage;
    public Image menuBackground;
    private Image volumeOffImage;
    private Image volumeOnImage;
    public int score;
    /**
     * Counts paints from 0 up to 2000 and then wraps to 0. Its parity paces the loading bar.
     */
    private int tickCounter = 0;
    /**
     * Progress of the loading bar. It is reset when loading ends and again when the play screen is
     * created.
     */
    public int frameCounter = 0;
    /**
     * The selected pause menu row, wrapped the same way as menuIndex.
     */
    private int optionIndex = 0;
    /**
     * The chosen car, cycled from 0 to 2 by the left and right keys. It indexes sprites and the
     * GameText car name and stat tables.
     */
    public int characterIndex = 0;
    private Image[] sprites;
    private Image[] barImages;
    /**
     * The player's sound choice. GMIDlet.resumeMusic starts the player only while this is true.
     */
    public boolean soundOn = true;
    // the final text for score card
    String raceTimeText = "12.2";
    String scoreText = "323";
    
    public GameScreen() {
        // Full-screen mode lets the soft-key labels be drawn on the bottom line of the canvas
        // itself.
        setFullScreenMode(true);
        
        // read saved game data
        MenuScreen.loadData();
        // parse the saved records
        if ((MenuScreen.gameData != null) && (!MenuScreen.gameData.equals(""))) {
            // The record reads
            // name@score/name*score~name^score(name)score!name#score%error&status$. Each field
            // runs from after one delimiter to the first occurrence of the next. For example,
            // "Ann@40/Bo*30~Cy^20(Di)10!Ed#5%x&y$" gives names "Ann" to "Ed", scores 40, 30, 20,
            // 10 and 5, errorText "x" and statusText "y". A missing delimiter or a non-numeric
            // score throws and is only printed. Entries parsed before the failure keep their new
            // values, and the rest keep their defaults.
            try {
                names[0] = MenuScreen.gameData.substring(0, MenuScreen.gameData.indexOf('@'));
                scores[0] = Integer.parseInt(MenuScreen.gameData
                        .substring(MenuScreen.gameData.indexOf('@') + 1, MenuScreen.gameData.indexOf('/')));
                names[1] = MenuScreen.gameData.substring(MenuScreen.gameData.indexOf('/') + 1, MenuScreen.gameData
                        .indexOf('*'));
                scores[1] = Integer.parseInt(MenuScreen.gameData
                        .substring(MenuScreen.gameData.indexOf('*') + 1, MenuScreen.gameData.indexOf('~')));
                names[2] = MenuScreen.gameData.substring(MenuScreen.gameData.indexOf('~') + 1, MenuScreen.gameData
                        .indexOf('^'));
                scores[2] = Integer.parseInt(MenuScreen.gameData
                        .substring(MenuScreen.gameData.indexOf('^') + 1, MenuScreen.gameData.indexOf('(')));
                names[3] = MenuScreen.gameData.substring(MenuScreen.gameData.indexOf('(') + 1, MenuScreen.gameData
                        .indexOf(')'));
                scores[3] = Integer.parseInt(MenuScreen.gameData
                        .substring(MenuScreen.gameData.indexOf(')') + 1, MenuScreen.gameData.indexOf('!')));
                names[4] = MenuScreen.gameData.substring(MenuScreen.gameData.indexOf('!') + 1, MenuScreen.gameData
                        .indexOf('#'));
                scores[4] = Integer.parseInt(MenuScreen.gameData
                        .substring(MenuScreen.gameData.indexOf('#') + 1, MenuScreen.gameData.indexOf('%')));
                GameText.errorText = MenuScreen.gameData.substring(MenuScreen.gameData.indexOf('%') + 1,
                        MenuScreen.gameData.indexOf('&'));
                GameText.statusText = MenuScreen.gameData.substring(MenuScreen.gameData.indexOf('&') + 1,
                        MenuScreen.gameData.indexOf('$'));
                
                System.out.println("gameData:" + MenuScreen.gameData);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        // prepare background music
        GMIDlet.midlet.startMusic();
        // load loading screen image
        loadingImage = GameText.loadImage("/loading.png");
    }
    
    // release loading image from memory
    private void releaseLoadingImage() {
        // Clearing the shared slot makes paint's lazy load fetch the next state's own image.
        // System.gc is only a hint to reclaim the old one.
        if (loadingImage != null) {
            loadingImage = null;
            System.gc();
        }
    }
    
    /**
     * Loads the menu background, button and volume images on first use and then draws each item.
     * Rows sit 28 px apart from y 55, and each button is centred 2 px below its text, so item 2
     * has its text at y 111 and its button at y 113. The selected row differs only in its button
     * image. paint's main-menu branch draws the volume images right after this call, so it relies
     * on them being loaded here.
     */
    private void drawMenu(Graphics g, String[] menuItems, int currentIndex, int offsetY) {
        // load background
        if (menuBackground == null)
            menuBackground = GameText.loadImage("/menu.png");
        
        // load selector images
        if (btnNormalImage == null) {
            btnNormalImage = GameText.loadImage("/menu_btn0.png");
        }
        if (btnSelectedImage == null) {
            btnSelectedImage = GameText.loadImage("/menu_btn1.png");
        }
        if (volumeOffImage == null) {
            volumeOffImage = GameText.loadImage("/vol0.png");
        }
        if (volumeOnImage == null) {
            volumeOnImage = GameText.loadImage("/vol1.png");
        }
        
        g.drawImage(menuBackground, 0, 0, Graphics.LEFT | Graphics.TOP);
        // draw menu items & selector
        for (int i = 0; i < menuItems.length; i++) {
            // selector draw
            if (i == currentIndex) {
                g.drawImage(btnSelectedImage, GameText.centerX, 55 + i * 28 + 2, Graphics.HCENTER
                        | Graphics.VCENTER);
                GMIDlet.font.drawString(g, menuItems[i], GameText.centerX, 55 + i * 28, Graphics.HCENTER
                        | Graphics.VCENTER);
            }
            // item draw
            else {
                g.drawImage(btnNormalImage, GameText.centerX, 55 + i * 28 + 2, Graphics.HCENTER
                        | Graphics.VCENTER);
                // call function the draw text
                GMIDlet.font.drawString(g, menuItems[i], GameText.centerX, 55 + i * 28, Graphics.HCENTER
                        | Graphics.VCENTER);
            }
        }
    }
    
    /**
     * Drops every lazily loaded menu, arrow, sprite and bar image so paint reloads them on next
     * use. loadingImage and gameOverImage are left as they are. It is called while the play screen
     * loads and when play is continued from the pause menu.
     */
    private void releaseImages() {
        // release all images from memory
        if (menuBackground != null)
            menuBackground = null;
        if (btnNormalImage != null)
            btnNormalImage = null;
        if (btnSelectedImage != null)
            btnSelectedImage = null;
        if (volumeOffImage != null)
            volumeOffImage = null;
        if (volumeOnImage != null)
            volumeOnImage = null;
        if (arrowLeftImage != null)
            arrowLeftImage = null;
        if (arrowRightImage != null)
            arrowRightImage = null;
        if (sprites != null) {
            for (int i = 0; i < sprites.length; i++) {
                sprites[i] = null;
            }
            sprites = null;
        }
        if (barImages != null) {
            for (int i = 0; i < barImages.length; i++) {
                barImages[i] = null;
            }
            barImages = null;
        }
        System.gc();
    }
    
    /**
     * Draws a black strip one font line high along the bottom, with the back label in the
     * bottom-right corner. The pages that use it go back with the right soft key.
     */
    public static void drawFooter(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, GameText.screenHeight - GMIDlet.font.getLineHeight(), GameText.screenWidth, GMIDlet.font
                .getLineHeight());
        // draw footer labels
        GMIDlet.font.drawString(g, GameText.backLabel, GameText.screenWidth, GameText.screenHeight, Graphics.RIGHT
                | Graphics.BOTTOM);
    }
    
    public final void paint(Graphics g) {
        // Sizes are read on every paint so layout follows the current canvas size.
        GameText.screenWidth = getWidth();
        GameText.screenHeight = getHeight();
        GameText.centerX = GameText.screenWidth / 2;
        GameText.centerY = GameText.screenHeight / 2;
        if (tickCounter < 2000)
            tickCounter++;
        else
            tickCounter = 0;
        // resume sound when screen is set 
        if ((state != STATE_LOADING) && (state != STATE_ASK_TO_SOUND)) {
            // Because this runs on every paint, music that hideNotify stopped comes back as soon
            // as this canvas paints again with sound on.
            GMIDlet.resumeMusic();
        }
        switch (state) {
            case STATE_LOADING:
                // draw loading screen
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, GameText.screenWidth, GameText.screenHeight);
                g.drawImage(loadingImage, GameText.centerX, GameText.centerY, Graphics.HCENTER
                        | Graphics.VCENTER);
                // draw loading bar
                if ((tickCounter % 2) == 0)
                    frameCounter++;
                // frameCounter grows once every two paints. The fill is frameCounter * 5 px wide,
                // so 22 gives 110 px, just inside the 111 px outline. At 23 the bar is no longer
                // drawn and the prompt state takes over.
                if (frameCounter <= 22) {
                    g.setColor(0x000000);
                    // The bar lines up with the loading image's left edge and sits loadBarOffset
                    // pixels below its bottom edge.
                    g.drawRect(GameText.centerX - loadingImage.getWidth() / 2, GameText.centerY + loadingImage
                            .getHeight() / 2 + loadBarOffset, 111, 8);
                    g.setColor(0xFF0000);
                    g.fillRect(GameText.centerX - loadingImage.getWidth() / 2 + 1, GameText.centerY + loadingImage
                            .getHeight() / 2 + loadBarOffset + 1, frameCounter * 5, 7);
                } else {
                    frameCounter = 0;
                    // The next paint loads the sound image into loadingImage, because
                    // releaseLoadingImage has just emptied the slot.
                    state = STATE_ASK_TO_SOUND;
                    // release previous image from memory
                    releaseLoadingImage();
                }
                break;
            // Yes goes on the left soft key and No on the right, matching the two branches in
            // keyPressed that leave this state.
            case STATE_ASK_TO_SOUND:
                // draw question asking sound
                g.setColor(255, 255, 255);
                g.fillRect(0, 0, GameText.screenWidth, GameText.screenHeight);
                // load sound image
                if (loadingImage == null)
                    loadingImage = GameText.loadImage("/sound.png");
                
                g.drawImage(loadingImage, GameText.centerX, GameText.centerY, Graphics.HCENTER
                        | Graphics.VCENTER);
                
                // draw labels
                g.setColor(0x000000);
                g.fillRect(0, GameText.screenHeight - GMIDlet.font.getLineHeight(), GameText.screenWidth, GMIDlet.font
                        .getLineHeight());
                GMIDlet.font.drawString(g, GameText.yesLabel, 1, GameText.screenHeight, Graphics.LEFT | Graphics.BOTTOM);
                GMIDlet.font.drawString(g, GameText.noLabel, GameText.screenWidth, GameText.screenHeight,
                        Graphics.RIGHT | Graphics.BOTTOM);
                break;
            // The slot is empty here because both answers to the sound prompt release it. The fire
            // key moves on to the main menu.
            case STATE_INTRO:
                // only load if not loaded
                if (loadingImage == null)
                    loadingImage = GameText.loadImage("/intro.png");
                g.drawImage(loadingImage, 0, 0, Graphics.LEFT | Graphics.TOP);
                break;
            case STATE_MAINMENU:
                // Menu item 2's text follows soundOn, so the label reflects the toggle made with
                // the fire key.
                if (soundOn)
                    GameText.mainMenuItems[2] = GameText.soundOnLabel;
                else
                    GameText.mainMenuItems[2] = GameText.soundOffLabel;
                drawMenu(g, GameText.mainMenuItems, menuIndex, 55);
                // draw the volume
                if (soundOn) {
                    // The off gauge is drawn in full, then the on gauge is clipped to volumeLevel
                    // * 5 px, so level 3 shows 15 px of it. The clip is then reset to the whole
                    // screen so later drawing is not cut off.
                    g.drawImage(volumeOffImage, GameText.screenWidth / 2 + 47, 104, Graphics.LEFT | Graphics.TOP);
                    g.setClip(GameText.screenWidth / 2 + 47 + 9, 105, GMIDlet.volumeLevel * 5, 15);
                    g.drawImage(volumeOnImage, GameText.screenWidth / 2 + 47 + 9, 105, Graphics.LEFT | Graphics.TOP);
                    g.setClip(0, 0, GameText.screenWidth, GameText.screenHeight);
                }
                break;
            case STATE_INSTRUCTIONS:
                // These pages are entered only from the main menu, where drawMenu has already
                // loaded menuBackground.
                g.drawImage(menuBackground, 0, 0, Graphics.LEFT | Graphics.TOP);
                // The text scrolls by Paragraph.scrollOffset, which the up and down keys change on
                // this page.
                Paragraph.drawParagraph(g, GameText.instructionsText, 60, 8, 18, 200, GMIDlet.font,
                        Graphics.TOP | Graphics.LEFT, 0xFFFFFF);
                drawFooter(g);
                break;
            case STATE_ABOUT:
                g.drawImage(menuBackground, 0, 0, Graphics.LEFT | Graphics.TOP);
                Paragraph.drawParagraph(g, GameText.aboutText, 60, 10, 20, 200, GMIDlet.font,
                        Graphics.TOP | Graphics.LEFT, 0xFFFFFF);
                drawFooter(g);
                break;
            case STATE_SCOREBOARD:
                g.drawImage(menuBackground, 0, 0, Graphics.LEFT | Graphics.TOP);
                // Six stripes, each 25 px high, alternate two greys from y 57. Pass i fills row 2i
                // at 57 + 50i and row 2i + 1 at 57 + 25(2i + 1).
                for (int i = 0; i < 3; i++) {
                    g.setColor(0x3E3E3E);
                    g.fillRect(GameText.centerX - 92, 57 + (i * 25) * 2, 184, 25);
                    g.setColor(0x2A2A2A);
                    g.fillRect(GameText.centerX - 92, 57 + (25) * (1 + i * 2), 184, 25);
                }
                // draw dividers
                g.setColor(0xFFFFFF);
                // The 150 px divider runs down all six rows, splitting the rank column from the
                // score column.
                g.fillRect(GameText.centerX, 57, 1, 25 * 6);
                // draw header labels
                GMIDlet.font.drawString(g, GameText.rankHeader, GameText.centerX - 45, 57 + 13, Graphics.HCENTER
                        | Graphics.VCENTER);
                // A y of 57 + 13 = 70 centres the headers in the first row.
                GMIDlet.font.drawString(g, GameText.scoreHeader, GameText.centerX + 45, 57 + 13, Graphics.HCENTER
                        | Graphics.VCENTER);
                // Entry i is centred at 70 + 25(i + 1), the middle of row i + 1. Rank 1 therefore
                // sits at y 95, below the headers.
                for (int i = 0; i < 5; i++) {
                    // draw the labels
                    String score;
                    if (scores[i] == 0)
                        score = "---";
                    else
                        score = String.valueOf(scores[i]);
                    String rank = String.valueOf(i + 1);
                    GMIDlet.font.drawString(g, rank, GameText.centerX - 45, 70 + (25) * (1 + i), Graphics.HCENTER
                            | Graphics.VCENTER);
                    GMIDlet.font.drawString(g, score, GameText.centerX + 45, 70 + (25) * (1 + i), Graphics.HCENTER
                            | Graphics.VCENTER);
                }
                drawFooter(g);
                break;
            // The left soft key continues to the online scoreboard screen and the right soft key
            // goes back to the main menu.
            case STATE_GLOBALSCORECARD:
                g.drawImage(menuBackground, 0, 0, Graphics.LEFT | Graphics.TOP);
                Paragraph.drawParagraph(g, GameText.scorecardNote, 90, 12, 18, 200, GMIDlet.font,
                        Graphics.TOP | Graphics.LEFT, 0xFFFFFF);
                // draw background
                g.setColor(0x000000);
                g.fillRect(0, GameText.screenHeight - GMIDlet.font.getLineHeight(), GameText.screenWidth, GMIDlet.font
                        .getLineHeight());
                // draw labels
                GMIDlet.font.drawString(g, GameText.continueLabel, 1, GameText.screenHeight, Graphics.LEFT
                        | Graphics.BOTTOM);
                GMIDlet.font.drawString(g, GameText.backLabel, GameText.screenWidth, GameText.screenHeight,
                        Graphics.RIGHT | Graphics.BOTTOM);
                break;
            case STATE_GAMEPAUSE:
                // drawMenu reloads any images that releaseImages dropped when play started.
                drawMenu(g, GameText.pauseMenuItems, optionIndex, 55);
                break;
            // The three sprites are s_1 to s_3 and the two bar images are sbar0 and sbar1. Arrow,
            // name and stat positions use sprites[0]'s size for every car.
            case STATE_SELECTCHAR:
                // load background
                if (menuBackground == null)
                    menuBackground = GameText.loadImage("/menu.png");
                // load sprites if not loaded
                if (sprites == null) {
                    sprites = new Image[3];
                    for (int i = 0; i < sprites.length; i++) {
                        sprites[i] = GameText.loadImage("/s_" + (i + 1) + ".png");
                    }
                }
                // load arrow images if not loaded
                if (arrowLeftImage == null)
                    arrowLeftImage = GameText.loadImage("/arrL.png");
                if (arrowRightImage == null)
                    arrowRightImage = GameText.loadImage("/arrR.png");
                // load bar images if not loaded
                if (barImages == null) {
                    barImages = new Image[2];
                    for (int i = 0; i < barImages.length; i++) {
                        barImages[i] = GameText.loadImage("/sbar" + i + ".png");
                    }
                }
                // draw bg
                g.drawImage(menuBackground, 0, 0, Graphics.LEFT | Graphics.TOP);
                // draw current sprite
                g.drawImage(sprites[characterIndex], GameText.centerX, 30 + GMIDlet.font.getLineHeight() - 2,
                        Graphics.HCENTER | Graphics.TOP);
                // draw arrows
                g.drawImage(arrowLeftImage, GameText.centerX - sprites[0].getWidth() / 2 - 10, 30 + GMIDlet.font
                        .getLineHeight()
                        - 2 + sprites[0].getHeight() / 2 - arrowLeftImage.getHeight() / 2, Graphics.HCENTER
                        | Graphics.TOP);
                // The arrows sit beside sprite 0, centred on its height. The left arrow is 10 px
                // outside its left edge and the right arrow 15 px outside its right edge.
                g.drawImage(arrowRightImage, GameText.centerX + sprites[0].getWidth() / 2 + 15, 30 + GMIDlet.font
                        .getLineHeight()
                        - 2 + sprites[0].getHeight() / 2 - arrowLeftImage.getHeight() / 2, Graphics.HCENTER
                        | Graphics.TOP);
                // draw car name
                GMIDlet.font.drawString(g, GameText.carNames[characterIndex], GameText.centerX, 30 + GMIDlet.font
                        .getLineHeight()
                        - 4 + sprites[0].getHeight(), Graphics.HCENTER | Graphics.TOP);
                // draw bars
                GMIDlet.font.drawString(g, GameText.engineLabel, 80, 30 + GMIDlet.font.getLineHeight() * 2 - 6
                        + sprites[0].getHeight(), Graphics.LEFT | Graphics.TOP);
                // For each stat, bar 0 is drawn whole and bar 1 is drawn over it, clipped to width
                // / 5 * stat. A 100 px bar with stat 3 gives 20 * 3 = 60 px. The division happens
                // first, so any remainder of the width is dropped.
                g.drawImage(barImages[0], 160, 30 + GMIDlet.font.getLineHeight() * 2 - 6 + sprites[0].getHeight() + 4,
                        Graphics.LEFT | Graphics.TOP);
                g.setClip(160, 30 + GMIDlet.font.getLineHeight() * 2 - 6 + sprites[0].getHeight() + 4, barImages[0]
                        .getWidth()
                        / 5 * GameText.carEngine[characterIndex], barImages[0].getHeight());
                g.drawImage(barImages[1], 160, 30 + GMIDlet.font.getLineHeight() * 2 - 6 + sprites[0].getHeight() + 4,
                        Graphics.LEFT | Graphics.TOP);
                // The clip is reset after each bar so the next label is not cut off.
                g.setClip(0, 0, GameText.screenWidth, GameText.screenHeight);
                // Each stat row sits one font line height minus 2 px below the one before it.
                GMIDlet.font.drawString(g, GameText.topSpeedLabel, 80, 30 + GMIDlet.font.getLineHeight() * 3 - 8
                        + sprites[0].getHeight(), Graphics.LEFT | Graphics.TOP);
                g.drawImage(barImages[0], 160, 30 + GMIDlet.font.getLineHeight() * 3 - 8 + sprites[0].getHeight() + 4,
                        Graphics.LEFT | Graphics.TOP);
                g.setClip(160, 30 + GMIDlet.font.getLineHeight() * 3 - 8 + sprites[0].getHeight() + 4, barImages[0]
                        .getWidth()
                        / 5 * GameText.carTopSpeed[characterIndex], barImages[0].getHeight());
                g.drawImage(barImages[1], 160, 30 + GMIDlet.font.getLineHeight() * 3 - 8 + sprites[0].getHeight() + 4,
                        Graphics.LEFT | Graphics.TOP);
                g.setClip(0, 0, GameText.screenWidth, GameText.screenHeight);
                GMIDlet.font.drawString(g, GameText.handlingLabel, 80, 30 + GMIDlet.font.getLineHeight() * 4 - 10
                        + sprites[0].getHeight(), Graphics.LEFT | Graphics.TOP);
                g.drawImage(barImages[0], 160, 30 + GMIDlet.font.getLineHeight() * 4 - 10 + sprites[0].getHeight() + 4,
                        Graphics.LEFT | Graphics.TOP);
                g.setClip(160, 30 + GMIDlet.font.getLineHeight() * 4 - 10 + sprites[0].getHeight() + 4, barImages[0]
                        .getWidth()
                        / 5 * GameText.carHandling[characterIndex], barImages[0].getHeight());
                g.drawImage(barImages[1], 160, 30 + GMIDlet.font.getLineHeight() * 4 - 10 + sprites[0].getHeight() + 4,
                        Graphics.LEFT | Graphics.TOP);
                g.setClip(0, 0, GameText.screenWidth, GameText.screenHeight);
                break;
            case STATE_LOADPLAYSCREEN:
                // draw black screen with loading text
                g.setColor(0x000000);
                g.fillRect(0, 0, GameText.screenWidth, GameText.screenHeight);
                GMIDlet.font.drawString(g, GameText.loadingText, GameText.centerX, GameText.centerY,
                        Graphics.HCENTER | Graphics.VCENTER);
                // The loading text is shown for 20 paints, with images released on each of them.
                // Then animCounter is set back to 0, which lets STATE_SHOWPLAYSCREEN create the
                // play screen just once.
                if (animCounter < 20) {
                    animCounter++;
                    releaseImages();
                } else {
                    animCounter = 0;
                    state = STATE_SHOWPLAYSCREEN;
                }
                break;
            case STATE_SHOWPLAYSCREEN:
                g.setColor(0x000000);
                g.fillRect(0, 0, GameText.screenWidth, GameText.screenHeight);
                GMIDlet.font.drawString(g, GameText.loadingText, GameText.centerX, GameText.centerY,
                        Graphics.HCENTER | Graphics.VCENTER);
                // The play screen is created and shown only while animCounter is 0. Setting it to
                // 1 makes any later paint in this state skip the creation. paused is cleared
                // before the screen is made current.
                if (animCounter == 0) {
                    GMIDlet.playScreen = new PlayScreen();
                    frameCounter = 0;
                    GMIDlet.playScreen.paused = false;
                    GMIDlet.display.setCurrent(GMIDlet.playScreen);
                    animCounter = 1;
                }
                break;
            case STATE_GAMEOVER:
                // Loaded on first use; the scorecard drops it again.
                if (gameOverImage == null)
                    gameOverImage = GameText.loadImage("/gameover.png");
                g.setClip(0, 0, GameText.screenWidth, GameText.screenHeight);
                g.drawImage(gameOverImage, GameText.centerX, GameText.centerY, Graphics.HCENTER
                        | Graphics.VCENTER);
                // draw background for text
                g.setColor(0x000000);
                // A 20 px black strip holds the prompt, with the text's top aligned to the strip's
                // top.
                g.fillRect(0, GameText.screenHeight - 20, GameText.screenWidth, 20);
                // draw text
                GMIDlet.font.drawString(g, GameText.pressOkText, GameText.screenWidth / 2, GameText.screenHeight - 20,
                        Graphics.TOP | Graphics.HCENTER);
                break;
            case STATE_SCORECARD:
                // The game-over picture is not needed past this point, so its reference is
                // dropped.
                if (gameOverImage != null)
                    gameOverImage = null;
                // stop the game
                GMIDlet.playScreen.stop();
                if (menuBackground == null)
                    menuBackground = GameText.loadImage("/menu.png");
                // draw background
                g.drawImage(menuBackground, 0, 0, Graphics.LEFT | Graphics.TOP);
                // draw texts
                GMIDlet.font.drawString(g, GameText.scorecardTitle, GameText.screenWidth / 2, 73, Graphics.HCENTER
                        | Graphics.VCENTER);
                g.setColor(72, 72, 72);
                // A 200 by 92 px panel at (60, 103) holds the race time row at y 103 and the score
                // row 60 px lower.
                g.fillRect(60, 103, 200, 46 * 2);
                // draw the labels
                GMIDlet.font.drawString(g, GameText.raceTimeLabel, 70, 103, Graphics.LEFT | Graphics.TOP);
                GMIDlet.font.drawString(g, raceTimeText, 200, 103, Graphics.LEFT | Graphics.TOP);
                GMIDlet.font.drawString(g, GameText.scoreLabel, 70, 103 + 60, Graphics.LEFT | Graphics.TOP);
                GMIDlet.font.drawString(g, scoreText, 200, 103 + 60, Graphics.LEFT | Graphics.TOP);
                // draw labels
                GMIDlet.font.drawString(g, GameText.menuLabel, 0, GameText.screenHeight, Graphics.LEFT
                        | Graphics.BOTTOM);
                GMIDlet.font.drawString(g, GameText.submitLabel, GameText.screenWidth, GameText.screenHeight,
                        Graphics.RIGHT | Graphics.BOTTOM);
                break;
            case STATE_SUBMITSCORE:
                // No sits on the left soft key, which returns to the menu. Yes sits on the right
                // soft key, which hands the score to the menu screen. This is the reverse of the
                // sound prompt's layout.
                g.setColor(0x000000);
                g.fillRect(0, 0, GameText.screenWidth, GameText.screenHeight);
                // draw background
                if (menuBackground == null)
                    menuBackground = GameText.loadImage("/menu.png");
                g.drawImage(menuBackground, 0, 0, Graphics.LEFT | Graphics.TOP);
                Paragraph.drawParagraph(g, GameText.submitNote, 80, 12, 18, 200, GMIDlet.font,
                        Graphics.TOP | Graphics.LEFT, 0xFFFFFF);
                // draw background
                g.setColor(0x000000);
                g.fillRect(0, GameText.screenHeight - GMIDlet.font.getLineHeight(), GameText.screenWidth, GMIDlet.font
                        .getLineHeight());
                // draw labels
                GMIDlet.font.drawString(g, GameText.noLabel, 1, GameText.screenHeight, Graphics.LEFT | Graphics.BOTTOM);
                GMIDlet.font.drawString(g, GameText.yesLabel, GameText.screenWidth, GameText.screenHeight,
                        Graphics.RIGHT | Graphics.BOTTOM);
                break;
        }
        
    }
    
    /**
     * Called by the MIDP framework when a game key is pressed. This must be implemented for
     * supporting buttons on a keypad.
     */
    protected final void keyPressed(int keyCode) {
        // Each direction accepts three codes set up in the GMIDlet constructor: the device code, a
        // keypad digit and a QWERTY code. The soft keys also accept # for right and * for left.
        if ((keyCode == Const.KEY_UP) || (keyCode == Const.KEY_NUM_UP) || (keyCode == Const.KEY_QWERTY_UP)) {
            // up key
            switch (state) {
                case STATE_MAINMENU:
                    // Up wraps from the top row to the last: 0 + (7 - 1) gives 6 when there are
                    // seven items.
                    if (menuIndex <= 0)
                        menuIndex = menuIndex + (GameText.mainMenuItems.length - 1);
                    else
                        menuIndex--;
                    break;
                case STATE_INSTRUCTIONS:
                case STATE_GLOBALSCORECARD:
                case STATE_ABOUT:
                case STATE_SUBMITSCORE:
                    // scrollOffset is a static field of Paragraph, so all four paragraph pages
                    // share one value.
                    Paragraph.scrollOffset--;
                    break;
                case STATE_GAMEPAUSE:
                    if (optionIndex <= 0)
                        optionIndex = optionIndex + (GameText.pauseMenuItems.length - 1);
                    else
                        optionIndex--;
                    break;
            }
        } else if ((keyCode == Const.KEY_DOWN) || (keyCode == Const.KEY_NUM_DOWN)
                || (keyCode == Const.KEY_QWERTY_DOWN)) {
            // down key
            switch (state) {
                case STATE_MAINMENU:
                    // Down wraps from the last row back to 0.
                    if (menuIndex >= (GameText.mainMenuItems.length - 1))
                        menuIndex = 0;
                    else
                        menuIndex++;
                    break;
                case STATE_INSTRUCTIONS:
                case STATE_GLOBALSCORECARD:
                case STATE_ABOUT:
                case STATE_SUBMITSCORE:
                    Paragraph.scrollOffset++;
                    break;
                case STATE_GAMEPAUSE:
                    if (optionIndex >= (GameText.pauseMenuItems.length - 1))
                        optionIndex = 0;
                    else
                        optionIndex++;
                    break;
            }
        } else if ((keyCode == Const.KEY_LEFT) || (keyCode == Const.KEY_NUM_LEFT)
                || (keyCode == Const.KEY_QWERTY_LEFT)) {
            // left key
            switch (state) {
                case STATE_MAINMENU:
                    // Volume changes only on the sound row with sound on, and stays within 0 to 5.
                    // The player is set to level * 20, so going from 3 to 2 sets it to 40.
                    if ((menuIndex == 2) && (soundOn) && (GMIDlet.volumeLevel > 0)) {
                        GMIDlet.volumeLevel--;
                        GMIDlet.volumeControl.setLevel(GMIDlet.volumeLevel * 20);
                    }
                    break;
                case STATE_SELECTCHAR:
                    // Going left from car 0 gives -1, which is then replaced by 2. Going left from
                    // 1 gives 0.
                    if (characterIndex != -1)
                        characterIndex--;
                    if (characterIndex == -1) {
                        characterIndex = 2;
                    }
                    break;
            }
        } else if ((keyCode == Const.KEY_RIGHT) || (keyCode == Const.KEY_NUM_RIGHT)
                || (keyCode == Const.KEY_QWERTY_RIGHT)) {
            // right key
            switch (state) {
                case STATE_MAINMENU:
                    if ((menuIndex == 2) && (soundOn) && (GMIDlet.volumeLevel < 5)) {
                        GMIDlet.volumeLevel++;
                        GMIDlet.volumeControl.setLevel(GMIDlet.volumeLevel * 20);
                    }
                    break;
                case STATE_SELECTCHAR:
                    // Going right from car 2 gives 3, which wraps to 0.
                    if (characterIndex != 3) {
                        characterIndex = characterIndex + 1;
                    }
                    if (characterIndex == 3) {
                        characterIndex = 0;
                    }
                    break;
            }
        } else if (((keyCode == Const.KEY_FIRE) || (keyCode == Const.KEY_NUM_FIRE)
                || (keyCode == Const.KEY_QWERTY_FIRE))) {
            // select key
            switch (state) {
                case STATE_INTRO:
                    state = STATE_MAINMENU;
                    break;
                case STATE_MAINMENU:
                    // The fire key acts on the selected main menu row, with one case for each of
                    // rows 0 to 6.
                    switch (menuIndex) {
                        case 0:// new game
                            state = STATE_SELECTCHAR;
                            break;
                        case 1:// instructions
                            state = STATE_INSTRUCTIONS;
                            break;
                        case 2:// sound on/off
                            if (soundOn) {
                                soundOn = false;
                                // Turning sound off stops the player now, and turning it on
                                // resumes it without waiting for the next paint.
                                GMIDlet.stopMusic();
                            } else {
                                soundOn = true;
                                GMIDlet.resumeMusic();
                            }
                            break;
                        case 3:// score board
                            state = STATE_SCOREBOARD;
                            break;
                        case 4:// scorecard
                            state = STATE_GLOBALSCORECARD;
                            break;
                        case 5:// about
                            state = STATE_ABOUT;
                            break;
                        case 6:// exit
                            exitGame();
                            break;
                    }
                    break;
                case STATE_GAMEOVER:
                    // set final score accumulated during game play
                    MenuScreen.finalScore = score;
                    GMIDlet.menuScreen.show();
                    // go to score card
                    state = STATE_SCORECARD;
                    break;
                case STATE_SELECTCHAR:
                    // Resetting animCounter makes the loading state count its 20 paints from zero.
                    animCounter = 0;
                    state = STATE_LOADPLAYSCREEN;
                    break;
                case STATE_GAMEPAUSE:
                    switch (optionIndex) {
                        case 0:// continue
                            // The images are freed again because drawMenu reloaded them for the
                            // pause menu. state stays STATE_GAMEPAUSE while the play screen is
                            // shown.
                            releaseImages();
                            GMIDlet.playScreen.paused = false;
                            GMIDlet.display.setCurrent(GMIDlet.playScreen);
                            break;
                        case 1:// change car
                            GMIDlet.playScreen.stop();
                            resumeGame();
                            state = STATE_SELECTCHAR;
                            break;
                        case 2:// main menu
                            GMIDlet.playScreen.stop();
                            resumeGame();
                            state = STATE_MAINMENU;
                            break;
                        case 3:// exit
                            // resumeGame runs before exitGame, which calls destroyApp and then
                            // notifyDestroyed.
                            resumeGame();
                            // exit game
                            exitGame();
                            break;
                    }
                    break;
            }
            
        } else if ((keyCode == Const.KEY_SOFT_RIGHT) || (keyCode == Const.KEY_SOFT_RIGHT_ALT)
                || (keyCode == KEY_POUND)) {
            // right soft key
            switch (state) {
                // The right soft key on the prompt chooses silence: the player is stopped and
                // soundOn stays false, so paint never restarts it.
                case STATE_ASK_TO_SOUND:
                    // release sound image
                    releaseLoadingImage();
                    // turn off sound
                    soundOn = false;
                    GMIDlet.stopMusic();
                    state = STATE_INTRO;
                    break;
                // On these pages the right soft key acts as Back.
                case STATE_INSTRUCTIONS:
                case STATE_SCOREBOARD:
                case STATE_GLOBALSCORECARD:
                case STATE_ABOUT:
                    // go to previous state
                    state = STATE_MAINMENU;
                    break;
                case STATE_SCORECARD:
                    // From the scorecard the right soft key, labelled Submit, opens the submit
                    // prompt.
                    state = STATE_SUBMITSCORE;
                    break;
                case STATE_SUBMITSCORE:
                    // Yes hands the score over and shows the menu screen. This canvas stays in
                    // STATE_SUBMITSCORE.
                    MenuScreen.finalScore = score;
                    GMIDlet.display.setCurrent(GMIDlet.menuScreen);
                    break;
            }
            
        } else if ((keyCode == Const.KEY_SOFT_LEFT) || (keyCode == Const.KEY_SOFT_LEFT_ALT)
                || (keyCode == KEY_STAR)) {
            // left soft key
            switch (state) {
                // The left soft key enables sound. Music starts on the first intro paint, since
                // paint resumes it outside the first two states.
                case STATE_ASK_TO_SOUND:
                    // release sound image
                    releaseLoadingImage();
                    // turn on sound
                    soundOn = true;
                    state = STATE_INTRO;
                    break;
                case STATE_SCORECARD:
                case STATE_SUBMITSCORE:
                    // go to previous state
                    state = STATE_MAINMENU;
                    break;
                case STATE_GLOBALSCORECARD:
                    // The scoreboard screen is created here; leaving it drops it, so each visit
                    // fetches the list anew.
                    if (GMIDlet.scoreboardScreen == null)
                        GMIDlet.scoreboardScreen = new ScoreboardCanvas();
                    
                    GMIDlet.display.setCurrent(GMIDlet.scoreboardScreen);
                    
                    break;
            }
        }
    }
    
    /**
     * This uses the same check as paint, so no music starts while the loading bar or the sound
     * prompt is showing. GMIDlet.startApp also calls it directly.
     */
    protected final void showNotify() {
        // resume sound when screen is set 
        if ((state != STATE_LOADING) && (state != STATE_ASK_TO_SOUND)) {
            GMIDlet.resumeMusic();
        }
    }
    
    /**
     * Music stops whenever this canvas is hidden, including when the play screen or the menu
     * screen takes over. GMIDlet.pauseApp calls it as well.
     */
    protected final void hideNotify() {
        GMIDlet.stopMusic();
    }
    
    /**
     * Used by the pause menu options: it clears the play screen's paused flag and calls its start
     * method.
     */
    public static void resumeGame() {
        GMIDlet.playScreen.paused = false;
        if (GMIDlet.playScreen != null) {
            GMIDlet.playScreen.start();
        }
    }
    
    /**
     * destroyApp is called by hand to cancel the timer, so no tick runs after shutdown, and to stop
     * the music, because notifyDestroyed does not call it.
     */
    private static void exitGame() {
        GMIDlet.midlet.destroyApp(true);
        GMIDlet.midlet.notifyDestroyed();
    }
}
