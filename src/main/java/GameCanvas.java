/*
 * Runs the whole game on one canvas. A worker thread started by the constructor loops every
 * frameDelay milliseconds: it steps one script line, updates whatever the static gameState
 * selects, then repaints synchronously, while keyPressed and paint branch on the same gameState.
 * Levels come from pak files: script lines load a map pak, parse its tile grid and trigger table,
 * spawn fighters and open text boxes, and the script runner pauses whenever loadState leaves 3.
 * Play stays locked behind a request screen until clearCount reaches 3, which is kept in one
 * record store; music settings and saved progress sit in two other stores.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends GameCanvas2
  implements Runnable
{
  /**
   * Performs the request behind the activation screens; onMenuSelect maps the result of
   * sendRequest to the next screenState.
   */
  private MenuModel menuModel = new MenuModel();
  /**
   * Sub-screen shown while gameState is 88; paint and keyPressed both switch on it. Values 0 and 1
   * draw the intro text, 27 the failure lines, 28 the scrollable extra text, 29 the cancelled
   * notice, and 30 hands control to continueOrExit.
   */
  private byte screenState = 1;
  /**
   * Soft-key codes compared only by the activation-screen key handlers; gameplay code tests -6 and
   * -7 directly.
   */
  private int okKeyCode = -6;
  private int cancelKeyCode = -7;
  /**
   * Drawing area of the activation and skip screens, set independently of screenW and screenH.
   */
  private int dialogWidth = 240;
  private int dialogHeight = 320;
  /**
   * Lines drawn by drawFailed and drawMore. drawMore reads linesPerPage entries starting at
   * scrollOffset, so the list must hold at least that many.
   */
  private String[] menuLines;
  private int scrollOffset = 0;
  private int linesPerPage = 8;
  public int screenWidth = 240;
  public int screenHeight = 320;
  public int upKey = -1;
  public int downKey = -2;
  /**
   * Number of successful requests, stored as one long in record store "hyn73". A value of 3
   * unlocks play; anything lower sends the title menu and gameplay back to the activation screens.
   */
  public long clearCount;
  public Image adImage;
  /**
   * lastAdTick and adTick time the one-second swap between the two intro banner images.
   */
  private long lastAdTick = 0L;
  private long adTick = 0L;
  /**
   * Shared counter: drawIntro uses it to alternate banners and wraps it at 10, while drawSkipAd
   * raises it once per paint and run leaves the skip screen once it passes 110.
   */
  private int adIndex = 0;
  /**
   * Vertical pixel scroll of the intro text, changed by one font height per up or down key.
   */
  private int textScrollY;
  public String[] wrappedLines;
  /**
   * Index of the line closed by a '&' in the last wrapText call. drawIntro switches to red at that
   * line, except when it is 0.
   */
  private int highlightLine;
  public String introText = "您将选择使用由示例网络服务商提供的全能助理业务，激活游戏正版，以后将不会收取任何费用，信息费6元，2元/条，共需破解3条（不含通信费），继续点播获取游戏短信攻略，返回则不扣费。客服电话4000000000.";
  public RecordStore recordStore;
  public static final Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  public static final String[] storyLines = { "火影鸣人-木叶村的忍者\n\n   火影村中，为了实现自己成为火影的目标，鸣人不断的进行着艰苦的修行。一天，小樱被大蛇丸抓走，为了营救伙伴，鸣人一人踏上了危险的旅程。\n", "版本号：1.0.0\n \n \n 示例工作室   客服电话:020-00000000\n \n", "确定及系统菜单 左软键;\n返回 右软键;\n攻击 5键或攻击键;\n发道具 8键或下键;\n选择必杀 9键;\n跳跃 2键或上键;\n行走或选择 4、6键或左右键;\n跑动 前前" };
  public static final String[] helpTitles = { "游戏帮助", "关于游戏", "按键帮助" };
  public static final String[] tips;
  /**
   * Current screen or mode; run, keyPressed and paint each branch on it, and -1 ends the run loop.
   */
  public static byte gameState;
  /**
   * State that closeTextBox restores when a text box finishes.
   */
  public byte returnState;
  public static final Font font;
  private Thread gameThread;
  /**
   * Milliseconds per frame; also the amount the text box timer advances each frame.
   */
  public static int frameDelay;
  /**
   * Pak of the current map, replaced by loadMap. Lookups that miss here fall back to commonPak in
   * loadTileImages and runScript.
   */
  public static ResourcePak resourcePak;
  public static ResourcePak commonPak;
  public static ResourcePak backgroundPak;
  public static int screenW;
  public static int screenH;
  public static Random rand;
  public static Image backImage;
  public static Image[] rectTiles;
  public static Image gameOverImage;
  public static Image hillImage;
  public static Image hpBarImage;
  public static Image menuImage;
  public static Image pauseImage;
  public static Image[] swordFrames;
  public static Image[] magicIcons;
  public static Image frogImage;
  public static Image[] heroFrames;
  public static Image[] superTextImages;
  public static Image[] letterFrames;
  public static Image[] starImages;
  public static Image[] heartImages;
  public static Image cursorImage;
  public static Image listImage;
  public static Image[] iconImages;
  public static Image colorImage;
  public static Image numberImage;
  public static Image[] mouseFrames;
  public static Image[] waterImages;
  public int introScroll;
  public int introFrame;
  public static String[] titleLines;
  /**
   * Byte 0 is the music flag (1 on, 0 off) and also indexes mouseFrames for the on/off icon; it is
   * persisted as record 1 of store "ST".
   */
  public static byte[] settings;
  public int frameCounter;
  public static boolean heroRespawned;
  public int mapStyle = 0;
  public static boolean dropShown;
  public static int dropX;
  public static int dropY;
  public static int dropType;
  /**
   * Grows by 2 per ordinary hit, up to 16 times magicLevel.
   */
  public static int magicPoints;
  /**
   * Per-slot step sizes saved when the freeze attack zeroes them, so run can put them back after
   * three seconds.
   */
  public static int[] frozenStepSizes;
  /**
   * Slot of the clone strike's target; 0 means no target, because slot 0 is the hero.
   */
  public static int hitSpriteIndex;
  public boolean canDoubleJump;
  public boolean leftHeld;
  public boolean rightHeld;
  public boolean throwHeld;
  public static boolean guardHeld;
  public boolean inputLocked;
  public static boolean confused;
  public static boolean waterLevel;
  /**
   * Tile coordinates set by the 'Y' script command; placeHero puts the hero there after a fall or
   * respawn.
   */
  public static int cameraOffsetX;
  public static int cameraOffsetY;
  /**
   * Displayed bar values. paint lowers them by 2 per frame until they reach the real health and
   * mp, so the bars drain gradually.
   */
  public static int displayHp;
  public static int displayMp;
  /**
   * Number of script lines counted as the loading workload; the loading bar fills as scriptPos
   * approaches it.
   */
  public int loadTotal;
  public int loadBarWidth;
  public int hillY = -180;
  public int gameOverY = -80;
  /**
   * Frames left to show the save confirmation in state 107.
   */
  public int saveMessageTimer = 0;
  public int animFrame;
  public int letterCount;
  public static int coins;
  /**
   * Set while a save is being restored, so script command '0' and loadMapData keep the restored
   * position; returnToGame clears it.
   */
  public boolean hasSavedState;
  public byte savedMoveDir;
  public int spriteCount;
  public String[] spriteImageNames = new String[20];
  public long freezeTime = 0L;
  public static long confusedTime;
  /**
   * Current map bytes. Four header bytes give columns, rows, tile width and tile height. Two bytes
   * per cell follow, one per layer, then the trigger table read by loadMapData.
   */
  public static byte[] mapData;
  public static byte[] spriteData;
  public static String[] spriteNames;
  public static String[] spriteKeys;
  public static byte tileSize;
  public Image[] tileImages;
  public static Fighter hero;
  /**
   * Fighter slots. Slot 0 is the hero, and slots 1 to spriteTotal-1 hold spawned fighters, kept
   * without gaps by removeSprite.
   */
  public static Fighter[] sprites;
  public static int spriteTotal;
  /**
   * Count of spawned fighters other than kind 6; run changes the script variable isdraw once it
   * drops to zero or below.
   */
  public static int activeSprites;
  public static byte tileLayers;
  /**
   * Camera offsets in pixels, zero or negative, added to world coordinates when tiles and fighters
   * are drawn.
   */
  public static int mapOffsetX;
  public static int mapOffsetY;
  public String mapName;
  public String[] mapTileNames;
  public int[] mapTileIds;
  public static int mapCols;
  public static int mapRows;
  public static int tileWidth;
  public static int tileHeight;
  public int viewCols;
  public int viewRows;
  /**
   * Number of filled entries in cachedImageKeys and cachedImages.
   */
  public static byte cacheSize;
  public static byte cachedImageCount;
  public static String[] cachedImageKeys;
  public static Image[][] cachedImages;
  /**
   * Read cursor into mapData, advanced by readByte.
   */
  public int dataPos;
  public static int globalFrame;
  public static int tickCount;
  public static int textFrame;
  /**
   * Map pak last requested by loadMap; loadScriptFile copies it into currentMap, which is the
   * value that gets saved.
   */
  public String pendingMap = null;
  /**
   * Cell index under the hero on the previous step, so a trigger tile fires once when the cell is
   * entered rather than on every step.
   */
  public int lastTile;
  public String currentMap;
  /**
   * Name of the loaded map pak. The single-space value never matches a real path, so the next
   * loadMap always reloads.
   */
  public String currentPakName = " ";
  public int spawnCounter;
  public static long lastAttackKeyTime;
  public static long lastWalkKeyTime;
  public static long lastThrowTime;
  public static long lastHitTime;
  /**
   * Number of attack presses made within 800 ms of each other, capped at 4.
   */
  public int tapCount;
  public static int comboCount;
  public static int magicLevel;
  public int shakeTicks;
  public static Sprite spriteLayer;
  public static int[] magicCosts;
  public static byte maxCache;
  public static Image[] spriteCache;
  public static Image mapImage;
  public static int[] spriteXs;
  public static int[] spriteYs;
  /**
   * Parallax shift for image sprites: it moves 1 pixel for every 5 camera scroll steps.
   */
  public int scrollAccumX;
  public int scrollAccumCount;
  public MenuPanel pauseMenu;
  public MenuPanel textBox;
  public MenuPanel titleMenu;
  public MenuPanel specialMenu;
  /**
   * Text box lifetime in milliseconds and the time elapsed so far, advanced by frameDelay each
   * frame in state 14.
   */
  public int dialogNext;
  public int dialogTimer;
  public static String[] dialogLines;
  public String loadingText;
  /**
   * Index of the next script line to run.
   */
  private static int scriptPos;
  private static Vector scriptLines;
  public static Vector scriptVars;
  /**
   * Script runner state. At 3, stepScript runs the next line; 4 holds it while a text box, message
   * or placement is in progress; 5 means the script has finished and a trigger tile may start a
   * new one.
   */
  public static int loadState;
  /**
   * Path of the script last loaded; loadMapData stores it as mapName, which saveProgress writes
   * out.
   */
  public String pendingScript;
  /**
   * Frames of blinking after a hit; while it is positive the hero cannot be hit again.
   */
  public static int blinkTicks;
  public static boolean heroHittable;
  public boolean running = true;
  public MidiPlayer bgMusic = null;
  public MidiPlayer menuMusic = null;
  public boolean enemiesFrozen;
  public static int hitCounter;
  public Image extraImageA;
  public Image extraImageB;
  public Image extraImageC;

  /**
   * cachedImageCount and maxCache must be assigned before the arrays sized from them, so the order
   * of these statements matters.
   */
  static
  {
    tips = new String[] { "前前 快跑", "跳跃中 上 二段跳", "1、3键进入必杀选择", "5键 攻击或必杀确定", "下 投掷武器" };
    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    rand = new Random();
    settings = new byte[2];
    heroRespawned = false;
    dropShown = false;
    magicPoints = 16;
    frozenStepSizes = new int[50];
    displayHp = 100;
    displayMp = 100;
    coins = 0;
    confusedTime = 0L;
    tileSize = 24;
    sprites = new Fighter[30];
    tileLayers = 2;
    cachedImageCount = 50;
    cachedImageKeys = new String[cachedImageCount];
    cachedImages = new Image[cachedImageCount][1];
    comboCount = 0;
    magicLevel = 3;
    magicCosts = new int[] { 35, 45, 100 };
    maxCache = 20;
    spriteCache = new Image[maxCache];
    spriteXs = new int[maxCache];
    spriteYs = new int[maxCache];
    blinkTicks = 0;
    heroHittable = true;
  }

  private void saveRecord()
  {
    try
    {
      // Opens the store, creating it if needed; only record 1 is used.
      recordStore = RecordStore.openRecordStore("hyn73", true);
      ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
      DataOutputStream outputStream;
      (outputStream = new DataOutputStream(byteStream)).writeLong(clearCount);
      System.out.println(new StringBuffer(String.valueOf(clearCount)).append("aaaaaddddd").append(recordStore.getNumRecords()).toString());
      byte[] data = byteStream.toByteArray();
      // The first save adds record 1, and later saves overwrite it.
      if (recordStore.getNumRecords() > 0)
        recordStore.setRecord(1, data, 0, data.length);
      else {
        recordStore.addRecord(data, 0, data.length);
      }
      outputStream.close();
      byteStream.close();
      recordStore.closeRecordStore();
    } catch (Exception localException) {
      System.out.println("Can't save Role RMS");
    }
  }

  /**
   * Reads clearCount back from record 1 of "hyn73". If there is no record or any error occurs,
   * clearCount keeps its current value.
   */
  private void loadRecord()
  {
    try
    {
      recordStore = RecordStore.openRecordStore("hyn73", true);
      if (recordStore.getNumRecords() > 0)
      {
        ByteArrayInputStream inputByteStream = new ByteArrayInputStream(recordStore.getRecord(1));
        DataInputStream dataInputStream = new DataInputStream(inputByteStream);
        clearCount = dataInputStream.readLong();
        System.out.println(new StringBuffer("cccccccccccccc").append(clearCount).toString());
        inputByteStream.close();
        dataInputStream.close();
      }
      recordStore.closeRecordStore();
    } catch (Exception localException) {
      System.out.println("Can't load Role RMS");
    }
  }

  // '&' ends a line and marks the following line as highlighted
  private String[] wrapText(String text, int maxWidth)
  {
    // sum is the pixel width of the current line so far, and lineStart is where that line begins
    // in str.
    int sum = 0;
    int lineStart = 0;
    int lineIndex = 0;
    Vector lines = new Vector();
    // The appended '\n' makes sure the loop flushes the last line.
    String str = new StringBuffer(String.valueOf(text)).append('\n').toString();
    for (int i = 0; i < str.length(); i++) {
      sum += smallFont.charWidth(str.charAt(i));
      // A line ends when its width reaches maxWidth or at a '&' or '\n'. The character that
      // overflowed is not consumed and starts the next line, although the width count restarts at
      // zero after it. Example: with maxWidth 190 and 12-pixel characters, the sixteenth character
      // brings sum to 192, and the first fifteen characters form the line.
      if ((sum < maxWidth) && (str.charAt(i) != '&') && (str.charAt(i) != '\n')) continue;
      lines.addElement(new String(str.substring(lineStart, i)));
      lineStart = i;
      // Break characters are dropped rather than carried into the next line.
      if (str.charAt(i) == '\n') lineStart++;
      if (str.charAt(i) == '&') {
        lineStart++;
        highlightLine = lineIndex;
      }

      sum = 0;
      lineIndex++;
    }

    String[] result = new String[lines.size()];
    for (int i = 0; i < lines.size(); i++) {
      result[i] = ((String)lines.elementAt(i));
    }
    return result;
  }

  private void drawIntro(Graphics g)
  {
    // Three successful requests leave this screen and go straight to gameplay.
    if (clearCount == 3L) {
      gameState = 11;
    }
    g.setFont(smallFont);
    g.setColor(0);
    g.setClip(0, 0, screenWidth, screenHeight);
    g.fillRect(0, 0, screenWidth, screenHeight);
    adTick = System.currentTimeMillis();

    // Once a second the banner flips between ad0 and ad1 by the parity of adIndex, which wraps to
    // 0 at 10. Because lastAdTick starts at 0, the first call already loads a banner.
    if (adTick - lastAdTick >= 1000L) {
      adIndex += 1;
      lastAdTick = System.currentTimeMillis();
      if (adIndex % 2 == 0) {
        adImage = loadImage("/ad0.png");
      }
      if (adIndex % 2 == 1) {
        adImage = loadImage("/ad1.png");
      }
      if (adIndex == 10) adIndex = 0;
    }
    // Banner area: a 238x158 yellow frame, with the image centred horizontally at its top.
    g.setClip(1, 2, 240, 160);
    g.setColor(16776960);
    g.drawRect(2, 3, 238, 158);
    g.drawImage(adImage, dialogWidth >> 1, 2, 17);

    g.setClip(0, 0, screenWidth, screenHeight);
    g.setColor(65280);
    g.drawLine(0, 170, screenWidth, 170);
    // The text is re-wrapped every frame so the counts of completed and remaining requests stay
    // current; the wrap width is the screen width minus 50.
    wrappedLines = wrapText(new StringBuffer(String.valueOf(introText)).append(" 您已经破解").append(clearCount).append(" 条 还需发 ").append(3L - clearCount).append("条.超经典漫画改编游戏火影忍者！").append("立志要当火影的鸣人,遇上了前所未有的危机！能否解救木叶村，").append("就看你的身手！经典漫画改变手游手感华丽技能丰富不可不试！").toString(), screenWidth - 50);
    // The clip keeps the scrolling text between the divider at y 170 and the soft-key row.
    g.setClip(0, 172, screenWidth, screenHeight - smallFont.getHeight() - 5 - 170 + 2);
    for (int i = 0; i < wrappedLines.length; i++) {
      // The colour is not reset inside the loop, so once the highlighted line turns red, every
      // line after it stays red.
      if ((i == highlightLine) && (i != 0))
        g.setColor(16711680);
      g.drawString(wrappedLines[i], screenWidth >> 1, 173 + i * smallFont.getHeight() - textScrollY, 17);
    }

    // The yes label sits at the bottom left and the no label at the bottom right, matching
    // okKeyCode and cancelKeyCode.
    g.setClip(0, screenHeight - smallFont.getHeight() - 6, screenWidth, screenHeight);
    g.setColor(16711680);
    g.drawString("是", 2, screenHeight - smallFont.getHeight() - 5, 0);
    g.drawString("否", screenWidth - smallFont.stringWidth("否"), screenHeight - smallFont.getHeight() - 5, 0);
    g.setColor(16776960);
    // Five shrinking horizontal lines at the bottom and five growing ones above them form the two
    // scroll arrow triangles.
    for (int i = 0; i < 5; i++) {
      g.drawLine((screenWidth - 16) / 2 + i, screenHeight - 5 + i, (screenWidth - 16) / 2 + 8 - i, screenHeight - 5 + i);
      g.drawLine((screenWidth - 16) / 2 + i, screenHeight - 10 - i, (screenWidth - 16) / 2 + 8 - i, screenHeight - 10 - i);
    }
  }

  /**
   * Loads an image from the jar and returns null if loading fails.
   */
  private static Image loadImage(String imagePath) {
    Image img = null;
    try {
      img = Image.createImage(imagePath);
    } catch (Exception e) {
      System.out.println("加图片出错！");
    }

    return img;
  }

  public GameCanvas(MainMidlet midlet)
  {
    setFullScreenMode(true);
    screenW = getWidth();
    // Height is fixed at 320, while width comes from the device.
    screenH = 320;

    try {
      // Music settings live in store "ST". On first run both bytes are set to 1 and stored as
      // record 1.
      recordStore = RecordStore.openRecordStore("ST", true);
      if (recordStore.getNumRecords() > 0)
        settings = recordStore.getRecord(1);
      else
      {
        settings[1] = (settings[0] = 1);
        recordStore.addRecord(settings, 0, settings.length);
      }
      recordStore.closeRecordStore();
    } catch (Exception e) {
    }
    // MenuPanel calls back into this canvas through this static reference, and showText depends on
    // it.
    MenuPanel.canvas = this;

    resourcePak = new ResourcePak("/ma.pak", true);
    try
    {
      Image.createImage("/sp.png");
    } catch (IOException e) {
      e.printStackTrace();
    }
    // State 100 makes run load the remaining paks over its first frames.
    gameState = 100;
    frameDelay = 100;
    gameThread = new Thread(this);
    gameThread.start();
  }

  /**
   * Turns music on by recreating bgMusic and looping it, or off by releasing it; the off branch
   * requires bgMusic to exist. Either way the flag is saved.
   */
  private void setMusic(boolean musicStatus) {
    if (musicStatus) {
      settings[0] = 1;
      if (bgMusic != null) bgMusic.release();
      bgMusic = new MidiPlayer("/bg.mid", "");
      bgMusic.play(true);
    } else {
      settings[0] = 0;
      bgMusic.release();
      bgMusic = null;
      System.gc();
    }
    saveSettings();
  }

  /**
   * Overwrites record 1 of "ST", which the constructor has already created.
   */
  private static void saveSettings() {
    try {
      RecordStore recordStore;
      (recordStore = RecordStore.openRecordStore("ST", true)).setRecord(1, settings, 0, settings.length);
      recordStore.closeRecordStore();
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Runs once the boot paks are loaded, and again from resetGame. It slices the frame border
   * tiles, loads the backdrop, switches resourcePak to oe.pak for the intro sprites, resets the
   * run values and starts the menu tune, then enters intro state 101.
   */
  private void loadGameAssets()
  {
    if (hillImage != null) hillImage = null;
    if (gameOverImage != null) gameOverImage = null;
    System.gc();

    // rectTiles holds the nine 8x8 pieces used by drawFrame. They come from ma.pak, so this line
    // must run before resourcePak is replaced below.
    rectTiles = sliceFrames(resourcePak.getImage("/rect.png"), 8, 8);

    resourcePak.getImage("/logo2.png");
    resourcePak.getImage("/logo3.png");
    if (backImage == null) {
      try {
        backImage = Image.createImage("/back.png");
      }
      catch (IOException e) {
        e.printStackTrace();
      }
    }
    resourcePak = new ResourcePak("/oe.pak", true);
    swordFrames = sliceFrames(resourcePak.getImage("/swk_r.png"), 56, 42);
    colorImage = resourcePak.getImage("/color.png");
    resetState();
    if (bgMusic == null)
      bgMusic = new MidiPlayer("/bg.mid", "");
    // menuMusic is created in run at frame 2 of state 100, before this method is first reached.
    menuMusic.play(true);
    gameState = 101;
  }

  /**
   * Builds the five-entry title menu; any key on the intro screen calls this and moves to state
   * 19.
   */
  private void loadMenuAssets() {
    Image[] images = new Image[5];
    titleMenu = new MenuPanel(images, 0, 0, 1, 5);
    menuImage = resourcePak.getImage("/menu.png");
    mouseFrames = sliceFrames(resourcePak.getImage("/mouse.png"), 22, 30);

    confused = false;
    gameState = 19;
  }

  /**
   * Opens the magic selector with one entry per unlocked magicLevel, puts the hero in state 8 and
   * enters state 108. In that state monsters are held in place and keys go to specialMenu.
   */
  private void openSpecialMenu() {
    Image[] images = new Image[magicLevel];
    superTextImages = new Image[3];
    superTextImages[0] = backgroundPak.getImage("/supertext1.png");
    superTextImages[1] = backgroundPak.getImage("/supertext2.png");
    superTextImages[2] = backgroundPak.getImage("/supertext3.png");
    if (cursorImage == null) {
      cursorImage = backgroundPak.getImage("/x.png");
    }
    specialMenu = new MenuPanel(images, 0, 0, 1, magicLevel);
    hero.state = 8;
    gameState = 108;
  }

  /**
   * Resets the hero-side counters for a new run and refreshes clearCount from storage.
   */
  private void resetState()
  {
    displayHp = 100;
    magicLevel = 1;
    magicPoints = 16;
    hillY = -180;
    gameOverY = -80;
    mapStyle = 0;
    spriteCount = 0;
    loadRecord();
  }

  /**
   * Each frame runs one script line, advances the counters, updates the current state, paints
   * synchronously, then sleeps for the rest of the frame.
   */
  public final void run()
  {
    while ((running) && (gameState != -1)) {
      long startTime = System.currentTimeMillis();

      // Runs one line per frame; stepScript does nothing unless loadState is 3.
      stepScript();

      globalFrame += 1;
      tickCount += 1;
      switch (gameState) {
      case 11:
        if ((System.currentTimeMillis() - confusedTime > 3000L) && (confused))
          confused = false;
        // returnToGame resets tickCount to 0, so until clearCount reaches 3 the activation screen
        // interrupts play ten frames after each level start.
        if ((clearCount < 3L) && (tickCount == 10)) {
          gameState = 88;
        }
        updateHero(hero);
        // Only on-screen monsters are updated; slot 0 is the hero and is handled just above.
        for (int i = 1; i < spriteTotal; i++) {
          if (!isOnScreen(sprites[i])) continue;
          updateMonster(sprites[i]);
        }

        // When no counted fighters remain, the script variable isdraw moves from 5 to 2 or from 6
        // to 3, which level scripts can test with a '9' line.
        if (activeSprites <= 0) {
          if (getVarValue("isdraw") == 5)
            setVarValue("isdraw", 2);
          else if (getVarValue("isdraw") == 6) {
            setVarValue("isdraw", 3);
          }
        }
        // Three seconds after the freeze attack, on-screen monsters other than kind 2 get back the
        // step size saved in frozenStepSizes.
        if ((System.currentTimeMillis() - freezeTime > 3000L) && (enemiesFrozen)) {
          Fighter sprite;
          for (int i = spriteTotal - 1; i > 0; i--) {
            if ((!isOnScreen(sprite = sprites[i])) || (sprite.kind == 2)) continue;
            sprite.stepSize = frozenStepSizes[i];
          }
          freezeTime = 0L;
          enemiesFrozen = false;
        }

        frameCounter += 1;
        break;
      case 14:
        // The text box closes once the accumulated frame time reaches its duration; a key press
        // can close it sooner.
        dialogTimer += frameDelay;
        textBox.tick();
        if (dialogTimer >= dialogNext) {
          closeTextBox();
        }
        break;
      case 100:
        // globalFrame starts at 0 for the thread. Frame 2 loads co.pak, bg.pak and both players,
        // and frame 3 calls loadGameAssets, which leaves state 100.
        if (globalFrame == 2) {
          commonPak = new ResourcePak("/co.pak", true);
          bgMusic = new MidiPlayer("/bg.mid", "");
          menuMusic = new MidiPlayer("/main.mid", "");
        }
        if (globalFrame == 2)
          backgroundPak = new ResourcePak("/bg.pak", true);
        if (globalFrame > 2)
          loadGameAssets();
        repaint();

        break;
      case 108:
        for (int i = 1; i < spriteTotal; i++) {
          if (isOnScreen(sprites[i]))
            updateMonster(sprites[i]);
        }
        break;
      case 110:
        // drawSkipAd raises adIndex on each paint. After 110 paints the skip screen frees its
        // images and starts a new game.
        if (adIndex > 110) {
          backImage = null;
          titleMenu = null;
          extraImageA = null;
          extraImageB = null;
          extraImageC = null;
          System.gc();
          loadStage(false);
          gameState = 99;
          adIndex = 0;
        }
        break;
      }

      refreshScreen();
      try {
        // A frame that overruns gives a negative sleep time; the resulting exception is swallowed
        // and the next frame starts at once.
        Thread.sleep(frameDelay - (System.currentTimeMillis() - startTime));
      }
      catch (Exception e)
      {
      }
    }

    // Reached when the title menu's exit choice sets running to false; it stops both players and
    // exits the midlet.
    if (!running) {
      gameState = -1;
      if (bgMusic != null) bgMusic.stopPlayback();
      if (menuMusic != null) menuMusic.stopPlayback();
      MainMidlet.exit();
    }
  }

  /**
   * Stops both players when the canvas is hidden; showNotify restarts the one that fits the
   * current state.
   */
  public final void hideNotify()
  {
    if (bgMusic != null)
      bgMusic.stopPlayback();
    if (menuMusic != null)
      menuMusic.stopPlayback();
  }

  /**
   * On return, music resumes only if it is enabled. The held-key flags are cleared because
   * releases may have been missed, and gameplay is paused.
   */
  public final void showNotify() {
    if (settings[0] == 1) {
      if (gameState == 11)
        bgMusic.play(true);
      if ((gameState == 101) || (gameState == 19)) {
        menuMusic.play(true);
      }
    }
    rightHeld = false;
    leftHeld = false;
    throwHeld = false;
    guardHeld = false;
    if (gameState == 11)
      showPause();
  }

  /**
   * Adds up the width of each character in turn.
   */
  public static int textWidth(String string, Font font)
  {
    int width = 0;
    for (int i = 0; i < string.length(); i++) {
      width += font.charWidth(string.charAt(i));
    }
    return width;
  }

  public static void drawImageIfPresent(Graphics g, Image source, int destX, int destY)
  {
    if (source == null) return;
    g.drawImage(source, destX, destY, Graphics.TOP | Graphics.LEFT);
  }

  // Draws a string of digits from a strip image; 'X' maps to the cell after '9'
  private static void drawDigits(Graphics g, Image digits, String text, int x, int y, int cellW, int spacing) {
    // The caller's clip is saved because each digit narrows it to one cell.
    int prevClipX = g.getClipX();
    int prevClipY = g.getClipY();
    int prevClipW = g.getClipWidth();
    int prevClipH = g.getClipHeight();
    int i = 0;
    while (i < text.length()) {
      String ch = text.substring(i, i + 1);
      // A one-character string's hashCode equals that character's code, so this is the character
      // value.
      int digit = ch.hashCode();
      int cellX = i * (cellW + spacing) + x;
      // 'X' is moved to the code just after '9', so it picks cell 10. Example: '7' gives 55, minus
      // 48 is cell 7, and the strip is drawn 7*cellW to the left so that cell lands inside the
      // clip.
      if (digit == 88) digit = 58;
      digit -= 48;
      g.setClip(cellX, y, cellW, digits.getHeight());
      g.drawImage(digits, cellX - digit * cellW, y, Graphics.TOP | Graphics.LEFT);
      i++;
    }
    g.setClip(prevClipX, prevClipY, prevClipW, prevClipH);
  }

  public static void drawTransformedSprite(Graphics g, Image image, int x, int y, int transform) {
    // A new Sprite is built on each call, so the transform applies to this image only.
    spriteLayer = new Sprite(image, image.getWidth(), image.getHeight());
    spriteLayer.setTransform(transform);
    spriteLayer.setPosition(x, y);
    spriteLayer.paint(g);
  }

  /**
   * Draws the text four times at one-pixel offsets in the outline colour, then once on top in the
   * fill colour.
   */
  public static void drawOutlinedText(Graphics g, String text, int x, int y, int outlineColor, int fillColor)
  {
    g.setColor(outlineColor);
    g.drawString(text, x - 1, y, Graphics.TOP | Graphics.LEFT);
    g.drawString(text, x + 1, y, Graphics.TOP | Graphics.LEFT);
    g.drawString(text, x, y - 1, Graphics.TOP | Graphics.LEFT);
    g.drawString(text, x, y + 1, Graphics.TOP | Graphics.LEFT);
    g.setColor(fillColor);
    g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
  }

  private static void drawCenteredText(Graphics g, String tipText, int maxWidth)
  {
    // Wraps at the given width minus 20 and draws the lines centred, 20 pixels apart from y 40;
    // the first line sits 6 pixels further right than the rest.
    titleLines = splitLines(tipText, maxWidth - 20);
    for (int i = 0; i < titleLines.length; i++) {
      if (i >= 1)
        drawOutlinedText(g, titleLines[i], screenW / 2 - font.stringWidth(titleLines[i]) / 2 - 1, 40 + i * 20, 16777215, 10044416);
      else
        drawOutlinedText(g, titleLines[i], screenW / 2 - font.stringWidth(titleLines[i]) / 2 + 5, 40 + i * 20, 16777215, 10044416);
    }
  }

  // Cuts a sprite sheet into frames, turning pure white into transparency
  public static Image[] sliceFrames(Image spriteSheet, int frameWidth, int frameHeight)
  {
    // A missing sheet returns null, so callers of a failed pak lookup get null frames rather than
    // an exception here.
    if (spriteSheet == null)
      return null;
    int offset = 0;
    // The frame count is whole columns times whole rows; partial frames at the right or bottom
    // edge are ignored.
    Image[] frames = new Image[spriteSheet.getWidth() / frameWidth * (spriteSheet.getHeight() / frameHeight)];
    int[] rgb = new int[frameWidth * frameHeight];
    Image tempImage = Image.createImage(frameWidth, frameHeight);
    for (int i = 0; i < frames.length; i++) {
      // offset drops by frameWidth per frame, so the sheet is drawn at negative positions that
      // bring frame i to the origin. Example: for a sheet 112 wide with 56x42 frames, frame 1 uses
      // offset -56, giving x -56 and y 0. Frame 2 uses -112, giving x 0 and y -42, the first frame
      // of row two.
      int srcX = offset % spriteSheet.getWidth();
      int srcY = offset / spriteSheet.getWidth() * frameHeight;
      Graphics g = tempImage.getGraphics();
      g.setColor(16777215);
      // The buffer is cleared to white first, so transparent sheet pixels read back as white.
      g.fillRect(0, 0, tempImage.getWidth(), tempImage.getHeight());
      g.drawImage(spriteSheet, srcX, srcY, 0);
      tempImage.getRGB(rgb, 0, frameWidth, 0, 0, frameWidth, frameHeight);
      for (int j = 0; j < rgb.length; j++) {
        // Opaque white (-1 as ARGB) becomes fully transparent.
        if (rgb[j] == -1) rgb[j] = 0;
      }
      frames[i] = Image.createRGBImage(rgb, frameWidth, frameHeight, true);
      offset -= frameWidth;
    }
    return frames;
  }

  /**
   * Wraps the same way as wrapText, using the bold font and without '&' handling; the appended
   * '\n' flushes the last line.
   */
  public static String[] splitLines(String text, int maxWidth)
  {
    int sum = 0;
    int lineStart = 0;
    Vector lines = new Vector();
    String str = text + '\n';
    for (int i = 0; i < str.length(); i++) {
      sum += font.charWidth(str.charAt(i));
      if ((sum < maxWidth) && (str.charAt(i) != '\n')) continue;
      lines.addElement(str.substring(lineStart, i));
      lineStart = i;
      if (str.charAt(i) == '\n') lineStart++;
      sum = 0;
    }

    String[] result = new String[lines.size()];
    for (int i = 0; i < lines.size(); i++) {
      result[i] = ((String)lines.elementAt(i));
    }
    return result;
  }

  /**
   * Frees the menu art, loads the shared HUD and effect images and the fighter name tables, and
   * runs var.s to define the script variables. It then either queues the first level or, when
   * continueSaved is true and a save exists, restores that save. The actual level loading runs
   * later, one script line per frame.
   */
  private void loadStage(boolean continueSaved) {
    activeSprites = 0;
    backImage = null;
    colorImage = null;
    swordFrames = null;

    System.gc();

    showLoading("");

    if (menuMusic != null)
      menuMusic.stopPlayback();
    if (bgMusic != null)
      bgMusic.play(true);
    hpBarImage = resourcePak.getImage("/bar.png");
    numberImage = resourcePak.getImage("/number1.png");
    iconImages = sliceFrames(resourcePak.getImage("/Icon.png"), 16, 16);
    magicIcons = sliceFrames(resourcePak.getImage("/magicicon.png"), 20, 20);
    listImage = resourcePak.getImage("/list.png");
    Fighter.flashFrames = sliceFrames(resourcePak.getImage("/power.png"), 54, 40);
    Fighter.effectFrames = sliceFrames(resourcePak.getImage("/smoking.png"), 31, 22);
    Fighter.fireFrames = sliceFrames(resourcePak.getImage("/fire.png"), 29, 34);
    letterFrames = sliceFrames(resourcePak.getImage("/font.png"), 49, 47);
    starImages = sliceFrames(resourcePak.getImage("/star.png"), 15, 12);
    spriteData = resourcePak.getData("/x.spr");
    int nameCount;
    // The first two bytes of x.spr give the table size as a big-endian count.
    spriteNames = new String[nameCount = spriteData[0] << 8 | spriteData[1] & 0xFF];
    spriteKeys = new String[nameCount];
    // Names fill spriteNames and keys fill spriteKeys in alternation.
    loadStringTable("/x.sps", spriteNames, spriteKeys);
    hero = new Fighter(0, 0);
    hero.tier = 1;
    running = true;
    heroHittable = true;
    mapOffsetY = 0;
    mapOffsetX = 0;
    gameState = 13;
    refreshScreen();
    // Must run before a save is read, because the save holds values for the variables that var.s
    // defines, in definition order.
    loadScript();

    // A new game queues map pak 1 and its script 1.s; loadState 3 then lets run execute them.
    if (!continueSaved) {
      loadMap("/1.pak");
      loadScriptFile("/1.s");
      loadState = 3;
      return;
    }
    try {
      RecordStore recordStore;
      // Continuing with no save falls back to a new game.
      if ((recordStore = RecordStore.openRecordStore("rms", true)).getNumRecords() <= 0) {
        loadMap("/1.pak");
        loadScriptFile("/1.s");
        loadState = 3;
        recordStore.closeRecordStore();
        return;
      }
      // loadState 5 holds the runner while the save is read; the queued lines run only after it is
      // set back to 3 at the end.
      loadState = 5;
      scriptLines.removeAllElements();
      // Resetting the pak name makes the queued 'M' command reload the map pak.
      currentPakName = " ";
      showLoading("");
      refreshScreen();
      byte[] buffer = recordStore.getRecord(1);
      ByteArrayInputStream inputUnderlyingStream = new ByteArrayInputStream(buffer);
      DataInputStream inputData = new DataInputStream(inputUnderlyingStream);
      // The field order here must match saveProgress exactly: the variable count and values, then
      // nineteen shorts, two bytes and two length-prefixed names.
      short count = inputData.readShort();
      for (int i = 0; i < count; i++) {
        ((ScriptVar)scriptVars.elementAt(i)).value = inputData.readInt();
      }
      mapOffsetX = inputData.readShort();
      mapOffsetY = inputData.readShort();
      displayHp = inputData.readShort();
      magicLevel = inputData.readShort();
      magicPoints = inputData.readShort();
      hero.health = inputData.readShort();
      hero.posX = inputData.readShort();
      hero.posY = inputData.readShort();
      hero.viewX = inputData.readShort();
      hero.viewY = inputData.readShort();
      hero.lives = inputData.readShort();
      hero.state = inputData.readShort();
      hero.screenX = inputData.readShort();
      hero.screenY = inputData.readShort();
      hero.facing = inputData.readShort();
      hero.frameIndex = inputData.readShort();
      hero.tickCount = inputData.readShort();
      hero.projFrameIndex = inputData.readShort();
      hero.hitFlashIndex = inputData.readShort();
      hero.moveDir = inputData.readByte();
      coins = inputData.readByte();
      // Each name has a one-byte length prefix, which limits it to 127 bytes.
      byte[] tempBuffer = new byte[inputData.readByte()];
      inputData.read(tempBuffer, 0, tempBuffer.length);
      currentMap = new String(tempBuffer);

      byte[] nameBuffer = new byte[inputData.readByte()];
      inputData.read(nameBuffer, 0, nameBuffer.length);
      String tempMapName = new String(nameBuffer);

      savedMoveDir = hero.moveDir;
      hasSavedState = true;
      scriptPos = 0;
      // Queues the commands that reload the saved map pak and rerun its script. Because
      // hasSavedState is true, the script's '0' placement and loadMapData's reset keep the
      // restored position.
      addScriptLine("M" + currentMap);
      addScriptLine("6" + tempMapName);
      inputData.close();
      recordStore.closeRecordStore();
    }
    catch (Exception e)
    {
    }
    System.gc();
    // Errors while reading are ignored, and the runner is released either way.
    loadState = 3;
  }

  /**
   * Writes the variables, camera, HUD and hero state to record 1 of store "rms", in the order
   * loadStage reads them. Any error returns false, which suppresses the save message.
   */
  private boolean saveProgress() {
    try {
      ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(outputStream);
      RecordStore recordStore;
      // Values are written in Vector order, so they restore correctly only if var.s defines the
      // same variables in the same order.
      dos.writeShort(scriptVars.size());
      for (int i = 0; i < scriptVars.size(); i++)
        dos.writeInt(((ScriptVar)scriptVars.elementAt(i)).value);
      dos.writeShort(mapOffsetX);
      dos.writeShort(mapOffsetY);
      dos.writeShort(displayHp);
      dos.writeShort(magicLevel);
      dos.writeShort(magicPoints);
      dos.writeShort(hero.health);
      dos.writeShort(hero.posX);
      dos.writeShort(hero.posY);
      dos.writeShort(hero.viewX);
      dos.writeShort(hero.viewY);
      dos.writeShort(hero.lives);
      dos.writeShort(hero.state);
      dos.writeShort(hero.screenX);
      dos.writeShort(hero.screenY);
      dos.writeShort(hero.facing);
      dos.writeShort(hero.frameIndex);
      dos.writeShort(hero.tickCount);
      dos.writeShort(hero.projFrameIndex);
      dos.writeShort(hero.hitFlashIndex);
      dos.writeByte(hero.moveDir);
      dos.writeByte(coins);
      // The reader takes this prefix as a byte count, so names must be single-byte characters for
      // the prefix and the written bytes to match.
      dos.writeByte(currentMap.length());
      dos.write(currentMap.getBytes());
      dos.writeByte(mapName.length());
      dos.write(mapName.getBytes());

      if ((recordStore = RecordStore.openRecordStore("rms", true)).getNumRecords() > 0)
        recordStore.setRecord(1, outputStream.toByteArray(), 0, outputStream.toByteArray().length);
      else {
        recordStore.addRecord(outputStream.toByteArray(), 0, outputStream.toByteArray().length);
      }
      dos.close();
      recordStore.closeRecordStore();
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  // Entries are separated by '|' and alternate between the two tables
  private static void loadStringTable(String path, String[] out1, String[] out2) {
    // Only text up to the last '|' is used. Example: "a|k1|b|k2|" gives out1 the entries a and b,
    // and out2 the entries k1 and k2.
    String buffer = resourcePak.getText(path);
    int field = 0;
    int start = 0;
    for (int i = 0; i < buffer.length(); i++) {
      if (buffer.charAt(i) == '|') {
        if (field % 2 == 0)
          out1[(field / 2)] = buffer.substring(start, i);
        else
          out2[(field / 2)] = buffer.substring(start, i);
        field++;
        start = i + 1;
      }
    }
  }

  /**
   * Drops the spawned fighters and empties the frame cache; the hero in slot 0 is kept.
   */
  private static void clearImageCache()
  {
    for (int i = 1; i < spriteTotal; i++) {
      sprites[i] = null;
    }
    cachedImageKeys = null;
    cachedImages = null;
    cachedImageKeys = new String[cachedImageCount];
    cachedImages = new Image[cachedImageCount][1];

    cacheSize = 0;
  }

  /**
   * Returns the cached frames for a path, slicing and storing them on first use. The cache holds
   * up to cachedImageCount entries until clearImageCache runs.
   */
  public static Image[] loadCachedImages(ResourcePak pak, String resourcePath, int frameWidth, int frameHeight) {
    int tempIndex = -1;
    for (int i = 0; i < cacheSize; i++) {
      if (resourcePath.compareTo(cachedImageKeys[i]) == 0) {
        tempIndex = i;
        break;
      }
    }
    if (tempIndex == -1) {
      cachedImageKeys[cacheSize] = resourcePath;
      cachedImages[cacheSize] = sliceFrames(pak.getImage(resourcePath), frameWidth, frameHeight);
      cacheSize++;
      return cachedImages[(cacheSize - 1)];
    }
    return cachedImages[tempIndex];
  }

  /**
   * Always enters the loading state and records the requested map; the pak itself is reloaded only
   * when the name differs from the one already loaded.
   */
  private void loadMap(String nextMap)
  {
    gameState = 13;
    pendingMap = nextMap;
    if (currentPakName.compareTo(nextMap) == 0) {
      return;
    }
    // Old tiles, cached frames and the pak reference are dropped and collected before the new pak
    // is opened, so both are not held at once.
    clearTileImages();
    clearImageCache();
    resourcePak = null;

    System.gc();
    currentPakName = nextMap;
    resourcePak = new ResourcePak(nextMap, true);
  }

  /**
   * First visible tile column, taken from the camera offset. It returns 0 until a map sets the
   * tile size, which avoids dividing by zero.
   */
  private static int getStartColumn()
  {
    if (tileWidth <= 0) return 0;
    return Math.abs(mapOffsetX) / tileWidth;
  }

  private static int getStartRow() {
    if (tileHeight <= 0) return 0;
    return Math.abs(mapOffsetY) / tileHeight;
  }

  /**
   * One extra column is drawn for a partly visible tile, unless the map's right edge lines up
   * exactly with the screen edge.
   */
  private int getVisibleCols() {
    if (mapCols * tileWidth + mapOffsetX == screenW)
      return viewCols;
    return viewCols + 1;
  }

  private int getVisibleRows() {
    if (mapRows * tileHeight + mapOffsetY == screenH)
      return viewRows;
    return viewRows + 1;
  }

  private byte tileAt(int x, int y, int layer)
  {
    return tileValue(mapCols * y + x, layer);
  }

  private static byte tileValue(int tileIndex, int layer) {
    // Cell values start after the four header bytes, two per cell. The sign only marks blocking,
    // so it is dropped here. Example: cell 10, layer 1 reads byte 25.
    return (byte)Math.abs(mapData[(tileIndex * 2 + layer + 4)]);
  }

  /**
   * Bytes are signed, so header values above 127 would read as negative.
   */
  private byte readByte()
  {
    byte value = mapData[dataPos];
    dataPos += 1;
    return value;
  }

  /**
   * Parses the map in the current pak and slices the tileset; script command '3' calls it with the
   * map file and tileset names.
   */
  private boolean loadMapData(String mapPath, String tilesetName)
  {
    loadState = 4;
    // a continued game keeps the camera and the hero's place that loadStage read back
    if (!hasSavedState) {
      mapOffsetY = 0;
      mapOffsetX = 0;
    }
    scrollAccumX = 0;
    // Resets the fighter list to just the hero; level scripts spawn the rest afterwards.
    spriteTotal = 1;
    mapName = pendingScript;
    mapTileNames = null;
    clearImageCache();
    mapImage = null;
    spriteCache = new Image[maxCache];

    System.gc();
    spawnCounter = 0;
    sprites[0] = hero;
    if (!hasSavedState) hero.reset();
    dataPos = 0;
    // The four header bytes give the column and row counts and the tile size in pixels.
    mapData = resourcePak.getData(mapPath);
    mapCols = readByte();
    mapRows = readByte();
    tileWidth = readByte();
    tileHeight = readByte();

    // Skips the cell data, which tileValue and isPassable read in place.
    dataPos += mapCols * mapRows * tileLayers;
    byte tileCount = readByte();
    mapTileNames = new String[tileCount];
    mapTileIds = new int[tileCount];
    int nameIndex = 0;
    for (int i = 0; i < tileCount; i++) {
      // Each trigger entry holds a two-byte big-endian cell index, a one-byte name length and that
      // many name bytes. stepHero runs the script with that name when the hero enters the cell.
      int tileId = readByte() << 8;
      tileId |= readByte() & 0xFF;
      byte nameLength = readByte();
      mapTileIds[nameIndex] = tileId;
      String tileName = new String(mapData, dataPos, nameLength);
      dataPos += nameLength;

      mapTileNames[nameIndex] = tileName;
      nameIndex++;
    }

    // One byte after the table is skipped.
    readByte();
    loadTileImages(tilesetName);
    // Whole tiles that fit on screen; getVisibleCols and getVisibleRows add one for partly shown
    // tiles.
    viewCols = (screenW / tileWidth);
    viewRows = (screenH / tileHeight);
    loadState = 3;
    return true;
  }

  private void clearTileImages() {
    tileImages = null;
  }

  /**
   * Looks for the tileset in the map pak first, then in co.pak.
   */
  private void loadTileImages(String tilesetName) {
    clearTileImages();

    System.gc();
    Image tileset;
    if ((tileset = resourcePak.getImage(tilesetName)) == null)
      tileset = commonPak.getImage(tilesetName);
    tileImages = sliceFrames(tileset, tileWidth, tileHeight);
  }

  /**
   * Trigger lookup: returns the table slot whose cell index matches and has a name, or -1.
   */
  private int findTileIndex(int tileId) {
    for (int i = 0; i < mapTileIds.length; i++)
      if ((tileId == mapTileIds[i]) && (mapTileNames[i] != null)) {
        return i;
      }
    return -1;
  }

  /**
   * Key code -6, key 5 or -5 counts as confirm in menus.
   */
  public static boolean isActionKey(int key) {
    return (key == -6) || (key == KEY_NUM5) || (key == -5);
  }

  public final void keyPressed(int keyCode)
  {
    // The activation handlers run before the main switch. Their keys then reach the confusion swap
    // and the gameState switch, which has no branch for 88 or 110.
    if (gameState == 110) {
      handleExitKey(keyCode);
    }
    if (gameState == 88) {
      switch (screenState) {
      case 0:
        handleMainKey(keyCode);
        break;
      case 1:
        handleMainKey(keyCode);
        break;
      case 27:
        handleFailKey(keyCode);
        break;
      case 28:
        handleMoreKey(keyCode);
        break;
      case 29:
        handleYesNoKey(keyCode);
        break;
      case 30:
        handleAdKey(keyCode);
        break;
      }
    }
    // While loading, from showLoading until returnToGame, every remaining key is ignored.
    if (inputLocked) return;
    // left and right are swapped while the confusion effect is active
    if (confused)
      if ((keyCode == KEY_NUM4) || (keyCode == -3))
        keyCode = KEY_NUM6;
      else if ((keyCode == KEY_NUM6) || (keyCode == -4))
        keyCode = KEY_NUM4;
    switch (gameState) {
    case 11:
      // No input is taken once the hero's health is gone.
      if (hero.health <= 0) return;
      switch (keyCode) {
      case -6:
        showPause();
        break;
      case -5:
      case KEY_NUM5:
        // Attack combo while standing; presses count only in state 0. Example: presses at 0, 300
        // and 600 ms give tapCount 0, 1 and 2. The first press swings attack 0, the second adds
        // nothing, and the third steps forward 3 and swings attack 1. A fifth quick press reaches
        // 4 for attack 2, and any gap of 800 ms restarts the count at 0.
        if (hero.state == 0) {
          if (System.currentTimeMillis() - lastAttackKeyTime < 800L) {
            tapCount += 1;
            if (tapCount > 4) tapCount = 4;
          }
          else {
            tapCount = 0;
          }
          lastAttackKeyTime = System.currentTimeMillis();
          if (tapCount == 0) {
            hero.setAttackIndex((byte)0);
          } else if (tapCount == 2) {
            if (hero.facing == 2) stepHero(4, 3); else
              stepHero(2, 3);
            hero.setAttackIndex((byte)1);
          }
          else if (tapCount == 4) {
            hero.setAttackIndex((byte)2);
          }
        }
        else if ((hero.state == 1) || (hero.state == 14) || (hero.state == 2)) {
          // In the air (states 1, 2 and 14) the attack key forces state 2 with attacking set,
          // restarting the animation from frame 0.
          hero.setState((byte)2);
          hero.frameIndex = 0;
          hero.attacking = true;
          hero.frameCounter = 0L;
        }
        break;
      case -4:
      case KEY_NUM6:
        rightHeld = true;
        // Two walk presses within 500 ms, on either side, start a run (state 7), except while
        // rising or falling.
        if ((System.currentTimeMillis() - lastWalkKeyTime < 500L) && (hero.state != 2) && (hero.state != 1) && (hero.state != 14)) {
          hero.facing = 4;
          hero.setState((byte)7);
        }
        lastWalkKeyTime = System.currentTimeMillis();
        break;
      case -3:
      case KEY_NUM4:
        leftHeld = true;
        if ((System.currentTimeMillis() - lastWalkKeyTime < 500L) && (hero.state != 2) && (hero.state != 1) && (hero.state != 14)) {
          hero.facing = 2;
          hero.setState((byte)7);
        }
        lastWalkKeyTime = System.currentTimeMillis();
        break;
      case -2:
      case KEY_NUM8:
        // A throw needs coins, the hero standing in state 0, and 500 ms since the throw key was
        // last released; each throw uses one coin.
        if ((System.currentTimeMillis() - lastThrowTime > 500L) && (coins > 0) && (hero.state == 0)) {
          throwHeld = true;
          coins -= 1;
          if (coins < 0) coins = 0;
          hero.setState((byte)6);
        }
        break;
      case -1:
      case KEY_NUM2:
        // From the ground, the key starts a jump and arms the double jump. While rising in state
        // 1, or falling in state 2 with the double jump still armed, it starts the second jump
        // (state 14).
        if ((hero.state == 1) || (hero.state == 2) || (hero.state == 14) || (hero.state == 10))
        {
          if ((hero.state == 1) || ((hero.state == 2) && (hero.state != 10) && (canDoubleJump)))
          {
            canDoubleJump = false;
            hero.setState((byte)14);
          }
        }
        else {
          canDoubleJump = true;
          hero.setState((byte)1);
        }
        break;
      case KEY_NUM1:
      // Keys 1 and 3 open the magic selector, but only when the hero is not rising or falling.
      case KEY_NUM3:
        if ((hero.state != 1) && (hero.state != 2) && (hero.state != 14))
          openSpecialMenu();
        break;
      }
      return;
    case 12:
      // Any key in state 12 releases the runner and returns to play.
      loadState = 3;
      gameState = 11;
      return;
    case 14:
      closeTextBox();
      return;
    case 18:
      // Keys go to the pause menu, which reports choices through handleMenuAction; key code -7
      // closes it.
      pauseMenu.handleKey(keyCode);
      if (keyCode == -7) {
        pauseMenu = null;
        pauseImage = null;
        System.gc();
        gameState = 11;
        return;
      }
      break;
    case 19:
      titleMenu.handleKey(keyCode);

      if (isActionKey(keyCode)) {
        switch (titleMenu.getSelected()) {
        case 0:
          loadRecord();
          System.out.println(new StringBuffer("aaaaaaa").append(MenuModel.resultText()).toString());
          // Both new game and continue need three completed requests. Otherwise the skip screen in
          // state 110 is shown, and that screen itself starts a new game.
          if (clearCount < 3L) {
            gameState = 110;
          } else {
            backImage = null;
            titleMenu = null;
            System.gc();
            loadStage(false);
            gameState = 99;
          }
          break;
        case 1:
          loadRecord();
          if (clearCount < 3L) {
            gameState = 110;
          } else {
            backImage = null;
            titleMenu = null;
            System.gc();
            loadStage(true);
            gameState = 99;
          }
          break;
        case 2:
          // Selection 2 here always passes 0 to InfoScreen.
          new InfoScreen(titleMenu.getSelected() - 2);
          break;
        case 3:
          // Toggles the music flag, stops or starts the menu tune, and saves the setting.
          if (settings[0] == 1) {
            settings[0] = 0;
            menuMusic.stopPlayback();
          }
          else {
            settings[0] = 1;
            menuMusic.play(true);
          }
          saveSettings();
          break;
        case 4:
          if (bgMusic != null) bgMusic.stopPlayback();
          if (menuMusic != null) menuMusic.stopPlayback();
          // Setting running to false lets run leave its loop and call MainMidlet.exit.
          gameState = -1;
          running = false;
          return;
        }
      }
      if (gameState != -1)
        repaint();
      break;
    case 101:
      loadMenuAssets();
      return;
    case 102:
      resetGame();
      return;
    case 103:
      resetGame();
      return;
    case 108:
      specialMenu.handleKey(keyCode);
      // Keys 1 or 3 close the selector. The action key fires the chosen magic only if hero.mp
      // covers its cost in magicCosts.
      if ((keyCode == KEY_NUM1) || (keyCode == KEY_NUM3)) {
        specialMenu = null;
        superTextImages = null;
        System.gc();
        gameState = 11;
        hero.setState((byte)0);
      }
      if (isActionKey(keyCode)) {
        if (hero.mp < magicCosts[specialMenu.getSelected()]) return;
        animFrame = 0;
        switch (specialMenu.getSelected()) {
        case 0:
          startFreeze();
          return;
        case 1:
          startCloneStrike();
          return;
        case 2:
          startFrogStrike();
          break;
        }
        return;
      }
      break;
    }
  }

  /**
   * Any key release clears every held flag, so holding two directions and releasing one stops
   * both.
   */
  public final void keyReleased(int keyCode) {
    if ((gameState == -1) || (hero == null)) return;
    // Releasing after a throw starts the 500 ms throw cooldown.
    if (throwHeld)
      lastThrowTime = System.currentTimeMillis();
    rightHeld = false;
    leftHeld = false;
    throwHeld = false;
    guardHeld = false;
  }

  /**
   * Pause menu callback. Choice 0 saves and shows the confirmation state 107, 1 toggles music, 2
   * opens an InfoScreen, 3 resumes play and 4 restarts through resetGame.
   */
  public final void handleMenuAction(Object sender, int action) {
    if (sender == pauseMenu)
      switch (action) {
      case 0:
        // The save message shows only when the save succeeded
        saveMessageTimer = saveProgress() ? 15 : 0;
        pauseMenu = null;
        pauseImage = null;
        gameState = 107;
        break;
      case 1:
        if (settings[0] == 1) {
          setMusic(false);
          return;
        }
        setMusic(true);
        return;
      case 2:
        new InfoScreen(pauseMenu.getSelected());
        return;
      case 3:
        pauseMenu = null;
        pauseImage = null;
        gameState = 11;
        return;
      case 4:
        resetGame();
        return;
      }
  }

  /**
   * Adds health, caps it at maxHealth, and snaps the displayed bar to the new value.
   */
  private static void addHp(int amount)
  {
    hero.health += amount;
    if (hero.health > hero.maxHealth) hero.health = hero.maxHealth;
    displayHp = hero.health;
  }

  private static void addMp(int amount) {
    hero.mp += amount;
    if (hero.mp > hero.maxMp) hero.mp = hero.maxMp;
    displayMp = hero.mp;
  }

  /**
   * Paints synchronously, so the frame is on screen before the caller continues.
   */
  private void refreshScreen() {
    if (gameState == -1) return;
    repaint();
    serviceRepaints();
  }

  /**
   * Moves the hero count steps in dir and returns false if any step was blocked. A trigger tile
   * fires once when its cell is entered, but only while no script is running.
   */
  private boolean stepHero(int dir, int count) {
    hero.setDirection(dir);
    boolean allowed = true;
    for (int step = 0; step < count; step++) {
      // The cell under the centre of the collision box is the one tested for triggers.
      int tileIndex = tileIndexAt(hero.posX + hero.boxX + hero.boxWidth / 2, hero.posY + hero.boxY + hero.boxHeight / 2);
      int mapIndex;
      // stepping on a trigger tile runs its script
      if (((mapIndex = findTileIndex(tileIndex)) != -1) && (lastTile != tileIndex) && (loadState == 5)) {
        runScript(resourcePak, "/" + mapTileNames[mapIndex]);
        // Setting 3 starts the new script at once, on the next runner step.
        loadState = 3;
      }
      lastTile = tileIndex;

      if (canMoveTo(hero))
        moveHeroDir(dir);
      else {
        allowed = false;
      }
    }
    return allowed;
  }

  /**
   * Tests one step with move direction 1. When blocked, moveDir is restored to its old value; when
   * free, it is not restored. Boss fighters of tier 2 never fall.
   */
  private boolean canFall(Fighter sprite) {
    if ((sprite.tier == 2) && (sprite.boss)) return false;
    byte oldDir = sprite.moveDir;
    sprite.setMoveDir(1);
    if (canMoveTo(sprite)) return true;
    sprite.moveDir = oldDir;
    return false;
  }

  /**
   * Drops the fighter by steps if it can fall. The hero also switches to falling unless it is
   * mid-attack; other fighters take up to 4 steps. A fighter that cannot fall returns to state 0.
   */
  private boolean fall(Fighter sprite, int steps)
  {
    if (canFall(sprite)) {
      if ((sprite.team == 0) && (!hero.attacking))
        sprite.setState((byte)2);
      if (sprite.team == 0) {
        stepHero(3, steps);
      } else
        moveSprite(sprite, 1, 4);
      return true;
    }
    sprite.setState((byte)0);
    return false;
  }

  /**
   * Air and ground steering use the same held flags; count is the step total for this frame.
   */
  private void steerHero(int count)
  {
    if (leftHeld) {
      stepHero(4, count);
      hero.facing = 2;
    } else if (rightHeld) {
      stepHero(2, count);
      hero.facing = 4;
    }
  }

  private static void spendMagic(int index) {
    hero.mp -= magicCosts[index];
  }

  /**
   * Per-frame hero state machine. Held directions turn 0 into 3, states 1 and 14 rise to
   * jumpHeight or doubleJumpHeight, 2 falls, 7 keeps running, and 8 (set by openSpecialMenu) moves
   * to 13 once guardHeld is false.
   */
  private void updateHero(Fighter sprite)
  {
    switch (sprite.state) {
    case 0:
      if (canFall(sprite))
        sprite.setState((byte)2);
      else {
        // On the ground fallSteps is set to 10, the starting fall speed. Once falling, it rises by
        // one per frame up to maxFallSteps-1.
        sprite.fallSteps = 10;
      }
      if ((!leftHeld) && (!rightHeld)) break;
      sprite.setState((byte)3);
      return;
    case 1:
      // Rises jumpSteps per frame until jumpHeight is reached, then falls; in the air the hero
      // steers at twice walking speed.
      if (sprite.jumpRise < sprite.jumpHeight) {
        stepHero(1, sprite.jumpSteps);
        sprite.jumpRise += sprite.jumpSteps;
      } else {
        sprite.setState((byte)2);
        sprite.fallSteps = 10;
      }
      steerHero(sprite.walkSteps * 2);
      return;
    case 2:
      if (sprite.fallSteps < sprite.maxFallSteps - 1) {
        sprite.fallSteps += 1;
      }
      if (!fall(sprite, sprite.fallSteps)) {
        // fell off the bottom of the map
        if (sprite.posY + sprite.frameHeight >= tileHeight * mapRows - 3) {
          // Falling to the bottom costs a life and respawns the hero at the 'Y' coordinates with
          // full health; with no lives left the game goes to game over state 102.
          placeHero(cameraOffsetX, cameraOffsetY);
          sprite.lives -= 1;
          sprite.health = sprite.maxHealth;
          displayHp = 100;
          if (sprite.lives <= 0)
            gameState = 102;
        }
        else {
          // A normal landing plays the landing effect and ends any air attack.
          sprite.startEffect();
          hero.attacking = false;
        }
      }
      steerHero(sprite.walkSteps * 2);
      return;
    case 3:
      if (canFall(sprite)) {
        sprite.setState((byte)2);
        return;
      }
      if ((!leftHeld) && (!rightHeld)) {
        sprite.setState((byte)0);
      }
      steerHero(sprite.walkSteps);
      return;
    case 7:
      {
        if (canFall(sprite)) {
          sprite.setState((byte)2);
          return;
        }
        boolean heroMoving;
        if (hero.facing == 2) heroMoving = stepHero(4, sprite.runSteps); else
          heroMoving = stepHero(2, sprite.runSteps);
        // Running continues while steps succeed and a direction is held; a wall or a release stops
        // it.
        if ((heroMoving) && ((leftHeld) || (rightHeld))) {
          break;
        }
        sprite.setState((byte)0);
        return;
      }
    case 8:
      if (!guardHeld) {
        sprite.setState((byte)13);
      }
      break;
    case 14:
      if (sprite.jumpRise < sprite.doubleJumpHeight) {
        stepHero(1, sprite.jumpSteps);
        sprite.jumpRise += sprite.jumpSteps;
      } else {
        sprite.setState((byte)2);
        sprite.fallSteps = 10;
      }
      steerHero(sprite.walkSteps * 2);
      return;
    }
  }

  /**
   * Per-frame AI for on-screen fighters. They are frozen during the clone strike and held in state
   * 3 during the magic selector. Kind 6 only toggles armed every 30 frames, and the rest patrol,
   * chase or attack the hero by distance.
   */
  private void updateMonster(Fighter monster) {
    if (gameState == 21) {
      return;
    }

    if (gameState == 108) {
      monster.superHit = false;
      monster.setState((byte)3);
      return;
    }
    if (monster.kind == 6) {
      monster.iconFrames = monster.dashFrames;
      monster.frameIndex = 0;
      if (monster.frameCounter % 30L == 29L) {
        monster.armed = (!monster.armed);
      }
      return;
    }
    switch (monster.state) {
    case 0:
      if (canFall(monster))
        monster.setState((byte)2);
      else {
        monster.fallSteps = 10;
      }
      // Idle fighters are put in state 3 right away, so state 3 is where patrol and attack
      // decisions are made.
      monster.setState((byte)3);
      return;
    case 2:
      fall(monster, monster.maxFallSteps);
      break;
    case 3:
      if (canFall(monster)) {
        monster.setState((byte)2);
        return;
      }
      if (monster.kind == 2) {
        // Kind 2 only follows the hero, through chaseHero.
        chaseHero(monster);
        return;
      }
      // Patrolling fighters turn around every 20 frames.
      if (frameCounter % 20 == 19) {
        flipDirection(monster);
      }
      if (monster.kind == 8) {
        monster.health += 3;
      }

      // The hero is noticed within three times the sight range; kinds 2 and 3 also need to be
      // within 10 pixels vertically.
      if ((Math.abs(hero.screenX - monster.screenX) < monster.sight * 3) && ((monster.screenY > hero.screenY - 10) && (monster.screenY < hero.screenY + 10) || ((monster.kind != 3) && (monster.kind != 2))))
      {
        if (hero.screenX - monster.screenX > 0) {
          monster.moveDir = 4;
          monster.facing = 4;
        } else {
          monster.moveDir = 2;
          monster.facing = 2;
        }
        // Kinds below 7 attack in melee range (30 plus twice defense) on frames divisible by 100
        // minus attackRate. Kinds 7 and up use a wider range and pick one of several moves.
        if ((Math.abs(hero.screenX - monster.screenX) < 30 + monster.defense * 2) && (hero.health > 0) && (monster.visible) && (monster.kind < 7)) {
          monster.moveSteps = 0;
          if (frameCounter % (100 - monster.attackRate) == 0) monster.setState((byte)5);
        }
        else if ((Math.abs(hero.screenX - monster.screenX) < 80 + monster.defense * 2) && (hero.health > 0) && (monster.kind >= 7) && (monster.visible))
        {
          monster.moveSteps = 0;
          // A combo of more than nine hits forces a big fighter to react. Example: with attackRate
          // 87 and defense 5, frame 13 qualifies (13 mod 13 is 0, and 13 mod 10 is 3). A hero 50
          // pixels away lies between 40 and 80, so state 15 is chosen.
          if ((frameCounter % (100 - monster.attackRate) == 0) || (comboCount > 9)) {
            comboCount = 0;
            monster.comboReady = false;
            if ((frameCounter % 10 == 0) && (monster.kind == 9) && (Math.abs(hero.screenX - monster.screenX) < 60 + monster.defense * 2) && (hero.health > 0))
            {
              monster.setState((byte)16);
            }
            else if ((frameCounter % 10 > 0) && (frameCounter % 10 <= 5) && (Math.abs(hero.screenX - monster.screenX) < 70 + monster.defense * 2) && (Math.abs(hero.screenX - monster.screenX) > 30 + monster.defense * 2) && (hero.health > 0))
            {
              monster.setState((byte)15);
            }
            else if ((Math.abs(hero.screenX - monster.screenX) < 30 + monster.defense * 2) && (hero.health > 0)) {
              monster.setState((byte)5);
            }
            else {
              monster.moveSteps = 2;
            }
          }
        }
        else
          monster.moveSteps = 2;
      }
      else
      {
        monster.moveSteps = 1;
      }

      // turn around at ledges
      if (((monster.facing == 2) && (monster.tier == 1) && (monster.kind != 2) && (monster.kind != 5) && (isPassable(tileIndexAt(monster.posX, monster.posY + monster.frameHeight)))) || ((monster.facing == 4) && (monster.tier == 1) && (monster.kind != 2) && (monster.kind != 5) && ((isPassable(tileIndexAt(monster.posX, monster.posY + monster.frameHeight) + 1)) || (isPassable(tileIndexAt(monster.posX, monster.posY + monster.frameHeight) + 2)))))
      {
        // Tier 1 fighters, except kinds 2 and 5, turn back when the cell below their front edge is
        // open.
        flipDirection(monster);
      }

      // moveSteps is 1 while patrolling, 2 while approaching and 0 while attacking.
      moveSprite(monster, monster.moveDir, monster.moveSteps);
      return;
    }
  }

  private static void flipDirection(Fighter monster) {
    if (monster.facing == 4) {
      monster.moveDir = 2;
      monster.facing = 2;
    } else {
      monster.moveDir = 4;
      monster.facing = 4;
    }
  }

  /**
   * Closes the box and resumes the script. If the state saved when the box opened was itself the
   * text box state, play resumes instead.
   */
  private void closeTextBox() {
    dialogTimer = 0;
    textBox = null;
    loadState = 3;
    if (gameState == returnState)
      gameState = 11;
    else
      gameState = returnState;
    refreshScreen();
  }

  /**
   * Applies a hero attack rectangle to every on-screen monster except kinds 2 and 6. In state 20
   * it instead freezes them all by zeroing their step size. hitCounter counts the calls.
   */
  public static void attackArea(int x, int y, int width, int height) {
    hitCounter += 1;
    Fighter monster;
    for (int i = spriteTotal - 1; i > 0; i--)
      if ((isOnScreen(monster = sprites[i])) && (monster.kind != 2) && (monster.kind != 6)) {
        if (gameState == 20) {
          frozenStepSizes[i] = monster.stepSize;
          monster.stepSize = 0;
        }
        else {
          // True when the attack point lies inside the monster's box, extended left and up by the
          // attack width and height.
          if ((monster.health > 0) && (x > monster.screenX - width) && (x < monster.screenX + monster.frameWidth) && (y > monster.screenY - height) && (y < monster.screenY + monster.frameHeight))
          {
            int dropRoll;
            monster.hitFlash = true;
            // Damage depends on the hero's state. State 4 uses defense for attack index 2 and
            // damageBonus otherwise, and refills 8 mp. Throws and super hits take 110 from small
            // monsters and 70 from kinds 7 and up. Other hits take damageBonus and add 2 magic
            // points.
            if (hero.state == 4) {
              if (hero.attackIndex == 2)
                monster.health -= hero.defense;
              else
                monster.health -= hero.damageBonus;
              addMp(8);
            } else if ((hero.state == 6) || (hero.superHit)) {
              if (monster.kind < 7)
                monster.health -= 110;
              else
                monster.health -= 70;
            } else {
              monster.health -= hero.damageBonus;
              if (magicPoints < 16 * magicLevel) {
                magicPoints += 2;
              }
            }
            if (hero.state == 7) hero.setState((byte)0);

            if (monster.health <= 0) {
              monster.stepSize = 2;
              if ((monster.kind <= 6) && (monster.tier == 1)) {
                // Small tier 1 monsters drop an item one time in five, placed 10 pixels toward the
                // side the hero faces. A dropRoll of 0 to 3 gives coins (type 0), 4 an extra life
                // (type 2), and 5 to 9 health (type 1). Kinds 7 and 8 always drop type 3, a magic
                // level.
                if (rand.nextInt() % 5 == 0)
                {
                  dropShown = true;
                  if (hero.facing == 4) dropX = (monster.posX + 10); else
                    dropX = (monster.posX - 10);
                  dropY = (monster.posY + monster.frameHeight - 35);
                  dropRoll = Math.abs(rand.nextInt() % 10);
                  if (dropRoll < 4) {
                    dropType = 0;
                  } else if (dropRoll == 4)
                    dropType = 2;
                  else
                    dropType = 1;
                }
              }
              else if ((monster.kind == 7) || (monster.kind == 8)) {
                dropShown = true;
                dropX = monster.posX;
                dropY = (monster.posY + monster.frameHeight - 35);
                dropType = 3;
              }
              monster.setState((byte)9);
            } else {
              // Hits landing within 800 ms of each other raise comboCount; a longer gap resets it.
              if (System.currentTimeMillis() - lastHitTime < 800L) {
                comboCount += 1;
              } else {
                comboCount = 0;
              }

              lastHitTime = System.currentTimeMillis();
              monster.setState((byte)10);
            }
            hero.superHit = false;
          }
          if (System.currentTimeMillis() - lastHitTime > 800L) {
            comboCount = 0;
          }
        }
      }
  }

  // damage 0 means picking up the dropped item
  public static boolean checkHit(int x, int y, int width, int height, int damage)
  {
    if (damage == 0) {
      // The hero's touch box is a 35-pixel band at the left of the frame when facing 4, and at the
      // right otherwise.
      if (hero.facing == 4) {
        if ((x <= hero.screenX - width) || (x >= hero.screenX + 35) || (y >= hero.screenY + hero.frameHeight) || (y <= hero.screenY - height))
        {
          return false;
        }
      }
      else if ((x <= hero.screenX + hero.frameWidth - 35 - width) || (x >= hero.screenX + hero.frameWidth) || (y >= hero.screenY + hero.frameHeight) || (y <= hero.screenY - height))
      {
        return false;
      }
      // Type 0 adds 5 coins while below 99, type 1 adds 30 health, type 2 adds a life up to 5, and
      // any other type adds a magic level up to 3.
      if (dropType == 0) {
        if (coins < 99)
          coins += 5;
        else
          coins = 99;
      }
      else if (dropType == 1) {
        hero.health += 30;
      } else if (dropType == 2) {
        if (hero.lives < 5)
          hero.lives += 1;
        else
          hero.lives = 5;
      }
      else if (magicLevel < 3) {
        magicLevel += 1;
      }
      // Health is capped after the pickup, and the bar snaps to it.
      if (hero.health > hero.maxHealth) hero.health = hero.maxHealth;
      displayHp = hero.health;
      dropShown = false;
      return true;
    }
    // A hit lands only while heroHittable is true. It then stays false for the 20 blink frames
    // that paint counts down.
    if ((heroHittable) && (hero.health > 0)) {
      if (hero.facing == 4) {
        if ((x <= hero.screenX - width) || (x >= hero.screenX + 35) || (y >= hero.screenY + hero.frameHeight) || (y <= hero.screenY - height))
        {
          return false;
        }
      }
      else if ((x <= hero.screenX + hero.frameWidth - 35 - width) || (x >= hero.screenX + hero.frameWidth) || (y >= hero.screenY + hero.frameHeight) || (y <= hero.screenY - height))
      {
        return false;
      }
      heroHittable = false;
      blinkTicks = 20;
      hero.hitFlash = true;
      // Knockback side: movingRight is false when the attacker's centre is to the right of the
      // hero's centre.
      if (x + width / 2 > hero.screenX + hero.frameWidth / 2) hero.movingRight = false; else
        hero.movingRight = true;
      hero.health -= damage;
      if (hero.health <= 0) {
        confused = false;
        hero.setState((byte)9);
      } else {
        hero.setState((byte)10);
      }
      guardHeld = false;
      return true;
    }
    return false;
  }

  /**
   * Draws according to gameState. Gameplay states 11, 18, 20, 21, 22 and 108 share the scene, the
   * HUD and the overlays. Any exception is printed and the paint simply ends.
   */
  public final void paint(Graphics g) {
    try {
      g.setFont(font);
      g.setColor(185, 89, 10);
      switch (gameState)
      {
      case 11:
      case 18:
      case 20:
      case 21:
      case 22:
      case 108:
        {
          int shakeY = 0;
          int shakeX = 0;
          // Nothing is drawn until a map has set the tile size; the gameState test is always true
          // inside these cases.
          if ((tileWidth != 0) && (tileHeight != 0) && (gameState != 13)) {
            // mapStyle picks the backdrop. Style 0 draws the image alone at the bottom, 4 draws a
            // full fill with the image at the top, and other styles draw a colour fill on the top
            // half under the image.
            if (mapStyle == 0)
              g.drawImage(mapImage, 0, screenH - 32, Graphics.BOTTOM | Graphics.LEFT);
            else if (mapStyle == 4) {
              g.setColor(65535);
              g.fillRect(0, 0, screenW, screenH);
              g.drawImage(mapImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            } else {
              if (mapStyle == 1)
                g.setColor(10744317);
              else if (mapStyle == 2)
                g.setColor(5503481);
              else if (mapStyle == 3)
                g.setColor(11136252);
              g.fillRect(0, 0, screenW, screenH / 2);
              if (mapImage != null)
                g.drawImage(mapImage, 0, screenH - 32, Graphics.BOTTOM | Graphics.LEFT);
            }
            // Image sprites from 'W' commands are offset by the parallax shift and skipped when
            // fully off screen.
            if (spriteCache[0] != null) {
              for (int i = 0; i < spriteCount; i++)
                if ((spriteXs[i] + scrollAccumX > -spriteCache[i].getWidth()) && (spriteXs[i] + scrollAccumX < screenW))
                  drawImageIfPresent(g, spriteCache[i], spriteXs[i] + scrollAccumX, spriteYs[i]);
            }
            // Screen shake offsets the tiles by up to radius-1 pixels either way, with the radius
            // shrinking over the last frames.
            if (shakeTicks > 0) {
              int radius = 3;
              if (shakeTicks < 3) radius = shakeTicks;
              shakeX = rand.nextInt() % radius;
              shakeY = rand.nextInt() % radius;
              shakeTicks -= 1;
            }

            // Layer 0 is drawn under the fighters. A value v draws tileImages[v-1], and 0 means
            // empty.
            for (int y = getStartRow(); y < getStartRow() + getVisibleRows(); y++) {
              for (int x = getStartColumn(); x < getStartColumn() + getVisibleCols(); x++)
                if ((y < mapRows) && (x < mapCols) && (y >= 0) && (x >= 0) && (tileAt(x, y, 0) != 0)) {
                  drawImageIfPresent(g, tileImages[(tileAt(x, y, 0) - 1)], x * tileWidth + mapOffsetX + shakeX, y * tileHeight + mapOffsetY + shakeY);
                }
            }
            // While the hero is below y 190, the water strips swap their two images every other
            // tick.
            if ((waterLevel) && (hero.posY >= 190)) {
              int waterTop = screenH - hpBarImage.getHeight();
              if (tickCount % 2 == 0) {
                for (int j = 0; j < waterImages.length; j++)
                  g.drawImage(waterImages[0], j * 120, waterTop - waterImages[0].getHeight() * 2 + 3, Graphics.TOP | Graphics.LEFT);
                for (int j = 1; j >= 0; j--)
                  g.drawImage(waterImages[1], j * 120, waterTop - waterImages[1].getHeight(), Graphics.TOP | Graphics.LEFT);
              }
              else {
                for (int j = 0; j < waterImages.length; j++)
                  g.drawImage(waterImages[1], j * 120, waterTop - waterImages[1].getHeight() * 2 + 3, Graphics.TOP | Graphics.LEFT);
                for (int j = 1; j >= 0; j--)
                  g.drawImage(waterImages[0], j * 120, waterTop - waterImages[0].getHeight(), Graphics.TOP | Graphics.LEFT);
              }
            }
            // Blinking toggles visibility each frame. When it ends the hero becomes hittable
            // again, except in state 13.
            if (blinkTicks > 0) {
              hero.visible = (!hero.visible);
              blinkTicks -= 1;
            } else if (hero.state != 13) {
              heroHittable = true;
              hero.visible = true;
            }

            // A pending respawn resets the effects, coins and health and places the hero at the
            // 'Y' coordinates.
            if (heroRespawned) {
              enemiesFrozen = false;
              confused = false;
              coins = 0;
              placeHero(cameraOffsetX, cameraOffsetY);
              displayHp = 100;
              blinkTicks = 20;
              hero.visible = true;
              heroRespawned = false;
              hero.setState((byte)0);
            }
            // Fighters are drawn from the last slot down to the hero, and kinds 7 and up get a
            // health bar. Example: 28 * 45 / 90 fills 14 of the bar's 28 pixels.
            for (int i = spriteTotal - 1; i >= 0; i--) {
              Fighter fighter;
              if ((isOnScreen(fighter = sprites[i])) && (fighter.team != 0)) {
                fighter.render(g, mapOffsetX, mapOffsetY);
                if ((fighter.team != 0) && (fighter.kind >= 7) && (fighter.state != 12)) {
                  g.setColor(0);
                  g.drawRect(fighter.screenX + (fighter.frameWidth - 28) / 2, fighter.screenY - 7, 29, 5);
                  g.setColor(255, 0, 0);
                  g.fillRect(fighter.screenX + 1 + (fighter.frameWidth - 28) / 2, fighter.screenY - 6, 28, 4);
                  g.setColor(255, 255, 0);
                  g.fillRect(fighter.screenX + 1 + (fighter.frameWidth - 28) / 2, fighter.screenY - 6, 28 * fighter.health / fighter.maxHealth, 4);
                }
              } else if (fighter.team == 0) {
                fighter.render(g, mapOffsetX, mapOffsetY);
                if (confused) {
                  g.drawImage(starImages[(tickCount % 2)], fighter.screenX + 10, fighter.screenY - 13, Graphics.TOP | Graphics.LEFT);
                }
              }

              // Any fighter other than the hero that reaches the bottom of the map is killed and
              // removed from the list.
              if ((fighter.posY + fighter.frameHeight >= tileHeight * mapRows - 3) && (i != 0))
              {
                fighter.health = 0;
                fighter.visible = false;
                removeSprite(fighter.team);
              }
              if ((fighter.tier == 2) && (fighter.health <= 0)) {
                fighter.boss = false;
              }
            }
          }

          // The drop is drawn and tested for pickup every frame; checkHit with damage 0 clears
          // dropShown when the hero touches it.
          if (dropShown) {
            drawTransformedSprite(g, iconImages[dropType], dropX + mapOffsetX, dropY + mapOffsetY, Sprite.TRANS_NONE);
            checkHit(dropX + mapOffsetX, dropY + mapOffsetY, 22, 26, 0);
          }

          // Layer 1 is drawn after the fighters, so it covers them.
          for (int y = getStartRow(); y < getStartRow() + getVisibleRows(); y++) {
            for (int x = getStartColumn(); x < getStartColumn() + getVisibleCols(); x++)
              if ((y < mapRows) && (x < mapCols) && (y >= 0) && (x >= 0) && (tileAt(x, y, 1) != 0)) {
                drawImageIfPresent(g, tileImages[(tileAt(x, y, 1) - 1)], x * tileWidth + mapOffsetX + shakeX, y * tileHeight + mapOffsetY + shakeY);
              }
          }

          g.drawImage(listImage, 0, screenH - listImage.getHeight(), Graphics.TOP | Graphics.LEFT);

          for (int i = 0; i < hero.lives; i++) {
            g.drawImage(iconImages[2], 8 + 17 * i, screenH - 23, Graphics.TOP | Graphics.LEFT);
          }

          // All three magic slots get the empty icon first. Unlocked slots are drawn over it,
          // bright when affordable (icons 0-2) and dim otherwise (icons 3-5).
          for (int i = 0; i < 3; i++) {
            g.drawImage(magicIcons[6], 98 + i * 23, screenH - 26, Graphics.TOP | Graphics.LEFT);
          }

          for (int i = 0; i < magicLevel; i++) {
            if (hero.mp >= magicCosts[i])
              g.drawImage(magicIcons[i], 98 + i * 23, screenH - 26, Graphics.TOP | Graphics.LEFT);
            else {
              g.drawImage(magicIcons[(i + 3)], 98 + i * 23, screenH - 26, Graphics.TOP | Graphics.LEFT);
            }
          }
          drawImageIfPresent(g, hpBarImage, 0, 0);
          // The red strip shows lost health and grows left from x 77. Example: maxHealth 100 and
          // displayHp 60 give a width of 20, from x 57 to 77. A negative display value fills the
          // whole bar.
          if (displayHp > hero.health)
            displayHp -= 2;
          g.setColor(121, 0, 0);
          if (displayHp >= 0)
            g.fillRect(77 - 50 * (hero.maxHealth - displayHp) / 100, 3, 50 * (hero.maxHealth - displayHp) / 100, 4);
          else {
            g.fillRect(27, 3, 49, 4);
          }
          // The mp strip works the same way, from x 69 with a 42-pixel bar.
          if (displayMp > hero.mp)
            displayMp -= 2;
          g.setColor(8864);
          if (displayMp >= 0)
            g.fillRect(69 - 42 * (hero.maxMp - displayMp) / 100, 11, 42 * (hero.maxMp - displayMp) / 100, 4);
          else {
            g.fillRect(27, 11, 42, 4);
          }
          g.setColor(16711680);
          // The tip line changes every 20 ticks, cycling through the five tips.
          if (tickCount % 20 == 19)
            textFrame += 1;
          g.drawString(tips[(textFrame % 5)], 2, hpBarImage.getHeight() + 2, Graphics.TOP | Graphics.LEFT);
          if (pauseImage != null) {
            drawButton(g, pauseImage, 50, 120, pauseMenu.getSelected(), true);
            g.drawImage(mouseFrames[settings[0]], 87, 174, Graphics.TOP | Graphics.LEFT);
          }
          if (coins > 0) {
            g.drawImage(iconImages[0], screenW - 60, 4, Graphics.TOP | Graphics.LEFT);
            // The coin count is drawn as digits with an 'X' before it, in 13-pixel cells that
            // overlap by one pixel.
            drawDigits(g, numberImage, "X", screenW - 40, 4, 13, -1);
            drawDigits(g, numberImage, String.valueOf(coins), screenW - 25, 4, 13, -1);
          }
          if (gameState == 108) {
            g.drawImage(cursorImage, 97 + specialMenu.getSelected() * 23, screenH - 26, Graphics.TOP | Graphics.LEFT);
            g.drawImage(superTextImages[specialMenu.getSelected()], 88 + specialMenu.getSelected() * 23, screenH - listImage.getHeight() - superTextImages[0].getHeight() - 2, Graphics.TOP | Graphics.LEFT);
          }

          // Freeze attack: 14 frames of hearts and the posing hero. Then the freeze is applied to
          // everything on screen and the timer is started for run to lift it.
          if (gameState == 20) {
            if (++animFrame < 15) {
              g.setColor(16281792);
              g.fillRect(0, 0, screenW, screenH);
              for (int i = 0; i < 7; i++) {
                int offset;
                if (i % 2 == 0) offset = 0; else offset = 35;
                for (int j = 0; j < 3; j++) {
                  g.drawImage(heartImages[(animFrame % 2)], j * 70 + offset, i * 36, Graphics.TOP | Graphics.LEFT);
                }
              }
              drawSpecialLetters(g, 0);
              int frame;
              if (animFrame % 6 <= 2) frame = 0; else frame = 1;
              g.drawImage(heroFrames[frame], (screenW - heroFrames[0].getWidth()) / 2, screenW - listImage.getHeight() - 32, Graphics.TOP | Graphics.LEFT);
            }
            else {
              freezeTime = System.currentTimeMillis();
              enemiesFrozen = true;
              attackArea(0, 0, screenW, screenH);
              endSequence();
            }
          }

          // Clone strike: letters slide apart until frame 8, then the charge images spread for 8
          // frames. Next, 8 frames of mirrored attacks strike the target's position each frame,
          // and the sequence ends at frame 24.
          if (gameState == 21) {
            g.setColor(0);
            g.fillRect(0, 0, screenW, screenH);
            animFrame += 1;
            Fighter monster = sprites[hitSpriteIndex];
            if ((hero.attackFrames != null) && (animFrame >= 8))
              drawTransformedSprite(g, hero.standFrames[0], (screenW - hero.attackFrames[0].getWidth()) / 2 + 5, screenW - listImage.getHeight() - 32, mirrorTransform);
            if (animFrame < 8) {
              drawSpecialLetters(g, 1);
            } else if (animFrame < 16) {
              g.drawImage(hero.chargeFrames[0], 30 + (animFrame - 8) * 2, screenW - listImage.getHeight() - 32, Graphics.TOP | Graphics.LEFT);
              g.drawImage(hero.chargeFrames[0], 30 - (animFrame - 8) * 2, screenW - listImage.getHeight() - 32, Graphics.TOP | Graphics.LEFT);
            }
            else if ((animFrame >= 16) && (animFrame < 24)) {
              g.drawImage(hero.attackFrames[((animFrame - 16) % 4)], (screenW - hero.attackFrames[0].getWidth()) / 2 - 30, screenW - listImage.getHeight() - 32, Graphics.TOP | Graphics.LEFT);
              drawTransformedSprite(g, hero.attackFrames[((animFrame - 16) % 4)], (screenW - hero.attackFrames[0].getWidth()) / 2 + 30, screenW - listImage.getHeight() - 32, mirrorTransform);
              attackArea(monster.screenX, monster.screenY, 1, 1);
            } else if ((animFrame >= 24) && (animFrame < 25)) {
              endSequence();
            }
          }
          // Frog strike: letters show until frame 11, the frog rises 5 pixels per frame until 39,
          // holds until 43, then the screen flashes until 47. Each frame also hits a band that
          // moves up as animFrame grows.
          if (gameState == 22) {
            if (++animFrame < 12) {
              drawSpecialLetters(g, 2);
            } else if (animFrame <= 39) {
              g.drawImage(frogImage, 0, screenH - (animFrame - 6) * 5, Graphics.TOP | Graphics.LEFT);
            } else if (animFrame <= 43) {
              g.drawImage(frogImage, 0, screenH - frogImage.getHeight(), Graphics.TOP | Graphics.LEFT);
            } else {
              if (animFrame % 2 == 0)
                g.setColor(16777215);
              else
                g.setColor(16711680);
              g.fillRect(0, 0, screenW, screenH);
              g.drawImage(frogImage, 0, screenH - frogImage.getHeight(), Graphics.TOP | Graphics.LEFT);
              if (animFrame == 47) {
                endSequence();
              }
            }
            if (frogImage != null) {
              attackArea(0, screenH - animFrame * 5, screenW, frogImage.getHeight());
              return;
            }
          }
          return;
        }
      case 13:
        g.setColor(0);
        g.fillRect(0, 0, screenW, screenH);
        if (loadingText != null) {
          drawCenteredText(g, loadingText, screenW);
        }
        g.setColor(16777215);
        g.drawString("加载中...", 5, 5, Graphics.TOP | Graphics.LEFT);
        if (loadTotal <= 0) break;
        // Progress is scriptPos over loadTotal on a 138-pixel bar. Example: 23 of 46 lines gives
        // 69 pixels. The bar is drawn only for workloads of more than five lines.
        loadBarWidth = (scriptPos * 138 / loadTotal);
        if (loadBarWidth > 138) loadBarWidth = 138;
        if (loadTotal > 5) {
          drawFrame(g, 18, screenW - 35, loadBarWidth + 5, 32, 14741712);
        }
        repaint();
        return;
      case 14:
        if (textBox != null) {
          textBox.paint(g);
        }
        return;
      case 19:
        g.setColor(0);
        g.fillRect(0, 0, screenW, screenH);
        if (titleMenu != null) {
          drawButton(g, menuImage, 50, 120, titleMenu.getSelected(), true);
          if (titleMenu.getSelected() == 3) {
            g.drawImage(mouseFrames[settings[0]], 134, 173, Graphics.TOP | Graphics.LEFT);
            return;
          }
          g.drawImage(mouseFrames[settings[0]], 134, 173, Graphics.TOP | Graphics.LEFT);
        }
        return;
      case 88:
        switch (screenState) {
        case 0:
          System.out.println("执行了么");
          drawMainMenu(g);
          return;
        case 1:
          drawMainMenu(g);
          return;
        case 27:
          drawFailed(g);
          return;
        case 28:
          drawMore(g);
          return;
        case 29:
          drawAbort(g);
          return;
        case 30:
          continueOrExit();
          break;
        }
        return;
      case 100:
        return;
      case 101:
        // Intro: the sword frame advances every other global frame, and the sprite slides in from
        // the right at 2 pixels per frame. Once it has passed the left edge, the colour strip
        // replaces it.
        if ((globalFrame % 2 == 0) && (++introFrame > swordFrames.length - 1)) {
          introFrame = 0;
        }
        g.setColor(0);
        g.fillRect(0, 0, screenW, screenH);
        g.drawImage(backImage, (screenW - backImage.getWidth()) / 2, (getHeight() - backImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        if (screenW - introScroll > 0) {
          drawTransformedSprite(g, swordFrames[introFrame], screenW - introScroll, screenH - swordFrames[0].getHeight(), mirrorTransform);
        } else {
          g.drawImage(colorImage, 0, screenH - colorImage.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
        if (introScroll < screenW + 52) {
          introScroll += 2;
        }
        return;
      case 102:
        System.out.println("进来了");
        if (hillImage == null)
          hillImage = resourcePak.getImage("/5hill.png");
        if (gameOverImage == null) gameOverImage = resourcePak.getImage("/gameover.png");
        g.setColor(822083583);
        g.fillRect(0, 0, 240, 320);
        drawTransformedSprite(g, hillImage, 45, hillY + 60, Sprite.TRANS_NONE);
        drawTransformedSprite(g, gameOverImage, 45, gameOverY + 30, Sprite.TRANS_NONE);
        g.setColor(0);
        if (hillY == 40) System.out.println("进来了eeeeeeeeeee");
        // The hill drops 10 pixels per frame and the game-over image 5 per frame up to 15, before
        // the return prompt appears. shakeTicks is set to 10 every frame, so the hill is then
        // placed at 50 plus a random offset of at most 9 either way, giving a steady tremble.
        shakeTicks = 10;
        if (hillY < 50) {
          hillY += 10;
        } else if (gameOverY < 15) {
          gameOverY += 5;
        } else {
          g.drawString("按任意键返回!", 80, 250, 0);
        }
        if (shakeTicks > 0) {
          hillY = (50 + rand.nextInt() % shakeTicks--);
        }
        return;
      case 103:
        {
          fillColorBox(g, 1358954495, 0, 0, getWidth(), getHeight());
          g.setColor(255, 0, 0);
          String line1 = "“哟，我赢了”鸣人成";
          g.drawString(line1, (screenW - textWidth(line1, font)) / 2, 50, 0);
          String line2 = "功的击败大蛇丸，保护";
          g.drawString(line2, (screenW - textWidth(line2, font)) / 2, 70, 0);
          String line3 = "了自己的村庄...";
          g.drawString(line3, (screenW - textWidth(line3, font)) / 2, 90, 0);
          String line4 = "敬请期待《火影鸣人II》";
          g.drawString(line4, (screenW - textWidth(line4, font)) / 2, 160, 0);
          return;
        }
      case 107:
        // Shows the confirmation until the timer runs out, then returns to play.
        if (saveMessageTimer > 0) {
          g.setColor(16777215);
          g.fillRoundRect(58, 80, 80, 25, 15, 15);
          g.setColor(16711680);
          g.drawRoundRect(58, 80, 80, 25, 15, 15);
          g.drawString("保存成功", 65, 83, 0);
          saveMessageTimer -= 1;
          return;
        }
        gameState = 11;
        return;
      case 110:
        drawSkipAd(g);
        return;
      default:
        return;
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Skip screen: one image is centred, and a second slides in from the left at 5 pixels per paint
   * until paint 55. A third then slides in from the right while the second rests. adIndex counts
   * the paints and run checks it.
   */
  private void drawSkipAd(Graphics adGraphics) {
    adIndex += 1;
    if (extraImageB == null) {
      extraImageB = loadImage("/ad2.png");
    }
    if (extraImageC == null) {
      extraImageC = loadImage("/ad3.png");
    }
    if (extraImageA == null) {
      extraImageA = loadImage("/ad4.png");
    }
    adGraphics.setColor(0);
    adGraphics.setClip(0, 0, dialogWidth, dialogHeight);
    adGraphics.fillRect(0, 0, dialogWidth, dialogHeight);
    adGraphics.drawImage(extraImageA, dialogWidth - extraImageA.getWidth() >> 1, dialogWidth - extraImageA.getHeight() >> 1, 20);

    if (adIndex < 55) {
      adGraphics.drawImage(extraImageB, adIndex * 5 - 128, dialogWidth - extraImageA.getHeight() >> 1, 20);
    }
    else
    {
      adGraphics.drawImage(extraImageC, 240 - (adIndex - 55) * 5, (dialogWidth - extraImageA.getHeight() >> 1) + 4, 20);

      adGraphics.drawImage(extraImageB, 147, dialogWidth - extraImageA.getHeight() >> 1, 20);
    }

    adGraphics.setColor(255, 0, 0);

    adGraphics.setColor(16777215);
    adGraphics.drawString("跳过", dialogWidth - 2, dialogHeight - 2, 40);
  }

  // Checks the sprite's collision box against blocked tiles after one step in its move direction
  private boolean canMoveTo(Fighter sprite)
  {
    // The sprite cannot move past the right edge of the screen while facing 4.
    if ((sprite.screenX > screenW - sprite.frameWidth) && (sprite.facing == 4))
    {
      return false;
    }

    // newX and newY are the collision box origin after one step, and tempX and tempY the frame
    // origin after it. Directions 1 and 3 step along y by plus or minus stepSize; 2 and 4 step
    // along x by minus or plus.
    int newX = sprite.posX + sprite.boxX;
    int newY = sprite.posY + sprite.boxY;
    int tempX = sprite.posX;
    int tempY = sprite.posY;
    switch (sprite.moveDir) {
    case 1:
      newY += sprite.stepSize;
      tempY += sprite.stepSize;
      break;
    case 2:
      newX -= sprite.stepSize;
      tempX -= sprite.stepSize;
      break;
    case 3:
      newY -= sprite.stepSize;
      tempY -= sprite.stepSize;
      break;
    case 4:
      newX += sprite.stepSize;
      tempX += sprite.stepSize;
    }

    // The whole frame must stay inside the map.
    if ((tempX < 0) || (tempY < 0) || (tempX + sprite.frameWidth >= mapCols * tileWidth) || (tempY + sprite.frameHeight >= mapRows * tileHeight))
    {
      return false;
    }
    // Nine probe points of the box must all be passable: the four corners, the four edge midpoints
    // and the centre.
    if (!isPassable(tileIndexAt(newX + sprite.boxWidth / 2, newY)))
      return false;
    if (!isPassable(tileIndexAt(newX + sprite.boxWidth / 2, newY + sprite.boxHeight)))
      return false;
    if (!isPassable(tileIndexAt(newX, newY + sprite.boxHeight / 2)))
      return false;
    if (!isPassable(tileIndexAt(newX + sprite.boxWidth, newY + sprite.boxHeight / 2)))
      return false;
    if (!isPassable(tileIndexAt(newX, newY)))
      return false;
    if (!isPassable(tileIndexAt(newX + sprite.boxWidth, newY)))
      return false;
    if (!isPassable(tileIndexAt(newX + sprite.boxWidth, newY + sprite.boxHeight)))
      return false;
    if (!isPassable(tileIndexAt(newX, newY + sprite.boxHeight)))
      return false;
    if (!isPassable(tileIndexAt(newX + sprite.boxWidth / 2, newY + sprite.boxHeight / 2))) {
      return false;
    }

    return true;
  }

  /**
   * Tries up to moveCount steps, each checked by canMoveTo; a blocked step is skipped, but the
   * loop keeps trying the remaining ones.
   */
  public final void moveSprite(Fighter sprite, int dir, int moveCount)
  {
    sprite.moveDir = (byte)dir;
    for (int i = 0; i < moveCount; i++)
      if (canMoveTo(sprite)) {
        switch (sprite.moveDir) {
        case 1:
          sprite.posY += sprite.stepSize;
          break;
        case 2:
          sprite.posX -= sprite.stepSize;
          break;
        case 3:
          sprite.posY -= sprite.stepSize;
          break;
        case 4:
          sprite.posX += sprite.stepSize;
        }
      }
  }

  // A negative value on any layer marks the tile as blocked
  private static boolean isPassable(int tileIndex)
  {
    try
    {
      for (int z = 0; z < tileLayers; z++) {
        if (mapData[(tileIndex * 2 + z + 4)] < 0) {
          return false;
        }
      }
      return true;
    }
    catch (Exception e)
    {
    }
    // An index outside mapData raises an exception, and that cell counts as passable.
    return true;
  }

  /**
   * Converts a pixel to a cell index. Example: with 24-pixel tiles and 40 columns, (50, 30) lies
   * in row 1, column 2, giving index 42.
   */
  private static int tileIndexAt(int x, int y) {
    return y / tileHeight * mapCols + x / tileWidth;
  }

  /**
   * True if the fighter's frame overlaps the camera view.
   */
  private static boolean isOnScreen(Fighter sprite) {
    if ((sprite.posX + sprite.frameWidth > Math.abs(mapOffsetX)) && (sprite.posY + sprite.frameHeight > Math.abs(mapOffsetY)) && (sprite.posX < Math.abs(mapOffsetX) + screenW) && (sprite.posY < Math.abs(mapOffsetY) + screenH))
    {
      return true;
    }
    return false;
  }

  /**
   * Decides whether moving in dir should scroll the camera. For 2 and 3 it does so only when the
   * hero's view centre is at or past the screen middle; for 4 and 1, only when it is at or before
   * the middle.
   */
  private static boolean isInDirection(int dir) {
    int spriteCenterX = hero.viewX + hero.frameWidth / 2;
    int spriteCenterY = hero.viewY + hero.frameHeight / 2;
    int halfScreenWidth = screenW / 2;
    int halfScreenHeight = screenH / 2;
    if (dir == 2) {
      if (spriteCenterX < halfScreenWidth) return false;
      return true;
    }
    if (dir == 4) {
      if (spriteCenterX > halfScreenWidth) return false;
      return true;
    }
    if (dir == 3) {
      if (spriteCenterY < halfScreenHeight) return false;
      return true;
    }
    if (dir == 1) {
      if (spriteCenterY > halfScreenHeight) return false;
      return true;
    }
    return true;
  }

  private static Fighter findSpriteById(int id) {
    try {
      int index = findSpriteIndex(id);
      return sprites[index];
    }
    catch (Exception e)
    {
    }
    return null;
  }

  /**
   * Matches the id against each fighter's team field and returns -1 if none matches.
   */
  private static int findSpriteIndex(int id) {
    for (int i = 0; i < spriteTotal; i++)
      if (sprites[i].team == id)
        return i;
    return -1;
  }

  /**
   * Scrolls the camera by offset if the map edge allows it; a false result makes the hero move on
   * screen instead. Scrolling is refused while a living big fighter (kind 7 or up) is on screen to
   * the left of the hero and lower down, once the hero is past x 50.
   */
  private boolean tryCameraMove(int dir, int offset) {
    for (int i = spriteTotal - 1; i >= 1; i--) {
      Fighter sprite;
      if ((isOnScreen(sprite = sprites[i])) && (sprite.kind >= 7) && (sprite.screenX < hero.screenX) && (sprite.health > 0) && (hero.screenX > 50) && (hero.screenY < sprite.screenY))
      {
        return false;
      }
    }

    switch (dir)
    {
    case 1:
      if (mapOffsetY < 0) {
        mapOffsetY += offset;
        return true;
      }
      return false;
    case 2:
      // Stops when the map's right edge would pass the screen edge. Example: 40 columns of 24
      // pixels on a 240-wide screen keep scrolling while the offset is above -720.
      if (mapOffsetX - offset > screenW - mapCols * tileWidth - offset) {
        mapOffsetX -= offset;
        scrollAccumCount += 1;
        // Every fifth scroll step moves the image sprites one pixel, a slower parallax layer.
        if (scrollAccumCount % 5 == 0) scrollAccumX -= 1;
        return true;
      }
      return false;
    case 3:
      if (mapOffsetY - offset > screenH - mapRows * tileHeight - offset) {
        mapOffsetY -= offset;
        return true;
      }
      return false;
    case 4:
      if (mapOffsetX < 0) {
        mapOffsetX += offset;
        scrollAccumCount -= 1;
        if (scrollAccumCount % 5 == 0) scrollAccumX += 1;
        return true;
      }
      return false;
    default:
      return true;
    }
  }

  /**
   * The camera takes the movement when the hero is past the middle and the map can scroll;
   * otherwise the hero moves on screen within the screen bounds.
   */
  private void moveHeroDir(int dir) {
    if (isInDirection(dir)) {
      if (tryCameraMove(dir, hero.stepSize)) {
        hero.stepMove(dir);
        return;
      }
      hero.moveWithinBounds(dir, 0, 0, screenW, screenH);
      return;
    }
    hero.moveWithinBounds(dir, 0, 0, screenW, screenH);
  }

  /**
   * Resets the camera and the hero, then walks the hero one pixel at a time to the tile position,
   * so the camera scrolls exactly as in play. Example: tile (3, 2) with 24-pixel tiles takes 72
   * steps in direction 2 and 48 in direction 3.
   */
  private void placeHero(int tileX, int tileY)
  {
    loadState = 4;
    mapOffsetY = 0;
    mapOffsetX = 0;
    hero.reset();
    int oldStep = hero.stepSize;
    hero.stepSize = 1;
    for (int i = 0; i < tileX * tileWidth; i++)
      moveHeroDir(2);
    for (int i = 0; i < tileY * tileHeight; i++) {
      moveHeroDir(3);
    }
    hero.stepSize = oldStep;
    loadState = 3;
  }

  /**
   * Shows a speech message over the fighter with the given id, for 1000 ms if duration is not
   * positive, and holds the script runner.
   */
  private void sayText(int targetIndex, String text, int duration) {
    Fighter sprite = findSpriteById(targetIndex);
    if (duration <= 0) duration = 1000;
    sprite.showMessage(text, duration);
    loadState = 4;
  }

  /**
   * Wraps the text to the screen width minus 40 and shows up to four lines. It saves the current
   * state for closeTextBox and holds the script until the box closes.
   */
  private void showTextBox(String text, int duration, boolean waitForKey) {
    dialogNext = duration;
    dialogLines = splitLines(text, screenW - 40);
    int lineCount;
    if ((lineCount = dialogLines.length) >= 5)
      lineCount = 4;
    textBox = new MenuPanel(null, dialogLines, 8, (screenH - dialogLines.length * 17) / 2, lineCount, 1, screenW - 50);

    textBox.showArrows = false;
    textBox.waitForKey = waitForKey;
    textBox.setActive(true);
    textBox.layout();
    returnState = gameState;
    gameState = 14;
    loadState = 4;
  }

  // A fighter's line opens the running canvas's text box for the default time
  public static void showText(String text, int width) {
    MenuPanel.canvas.showTextBox(text, 1000, false);
  }

  /**
   * Full restart: drops the map, HUD, effect and hero animation images, with garbage collections
   * in between. It then reopens ma.pak and returns to the intro through loadGameAssets.
   */
  private void resetGame() {
    gameState = 13;
    refreshScreen();
    coins = 0;
    currentPakName = " ";
    tileImages = null;
    mapTileNames = null;
    clearImageCache();
    mapData = null;
    mouseFrames = null;
    pauseMenu = null;
    pauseImage = null;
    resourcePak = null;
    if (bgMusic != null) {
      bgMusic.release();
      bgMusic = null;
    }
    System.gc();
    rectTiles = null;
    hpBarImage = null;
    iconImages = null;
    magicIcons = null;
    System.gc();
    Fighter.fireFrames = null;
    Fighter.flashFrames = null;
    Fighter.effectFrames = null;
    hero.iconFrames = null;
    hero.attackFrames = null;
    hero.chargeFrames = null;
    hero.evadeFrames = null;
    hero.jumpFrames = null;
    hero.standFrames = null;
    hero.hitFlashFrames = null;
    hero.fallFrames = null;
    hero.currentFrames = null;
    hero.dashFrames = null;
    hero.walkFrames = null;
    hero.runFrames = null;
    System.gc();
    resourcePak = new ResourcePak("/ma.pak", true);
    loadGameAssets();
  }

  /**
   * Appends a fighter with the next id, converting its tile coordinates to pixels; kind 6 is not
   * counted in activeSprites. The sprites array has 30 slots, hero included.
   */
  private Fighter spawnSprite(int kind, int dir, int x, int y) {
    spawnCounter += 1;
    loadState = 4;
    spriteTotal += 1;
    if (kind != 6) activeSprites += 1;
    sprites[(spriteTotal - 1)] = new Fighter(kind, spawnCounter);
    sprites[(spriteTotal - 1)].setMoveDir(dir);
    sprites[(spriteTotal - 1)].posX = (x * tileWidth);
    sprites[(spriteTotal - 1)].posY = (y * tileHeight);
    loadState = 3;
    return sprites[(spriteTotal - 1)];
  }

  /**
   * Closes the gap by shifting the later slots down, keeping slots 0 to spriteTotal-1 filled.
   */
  public static void removeSprite(int spriteId) {
    int spriteIndex = findSpriteIndex(spriteId);
    for (int i = spriteIndex; i < spriteTotal - 1; i++)
      sprites[i] = sprites[(i + 1)];
    sprites[(spriteTotal - 1)] = null;
    spriteTotal -= 1;
    activeSprites -= 1;
  }

  /**
   * Enters the loading screen with the given caption and locks input until returnToGame.
   */
  private void showLoading(String text) {
    refreshScreen();
    loadingText = text;
    globalFrame = 0;
    waterImages = null;

    System.gc();
    gameState = 13;
    inputLocked = true;
    refreshScreen();
  }

  /**
   * Script command 'I': restores the saved move direction after a continue, clamps negative health
   * to 0, and starts play with tickCount at 0.
   */
  private void returnToGame() {
    if (hasSavedState) {
      hasSavedState = false;
      hero.moveDir = savedMoveDir;
    }
    if (hero.health < 0)
      hero.health = 0;
    loadingText = "";
    gameState = 11;
    tickCount = 0;
    textFrame = 0;
    inputLocked = false;
  }

  /**
   * The backslash script command: takes 7 health, and the hero dies at 0 or below.
   */
  private static void hurtHero() {
    hero.health -= 7;
    displayHp = hero.health;
    if (hero.health <= 0) {
      confused = false;
      hero.setState((byte)9);
      return;
    }
    hero.setState((byte)10);
  }

  /**
   * Runs var.s to completion inside this call by stepping until loadState is 5, so its '7' lines
   * define every variable before any level script runs.
   */
  private void loadScript() {
    scriptVars = new Vector();
    scriptLines = new Vector();
    runScript(resourcePak, "/var.s");

    loadState = 3;
    while (loadState != 5)
      stepScript();
  }

  private boolean runScript(ResourcePak sourcePak, String scriptPath)
  {
    loadTotal = 0;
    if (scriptPath == null) return false;
    if (sourcePak.findEntry(scriptPath) < 0)
      sourcePak = commonPak;
    loadState = 4;
    pendingScript = scriptPath;
    String buffer = sourcePak.getText(scriptPath) + '\r';
    int lineStart = 0;
    scriptPos = 0;
    scriptLines.removeAllElements();
    for (int i = 0; i < buffer.length(); i++) {
      if (buffer.charAt(i) == '\r') {
        String line = buffer.substring(lineStart, i).trim();
        // lineStart stays on the '\r', which trim then removes from the next line along with any
        // '\n'.
        lineStart = i;
        if (line.trim().length() > 0) {
          // progress bar counts lines up to the first text box or game start
          if (((line.charAt(0) == '4') || (line.charAt(0) == 'I')) && (loadTotal == 0)) loadTotal = scriptLines.size();

          scriptLines.addElement(line);
        }
      }
    }
    // Without a text box or start command in the script, every line counts toward the bar.
    if (loadTotal == 0) loadTotal = scriptLines.size();
    System.gc();
    loadState = 3;
    return true;
  }

  /**
   * Records the pending map as current, then loads the script. The loadState of 5 set here is
   * overwritten by runScript, which ends at 3.
   */
  private void loadScriptFile(String scriptPath) {
    currentMap = pendingMap;
    loadState = 5;

    runScript(resourcePak, scriptPath);
  }

  // The first character of a script line selects the command; arguments are comma separated
  private boolean executeScriptLine(String lineText)
  {
    // Label lines ending in ':' are markers for seekLabel and do nothing when run.
    if (lineText.charAt(lineText.length() - 1) == ':') return true;
    switch (lineText.charAt(0)) {
    case '0':
      // Command '0' places the hero at tile x, y unless a save is being restored.
      if (!hasSavedState) placeHero(parseIntArg(lineText, 1), parseIntArg(lineText, 2));
      break;
    case '1':
      sayText(parseIntArg(lineText, 1), splitArg(lineText, 2), parseIntArg(lineText, 3));
      break;
    case '2':
      resetGame();
      break;
    case '3':
      loadMapData(splitArg(lineText, 1), splitArg(lineText, 2));
      break;
    case '4':
      {
        int duration;
        // Command '4' takes the text, a duration in ms (1000 if not positive) and whether to wait
        // for a key.
        if ((duration = parseIntArg(lineText, 2)) <= 0) duration = 1000;
        showTextBox(splitArg(lineText, 1), duration, parseBoolArg(lineText, 3));
        break;
      }
    case '6':
      loadScriptFile(splitArg(lineText, 1));
      break;
    case '7':
      {
        String varName = splitArg(lineText, 1);
        int num = parseIntArg(lineText, 2);
        // Command '7' defines a variable once; a repeated definition keeps the current value.
        if (findVarIndex(varName) == -1) {
          ScriptVar tempVar = new ScriptVar();
          tempVar.name = varName;
          tempVar.value = num;
          scriptVars.addElement(tempVar);
        }
        break;
      }
    case '9':
      {
        // Command '9' takes a condition and an optional label. seekLabel points scriptPos at the
        // label line and stepScript then adds one, so the line after the label runs next.
        if (evalCondition(splitArg(lineText, 1))) {
          seekLabel(splitArg(lineText, 2));
          break;
        }
        if (splitArg(lineText, 2).length() > 0) break;
        // without a target label, skip ahead to the next "Z" line
        for (int pos = scriptPos; (pos < scriptLines.size()) && (((String)scriptLines.elementAt(pos)).compareTo("Z") != 0); pos++)
        {
          scriptPos += 1;
        }
        break;
      }
    case ':':
      seekLabel(splitArg(lineText, 1));
      break;
    // ';' ends the script at once.
    case ';':
      loadState = 5;
      scriptPos = scriptLines.size();
      break;
    case '<':
      spawnSprite(parseIntArg(lineText, 1), parseDirection(splitArg(lineText, 2).toLowerCase()), parseIntArg(lineText, 3), parseIntArg(lineText, 4));
      break;
    case '>':
      hero.setMoveDir(parseDirection(splitArg(lineText, 1).toLowerCase()));
      break;
    case '@':
      removeSprite(parseIntArg(lineText, 1));
      break;
    case 'C':
      // Command 'C' parses its arguments and does nothing more.
      parseIntArg(lineText, 1);
      parseBoolArg(lineText, 2);
      break;
    case 'H':
      showLoading(splitArg(lineText, 1));
      mapStyle = parseIntArg(lineText, 2);
      break;
    case 'I':
      returnToGame();
      break;
    case 'M':
      loadMap(splitArg(lineText, 1));
      break;
    // Command 'V' refills health and mp.
    case 'V':
      addHp(hero.maxHealth);
      addMp(hero.maxMp);
      break;
    case 'W':
      addImageSprite(splitArg(lineText, 1), parseIntArg(lineText, 2), parseIntArg(lineText, 3));
      break;
    case 'X':
      setBackground(splitArg(lineText, 1), parseBoolArg(lineText, 2));
      break;
    case 'Y':
      setCameraOffset(parseIntArg(lineText, 1), parseIntArg(lineText, 2));
      break;
    case '[':
      {
        String varName = splitArg(lineText, 1);
        int num = parseIntArg(lineText, 2);
        String op = splitArg(lineText, 3);
        // Command '[' takes a variable, a number and an optional operator; no operator, or an
        // unknown one, assigns the number. Example: "[hp,3,*" triples hp. Undefined variables are
        // left alone.
        if (findVarIndex(varName) != -1) {
          ScriptVar item = (ScriptVar)scriptVars.elementAt(findVarIndex(varName));

          if ((op == null) || (op.trim().length() <= 0))
          {
            item.value = num;
          } else {
            switch ((byte)op.charAt(0)) {
            case '*':
              item.value *= num;
              break;
            case '+':
              item.value += num;
              break;
            case '-':
              item.value -= num;
              break;
            case '/':
              item.value /= num;
              break;
            default:
              item.value = num;
            }
          }
        }
        break;
      }
    case '\\':
      hurtHero();
      break;
    }

    refreshScreen();
    return true;
  }

  /**
   * Command 'W' adds an image sprite, reusing the image of an earlier entry with the same name; up
   * to 20 entries fit.
   */
  private void addImageSprite(String src, int x, int y) {
    int repeated = -1;
    for (int i = 0; i < spriteCount; i++) {
      if (src.compareTo(spriteImageNames[i]) == 0)
      {
        repeated = i;
        break;
      }
    }
    if (repeated == -1) {
      spriteImageNames[spriteCount] = src;
      spriteCache[spriteCount] = resourcePak.getImage(src);
    } else {
      spriteImageNames[spriteCount] = src;
      spriteCache[spriteCount] = spriteCache[repeated];
    }
    spriteXs[spriteCount] = x;
    spriteYs[spriteCount] = y;
    spriteCount += 1;
  }

  /**
   * Command 'X': mapStyle 1 loads map.png from the jar, other styles look the name up in bg.pak,
   * and the water strips are sliced when requested.
   */
  private void setBackground(String background, boolean hasWater) {
    if (mapStyle == 1)
      mapImage = loadImage("/map.png");
    else
      mapImage = backgroundPak.getImage(background);
    waterLevel = hasWater;
    if (waterLevel)
      waterImages = sliceFrames(backgroundPak.getImage("/water.png"), 120, 12);
  }

  /**
   * Only the first letter counts: l gives 2, r gives 4, u gives 3, and anything else gives 1.
   */
  private static int parseDirection(String direction) {
    char key = direction.charAt(0);
    if (key == 'l') return 2;
    if (key == 'r') return 4;
    if (key == 'u')
      return 3;
    return 1;
  }

  /**
   * Compares a variable with a number using a one-character operator. Example: "boss>0" finds '>'
   * at index 4, reads the variable boss and compares it with 0.
   */
  private boolean evalCondition(String condition) {
    String[] operators = { "<", "=", ">", "!" };

    int operatorIndex = 0;
    int conditionIndex = 0;
    // Operators are tried in the order < = > !, and the first one present is used.
    for (int i = 0; i < operators.length; i++) {
      if ((conditionIndex = condition.indexOf(operators[i])) < 0) continue;
      operatorIndex = i;
      break;
    }
    // If no operator is found, the condition is false.
    if (conditionIndex < 0) return false;
    int leftNumber = getVarValue(condition.substring(0, conditionIndex));
    int rightNumber = parseIntSafe(condition.substring(conditionIndex + 1, condition.length()));
    switch (operatorIndex) {
    case 0:
      return leftNumber < rightNumber;
    case 1:
      return leftNumber == rightNumber;
    case 2:
      return leftNumber > rightNumber;
    case 3:
      return leftNumber != rightNumber;
    default:
      return true;
    }
  }

  /**
   * Searches case-insensitively for the line "label:"; if none exists, scriptPos is unchanged.
   */
  private static void seekLabel(String label) {
    for (int i = 0; i < scriptLines.size(); i++) {
      if (((String)scriptLines.elementAt(i)).toLowerCase().compareTo(label.toLowerCase() + ":") == 0)
      {
        scriptPos = i;
        return;
      }
    }
  }

  private static int findVarIndex(String name) {
    for (int i = 0; i < scriptVars.size(); i++) {
      if (((ScriptVar)scriptVars.elementAt(i)).name.toLowerCase().compareTo(name.toLowerCase()) == 0)
      {
        return i;
      }
    }
    return -1;
  }

  /**
   * Case-insensitive lookup; an unknown name reads as 0.
   */
  private static int getVarValue(String name) {
    for (int i = 0; i < scriptVars.size(); i++) {
      ScriptVar item;
      if (((item = (ScriptVar)scriptVars.elementAt(i)).name.toLowerCase().compareTo(name.toLowerCase()) == 0))
      {
        return item.value;
      }
    }
    return 0;
  }

  /**
   * The variable must exist, since an unknown name gives index -1.
   */
  private void setVarValue(String name, int value) {
    int index = findVarIndex(name);
    ((ScriptVar)scriptVars.elementAt(index)).value = value;
  }

  /**
   * Drops the command character, appends a comma and returns the index-th comma field, counting
   * from 1. Example: "4Hello,2000,true" gives Hello, 2000 and true. A missing field comes back
   * empty or null.
   */
  private static String splitArg(String text, int index) {
    try {
      String work = text.substring(1, text.length()).trim();
      work += ",";
      return splitField(work, index, ",");
    } catch (Exception e) {
    }
    return null;
  }

  /**
   * True only when the field reads true, in any case; a missing field gives false.
   */
  private boolean parseBoolArg(String text, int index) {
    try {
      return splitArg(text, index).toLowerCase().compareTo("true") == 0;
    }
    catch (Exception e)
    {
    }
    return false;
  }

  // A script variable name is replaced by its value
  private int parseIntArg(String text, int index) {
    // The trimmed field is tried as a variable name first, then parsed as a number; anything else
    // gives 0.
    try {
      String var = splitArg(text, index).trim();
      if (findVarIndex(var) >= 0) return getVarValue(var);
      return parseIntSafe(splitArg(text, index));
    }
    catch (Exception e)
    {
    }
    return 0;
  }

  private static void addScriptLine(String lineText) {
    scriptLines.addElement(lineText);
  }

  /**
   * Runs the next line when loadState is 3. Past the end, it marks the script finished and clears
   * it.
   */
  private void stepScript() {
    if (loadState == 3) {
      if (scriptPos < scriptLines.size()) {
        executeScriptLine((String)scriptLines.elementAt(scriptPos));
        scriptPos += 1;
      }
      else
      {
        loadState = 5;
        scriptLines.removeAllElements();
        loadTotal = 0;
      }
    }
  }

  /**
   * Draws a nine-piece frame from rectTiles. It fills the middle, repeats the top and bottom edges
   * (1 and 7) and the sides (3 and 5) under clips, then draws corners 0, 2, 6 and 8. The clip is
   * left at the full screen.
   */
  public static void drawFrame(Graphics g, int x, int y, int width, int height, int color) {
    g.setColor(color);
    g.fillRect(x + 3, y + 3, width - 6, height - 6);
    g.setClip(x - 3, y, width - 4, height);
    for (int i = 0; i < width / rectTiles[1].getWidth() + 1; i++) {
      drawImageIfPresent(g, rectTiles[1], x + rectTiles[1].getWidth() * i + 4, y);
      drawImageIfPresent(g, rectTiles[7], x + rectTiles[1].getWidth() * i + 4, y + height - rectTiles[7].getHeight());
    }

    g.setClip(x, y + 3, width, height - 6);
    for (int i = 0; i < height / rectTiles[3].getHeight() + 1; i++) {
      drawImageIfPresent(g, rectTiles[3], x, y + rectTiles[3].getHeight() * i);
      drawImageIfPresent(g, rectTiles[5], x + width - rectTiles[5].getWidth(), y + rectTiles[5].getHeight() * i);
    }

    g.setClip(0, 0, screenW, screenH);
    drawImageIfPresent(g, rectTiles[0], x, y);
    drawImageIfPresent(g, rectTiles[2], x + width - rectTiles[2].getWidth(), y);
    drawImageIfPresent(g, rectTiles[6], x, y + height - rectTiles[6].getHeight());
    drawImageIfPresent(g, rectTiles[8], x + width - rectTiles[8].getWidth(), y + height - rectTiles[8].getHeight());
  }

  /**
   * Fills a box with an ARGB colour, with alpha blending, by drawing a pixel array the size of the
   * box.
   */
  public static void fillColorBox(Graphics g, int color, int x, int y, int width, int height)
  {
    int[] colors = new int[width * height];
    for (int i = 0; i < width * height; i++)
      colors[i] = color;
    g.drawRGB(colors, 0, width, x, y, width, height, true);
  }

  /**
   * Returns the text between the (count-1)th and count-th delimiters.
   */
  private static String splitField(String src, int count, String delim)
  {
    int startIndex;
    if ((startIndex = indexOfNth(src, count, delim)) == -1) return null;
    return src.substring(startIndex, indexOfNthEnd(src, count, delim));
  }

  /**
   * Start of the count-th field: 0 for the first, otherwise just after the (count-1)th delimiter,
   * or -1 if there are too few delimiters.
   */
  private static int indexOfNth(String src, int count, String delim) {
    if (count == 1) return 0;
    int i = 0; int ct = 1;
    do {
      int current = src.indexOf(delim, i);
      ct++;
      if (current == -1) return -1;
      i = current + delim.length();
    } while (ct != count);
    return i;
  }

  /**
   * End of the count-th field: the count-th delimiter, or the end of the string.
   */
  private static int indexOfNthEnd(String src, int count, String delim) {
    int ct = 0;
    int i = 0;
    do {
      int current = src.indexOf(delim, i);
      ct++;
      if (current == -1) return src.length();
      if (ct == count) return current;
      i = current + delim.length();
    } while (true);
  }

  /**
   * Parses an integer, giving 0 for null or non-numeric text.
   */
  private static int parseIntSafe(String text) {
    try {
      return Integer.valueOf(text).intValue();
    }
    catch (Exception e)
    {
    }
    return 0;
  }

  /**
   * Opens the five-entry pause menu over play; while pauseImage is set, paint draws pause.png and
   * the music icon.
   */
  private void showPause() {
    Image[] pauseMenuImages = new Image[5];
    pauseMenu = new MenuPanel(pauseMenuImages, 0, 0, 1, 5);
    pauseImage = backgroundPak.getImage("/pause.png");
    pauseMenu.layout();
    pauseMenu.reset();
    pauseMenu.center();
    pauseMenu.setActive(true);
    gameState = 18;
  }

  /**
   * Pays the first cost and loads the pose and heart images for the freeze sequence in state 20.
   */
  private void startFreeze() {
    spendMagic(0);
    heroFrames = sliceFrames(backgroundPak.getImage("/color.png"), 48, 55);
    heartImages = sliceFrames(backgroundPak.getImage("/heart.png"), 32, 32);
    gameState = 20;
  }

  /**
   * Finds a target first; without one the selector closes without spending mp.
   */
  private void startCloneStrike() {
    findNearbyMonster();
    if (hitSpriteIndex == 0) {
      gameState = 11;
      hero.setState((byte)0);
      return;
    }
    spendMagic(1);
    gameState = 21;
  }

  /**
   * Pays the third cost and loads the frog image for state 22.
   */
  private void startFrogStrike() {
    spendMagic(2);
    if (frogImage == null)
      frogImage = backgroundPak.getImage("/frog.png");
    gameState = 22;
  }

  /**
   * Mode 0 flashes letters 0-2 and 3-5 on the left, and mode 1 slides 6-8 and 9-11 apart from the
   * centre. Mode 2 clears the screen and shows 12-14 or 15-17 on the right, revealing one more
   * letter every three frames.
   */
  private void drawSpecialLetters(Graphics g, int mode) {
    int centerX = (screenW - letterFrames[0].getWidth()) / 2;
    if (mode == 0) {
      for (int i = 0; i < 3; i++)
        if (tickCount % 2 == 0)
          g.drawImage(letterFrames[i], 5, 2 + i * 48, Graphics.TOP | Graphics.LEFT);
        else
          g.drawImage(letterFrames[(i + 3)], 5, 2 + i * 48, Graphics.TOP | Graphics.LEFT);
      return;
    }
    if (mode == 1)
    {
      for (int i = 0; i < 3; i++) {
        g.drawImage(letterFrames[(i + 6)], centerX - animFrame * 2, 2 + i * 48, Graphics.TOP | Graphics.LEFT);
        g.drawImage(letterFrames[(i + 9)], centerX + animFrame * 2, 2 + i * 48, Graphics.TOP | Graphics.LEFT);
      }
      return;
    }
    g.setColor(0);
    g.fillRect(0, 0, screenW, screenH);
    for (int i = 0; i < letterCount; i++) {
      if (tickCount % 2 == 0)
        g.drawImage(letterFrames[(i + 12)], screenW - letterFrames[0].getWidth() - 2, 2 + i * 48, Graphics.TOP | Graphics.LEFT);
      else
        g.drawImage(letterFrames[(i + 15)], screenW - letterFrames[0].getWidth() - 2, 2 + i * 48, Graphics.TOP | Graphics.LEFT);
    }
    if ((animFrame % 3 == 2) && (letterCount < 3))
      letterCount += 1;
  }

  /**
   * On the hero's row, a tier 1 fighter moves toward the hero. A kind 2 fighter also moves in
   * direction 3 while its screenY is less than screenH.
   */
  private static void chaseHero(Fighter sprite) {
    if ((sprite.screenY > hero.screenY - 10) && (sprite.screenY < hero.screenY + 10) && (sprite.tier == 1)) {
      if ((sprite.screenX - hero.screenX > 0) && (sprite.tier == 1)) {
        sprite.moveDir = 2;
        sprite.facing = 2;
        sprite.moveWithinBounds(2, hero.screenX, 0, 0, 0);
      }
      else {
        sprite.moveDir = 4;
        sprite.facing = 4;
        sprite.moveWithinBounds(4, 0, hero.screenX, 0, 0);
      }
    }
    if ((sprite.screenY < screenH) && (sprite.kind == 2))
      sprite.moveWithinBounds(3, 0, 0, 0, screenH);
  }

  /**
   * Picks the highest on-screen slot that is not the hero, kind 2 or kind 6 and lies within range
   * of the hero horizontally and vertically; hitSpriteIndex is unchanged if none qualifies.
   */
  private static void findNearbyMonster() {
    for (int i = spriteTotal - 1; i > 0; i--) {
      Fighter sprite;
      if ((isOnScreen(sprite = sprites[i])) && (sprite.team != 0) && (sprite.kind != 2) && (sprite.kind != 6)
        && ((hero.screenX > sprite.screenX - 75) && (hero.screenX < sprite.screenX + sprite.frameWidth) || ((hero.screenX < sprite.screenX + sprite.reach + 50) && (hero.screenX > sprite.screenX - sprite.reach)))
        && (hero.screenY > sprite.screenY - 50) && (hero.screenY < sprite.screenY + sprite.frameHeight))
      {
        hitSpriteIndex = i;
        return;
      }
    }
  }

  private static void setCameraOffset(int x, int y) {
    cameraOffsetX = x;
    cameraOffsetY = y;
  }

  /**
   * Ends any special sequence: frees its images, clears its counters, and returns to play with the
   * hero standing.
   */
  private void endSequence() {
    animFrame = 0;
    frogImage = null;
    heroFrames = null;
    heartImages = null;
    specialMenu = null;
    superTextImages = null;
    letterCount = 0;
    hitSpriteIndex = 0;
    System.gc();
    gameState = 11;
    hero.setState((byte)0);
  }

  /**
   * Draws the menu box, a 24x80 highlight bar shifted 25 pixels per index, and the menu image on
   * top.
   */
  private static void drawButton(Graphics g, Image images, int x, int y, int index, boolean isColor)
  {
    drawFrame(g, x, y, 147, 103, 0);
    if (isColor) g.setColor(16711680); else
      g.setColor(255);
    g.fillRect(x + 9 + index * 25, y + 8, 24, 80);
    g.drawImage(images, x + 4, y + 7, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Runs on the worker thread started by handleMainKey. Result 0 counts a success, saves it and
   * shows screen 30; 1 shows the cancelled screen; -1 and 2 show the failure text.
   */
  private void onMenuSelect() {
    screenState = 0;
    switch (menuModel.sendRequest()) {
    case -1:
      scrollOffset = 0;
      screenState = 27;
      menuLines = MenuModel.failLines;
      break;
    case 0:
      clearCount += 1L;
      saveRecord();
      screenState = 30;
      break;
    case 1:
      screenState = 29;
      break;
    case 2:
      scrollOffset = 0;
      screenState = 27;
      menuLines = MenuModel.failLines;
      break;
    }
    repaint();
  }

  private void drawMainMenu(Graphics g) {
    System.out.println(new StringBuffer("menuMainMenu").append(MenuModel.statusText()).toString());
    System.out.println(new StringBuffer("====").append(MenuModel.resultText()).toString());
    drawIntro(g);
  }

  private void drawAbort(Graphics g) {
    g.setColor(0);
    g.fillRect(0, 0, dialogWidth, dialogHeight);
    g.setColor(16777215);

    g.drawString("用户取消破解", dialogWidth / 2, dialogHeight / 2, 17);
    g.drawString("返回", dialogWidth - 2, dialogHeight - 2, 40);
  }

  /**
   * After three successes, music restarts according to the saved flag and play begins; otherwise
   * the intro returns for the next request.
   */
  private void continueOrExit() {
    if (clearCount == 3L) {
      if (settings[0] == 0) setMusic(false);
      else
        setMusic(true);
      gameState = 11;
    }
    if (clearCount < 3L) {
      gameState = 88;
      screenState = 1;
    }
  }

  /**
   * On the failure screen, okKeyCode opens the extra text and cancelKeyCode returns to the intro.
   */
  private void drawFailed(Graphics g) {
    g.setColor(0);
    g.fillRect(0, 0, dialogWidth, dialogHeight);
    g.setColor(16777215);
    g.drawString("破解失败", dialogWidth / 2, 10, 17);
    for (int i = 0; i < menuLines.length; i++) {
      g.drawString(menuLines[i], 10, 26 + i * 16, 0);
    }
    g.drawString("更多", 2, dialogHeight - 2, 36);
    g.drawString("返回", dialogWidth - 2, dialogHeight - 2, 40);
  }

  private void drawMore(Graphics g) {
    g.setColor(0);
    g.fillRect(0, 0, dialogWidth, dialogHeight);
    g.setColor(16777215);

    g.drawString("破解更多", dialogWidth / 2, 10, 17);
    // Needs at least scrollOffset plus linesPerPage lines in menuLines.
    for (int i = 0; i < linesPerPage; i++) {
      g.drawString(menuLines[(i + scrollOffset)], 10, 26 + i * 16, 0);
    }
    g.drawString("上/下", 2, dialogHeight - 2, 36);
    g.drawString("返回", dialogWidth - 2, dialogHeight - 2, 40);
  }

  /**
   * OK starts the request on a new thread, so the key callback returns at once; cancel quits.
   */
  private void handleMainKey(int keyCode) {
    if (keyCode == okKeyCode) {
      screenState = 0;
      repaint();
      new Thread() {
        public final void run() {
          GameCanvas.invokeMenu(GameCanvas.this);
        }
      }
      .start();
      return;
    }
    if (keyCode == cancelKeyCode) {
      MainMidlet.quit();
    }
    if (keyCode == upKey) textScrollY -= smallFont.getHeight();
    if (keyCode == downKey) textScrollY += smallFont.getHeight();
  }

  private void handleYesNoKey(int keyCode)
  {
    if (keyCode == cancelKeyCode) {
      screenState = 1;
      repaint();
    }
  }

  private void handleAdKey(int keyCode) {
    if (keyCode == cancelKeyCode)
      MainMidlet.quit();
  }

  private void handleFailKey(int keyCode)
  {
    if (keyCode == okKeyCode) {
      screenState = 28;
      menuLines = parseTextLines(MenuModel.moreText);
      repaint();
    }
    if (keyCode == cancelKeyCode) {
      screenState = 1;
      repaint();
    }
  }

  /**
   * Game action UP shows later lines and DOWN earlier ones, within the list bounds; cancel returns
   * to the intro.
   */
  private void handleMoreKey(int keyCode) {
    switch (getGameAction(keyCode)) {
    case 1:
      if (scrollOffset + linesPerPage < menuLines.length) {
        scrollOffset += 1;
        repaint();
      }
      break;
    case 6:
      if (scrollOffset > 0) {
        scrollOffset -= 1;
        repaint();
      }
      break;
    }

    if (keyCode == cancelKeyCode) {
      screenState = 1;
      repaint();
    }
  }

  // Splits text into chunks of 9 characters
  private static String[] parseTextLines(String text) {
    // Example: 20 characters give lines of 9, 9 and 2.
    Vector lines = new Vector();
    int l = text.length();
    for (int i = 0; i < l; i += 9) {
      int end;
      if ((end = i + 9) > l) end = l;
      lines.addElement(text.substring(i, end));
    }

    String[] result = new String[lines.size()];
    int size = lines.size();
    for (int ct = 0; ct < size; ct++) {
      result[ct] = ((String)lines.elementAt(ct));
    }
    return result;
  }

  /**
   * Cancel on the skip screen starts a new game at once.
   */
  private void handleExitKey(int keyCode) {
    if (keyCode == cancelKeyCode) {
      System.gc();
      loadStage(false);
      gameState = 99;
    }
  }

  /**
   * Static bridge used by the request thread to reach onMenuSelect.
   */
  public static void invokeMenu(GameCanvas canvas) {
    canvas.onMenuSelect();
  }
}
