/*
 * Models one combatant: the stats record it reads from GameCanvas.spriteData, the sprite sheets
 * for its kind, an animation state machine, one projectile and a few screen effects. The
 * constructor reads stats, loads the sheets of the kind from one of two resource paks, calls
 * setState(0) to pick currentFrames and derives the collision box from that sheet's first frame.
 * render is meant to run once per frame: it places and draws the sprite, projectile, hit flash and
 * dust effect, then advances the current state, often calling setState or GameCanvas hit tests.
 * setState is the single place that switches sheets and restarts frame counters. The static tables
 * and effect images are shared by every Fighter, and effectFrames must be assigned before the
 * first render.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Per-fighter data lives in instance fields. The static fields further down are one copy shared by
 * every fighter.
 */
public final class Fighter {
   public int     kind;          // sprite kind index (0..10)
   public int     team;          // 0 = player's team
   public int     health;        // current health
   public int     maxHealth;     // health restored on respawn
   public int     mp = 100;      // magic, spent on the special moves
   public int     maxMp = 100;
   /**
    * These stats are filled from the record of the kind in the constructor. Every
    * GameCanvas.checkHit call in render passes defense + damageBonus as its last argument.
    */
   public int     damageBonus;
   public int     attackRate;
   public int     sight;
   public int     defense;
   /**
    * Three values read in order from the kind's record.
    */
   public int[]   cooldowns = new int[3];
   public int     recoveryFrames = 2;
   /**
    * Number of render calls a fighter blinks in state 12 before its death is resolved. Team 0
    * starts at 11 and every later death uses 9.
    */
   public int     stunTimer = 9;
   public boolean boss = false;
   /**
    * Kind 6 is drawn, and deals contact damage, only while this is true.
    */
   public boolean armed = false;
   /**
    * Read from the record. A value of 2 also sets boss. Tier 2 fighters are not switched to
    * knockback when their health runs out while standing, and they fall and hold in states 2 and
    * 10 differently. Tier 1 fighters are pushed in state 10.
    */
   public int     tier;          // 2 => boss
   /**
    * While set, render overlays hitFlashFrames for three calls and then clears it.
    */
   public boolean hitFlash = false;
   /**
    * render mirrors the sprite unless facing is 4. reset sets 4 for team 0 and 2 for every other
    * team.
    */
   public int     facing = 4;    // 4 = right, 2 = left

   // Sprite sheets
   public Image[] walkFrames, attackFrames, standFrames, jumpFrames,
              fallFrames, dashFrames, runFrames, chargeFrames,
              evadeFrames, bladeFrames, specialFrames;
   /**
    * The sheet render draws from at frameIndex. setState switches it, but only to a sheet that was
    * loaded, so kinds with few sheets keep their walk sheet in most states.
    */
   public Image[] currentFrames;
   public Image[] iconFrames;
   /**
    * Taken from fireFrames in the constructor, so it stays null for fighters built before
    * fireFrames is loaded.
    */
   public Image[] hitFlashFrames;
   /**
    * Starts as bladeFrames. States 15 and 16 switch it to the blade sheet and the run sheet
    * respectively.
    */
   public Image[] projFrames;
   /**
    * Shared hit-flash sheet. It needs at least three frames, because render shows indices 0 to 2.
    */
   public static Image[] fireFrames;

   // Sprite geometry
   public byte    hitFrames;
   public byte    flinchFrames;
   public byte    knockbackFrames;
   public byte    hurtFrames;
   /**
    * render subtracts it from the frame width to shift a left-facing sprite. A 53-pixel frame is
    * drawn 13 pixels left of the fighter's position.
    */
   public byte    rightInset;    // padding in pixels
   /**
    * Sets where the feet fall: render draws the frame so its bottom sits 10 pixels below posY +
    * bottomInset - frameHeight. The collision box uses the same line.
    */
   public byte    bottomInset;
   /**
    * Measured from currentFrames[0] once, in the constructor. Later sheet switches do not update
    * them.
    */
   public int     frameWidth, frameHeight;
   /**
    * Offsets and sizes relative to posX and posY.
    */
   public int     boxX, boxY, boxWidth, boxHeight;
   /**
    * Pixels moved per step by stepMove and moveWithinBounds. It also sets the fall threshold a
    * dead boss uses in state 2.
    */
   public int     stepSize;

   // Effect trail positions
   public int     effectCount = 10;
   /**
    * Only slot 0 of effectXs and effectYs is written in this class.
    */
   public static byte    effectTrailSize;
   public static int[] effectXs, effectYs;
   /**
    * Shared dust sheet. render reads its length on every call, so it must be set before any
    * fighter is drawn.
    */
   public static Image[] effectFrames;

   // Frame sequences and timings
   public static byte[] heroWalkSeq;
   /**
    * Walk frame lookup for kinds other than 0, indexed by tickCount % currentFrames.length. It has
    * two entries, so it stays in range only for walk sheets of at most two frames.
    */
   public static byte[] walkSeq;
   /**
    * Start frame for each attack index: setAttackIndex puts index 1 at frame 2, and indices 0 and
    * 2 at frame 0.
    */
   public static byte[] attackCycle;
   /**
    * Per attack index, the last frame a team 0 fighter holds before state 4 returns it to stand.
    */
   public static byte[] attackHoldFrames;
   /**
    * Frame limits for states 9, 10 and 11. Index 0 is used by other teams in states 9 and 10.
    * Index 2 is used by team 0 in state 9, and by everyone in state 11.
    */
   public static byte[] stateTimings;
   /**
    * Only entry 3 is read. With it, kind 5's projectile loops frames 0 to 3.
    */
   public static byte[] loopCounts;
   public static byte[] hitFlashCounts;

   // Animation state
   public int     state = 0;
   public int     frameIndex;
   /**
    * Counts walk steps in state 3 and the jump's opening delay in states 1 and 14. setState zeroes
    * it.
    */
   public int     tickCount;
   public int     projFrameIndex, hitFlashIndex;
   /**
    * 0 to 2. It picks the start frame, the hold length and the hitbox pattern of a state 4 attack.
    */
   public int     attackIndex;
   /**
    * Zeroed when a jump (state 1 or 14) starts.
    */
   public int     jumpRise;

   // Combat flags
   public boolean attacking, movingRight, projActive, done = false;

   // Projectile
   public int     projX, projY, projSpeed = 5, projFacing;

   // Lives / position
   public int     lives = 3;
   /**
    * Position before the pan offsets that render adds for drawing.
    */
   public int     posX, posY;
   /**
    * Top-left of the drawn frame, recomputed on every render call. Hitboxes and projectile spawn
    * points are offsets from it.
    */
   public int     screenX, screenY;
   /**
    * Advanced by stepMove on even frameCounter values, and wrapped at the current sheet's length.
    */
   public int     animFrame;
   public int     viewX, viewY;   // position on the screen; the camera scrolls once it passes the middle
   public byte    moveDir;       // the way canMoveTo tests: 1 down, 2 left, 3 up, 4 right
   /**
    * Toggled on every render call during the state 12 blink. reset sets it back to true.
    */
   public boolean visible;
   /**
    * Counts render calls. Tests of frameCounter % 2 or % 3 slow animations to every second or
    * third frame.
    */
   public long    frameCounter;

   // How high a jump and a second jump rise; the AI's reach and steps
   public int     jumpHeight = 60;
   public int     doubleJumpHeight = 40;
   public int     reach;
   public int     moveSteps;     // steps per frame while patrolling or chasing
   public boolean comboReady, superHit;

   // Sprite data
   public int     readPos;
   /**
    * Last screenY seen while a dead boss falls in state 2.
    */
   public int     baseY;

   // Effect position
   public int     effectFrame = 5;
   public int     effectX, effectY;

   // Flash effect frames
   public static Image[] flashFrames;

   // Steps a tick: walking (twice that in the air), rising, falling (which speeds up below
   // maxFallSteps) and running
   public byte    walkSteps  = 4;
   public byte    jumpSteps  = 10;
   public byte    fallSteps = 0;
   public byte    maxFallSteps = 8;
   public byte    runSteps  = 12;

   static {
      heroWalkSeq = new byte[]{0, 1, 2, 3};
      walkSeq = new byte[]{0, 1};
      attackCycle = new byte[]{0, 2, 0};
      attackHoldFrames = new byte[]{1, 2, 3};
      stateTimings = new byte[]{0, 1, 2};
      loopCounts = new byte[]{0, 1, 2, 3};
      hitFlashCounts = new byte[]{0, 1, 2};
      effectTrailSize = 3;
      effectXs = new int[effectTrailSize];
      effectYs = new int[effectTrailSize];
   }

   /**
    * Constructor - creates a new Fighter from game data.
    */
   public Fighter(int kind, int team) {
      this.team = team;
      this.kind = kind;
      // Each kind's record starts 2 bytes into spriteData plus kind times GameCanvas.tileSize; a
      // tileSize of 24 would put kind 3 at byte 74. Twelve shorts are read from there, and the
      // first and last are skipped.
      readPos = 2 + kind * GameCanvas.tileSize;
      readShort();
      // The twelve shorts are big-endian and unsigned, and they land in the fields in the order
      // shown.
      tier = readShort();
      maxHealth = readShort();
      health = maxHealth;
      stepSize = readShort();
      attackRate = readShort();
      sight = readShort();
      damageBonus = readShort();
      defense = readShort();
      cooldowns[0] = readShort();
      cooldowns[1] = readShort();
      cooldowns[2] = readShort();
      readShort();
      if (tier == 2) boss = true;

      // Kinds 0 to 6 load from resourcePak, and kinds 7 to 10 from commonPak below.
      ResourcePak loader = GameCanvas.resourcePak;
      // Image names are built from the kind's key plus a suffix per sheet.
      String name = GameCanvas.spriteKeys[kind];

      // Load sprite sheets
      if (kind == 0) {
         attackFrames = GameCanvas.sliceFrames(loader.getImage("/" + name + "_a.png"), 53, 48);
         standFrames  = GameCanvas.sliceFrames(loader.getImage("/" + name + "_s.png"), 35, 51);
         jumpFrames   = GameCanvas.sliceFrames(loader.getImage("/" + name + "_j.png"), 44, 50);
         fallFrames   = GameCanvas.sliceFrames(loader.getImage("/" + name + "_d.png"), 30, 53);
         walkFrames   = GameCanvas.sliceFrames(loader.getImage("/" + name + "_w.png"), 25, 56);
         specialFrames = GameCanvas.sliceFrames(loader.getImage("/" + name + "_a.png"), 53, 48);
         dashFrames   = GameCanvas.sliceFrames(loader.getImage("/" + name + "_da.png"), 35, 49);
         runFrames    = GameCanvas.sliceFrames(loader.getImage("/" + name + "_r.png"), 56, 42);
         chargeFrames = GameCanvas.sliceFrames(loader.getImage("/" + name + "_c.png"), 35, 48);
         evadeFrames  = GameCanvas.sliceFrames(loader.getImage("/" + name + "_e.png"), 52, 51);
         bladeFrames  = GameCanvas.sliceFrames(loader.getImage("/knife.png"), 28, 7);
         // Selects standFrames. The call after the kind blocks does the same again.
         setState((byte)0);
      }

      if (kind == 1) {
         walkFrames   = GameCanvas.loadCachedImages(loader, "/" + name + "_w.png", 37, 43);
         attackFrames = GameCanvas.loadCachedImages(loader, "/" + name + "_a.png", 42, 52);
         bladeFrames  = GameCanvas.sliceFrames(loader.getImage("/knife.png"), 28, 7);
         evadeFrames  = GameCanvas.loadCachedImages(loader, "/" + name + "_e.png", 43, 47);
         // Kinds without a stand sheet use the walk sheet as their idle pose, because setState(0)
         // only switches when standFrames is loaded.
         currentFrames = walkFrames;
      }
      if (kind == 2) {
         // Kinds 2, 3 and 6 load only a walk sheet, so every state draws from it.
         walkFrames = GameCanvas.sliceFrames(loader.getImage("/stone.png"), 31, 31);
         currentFrames = walkFrames;
      }
      if (kind == 3) {
         walkFrames = GameCanvas.sliceFrames(loader.getImage("/bamboo.png"), 5, 17);
         currentFrames = walkFrames;
      }
      if (kind == 4) {
         walkFrames   = GameCanvas.loadCachedImages(loader, "/" + name + "_w.png", 37, 43);
         attackFrames = GameCanvas.loadCachedImages(loader, "/" + name + "_a.png", 42, 52);
         evadeFrames  = GameCanvas.loadCachedImages(loader, "/" + name + "_e.png", 43, 47);
         currentFrames = walkFrames;
      }
      if (kind == 5) {
         walkFrames   = GameCanvas.loadCachedImages(loader, "/" + name + "_w.png", 36, 50);
         attackFrames = GameCanvas.loadCachedImages(loader, "/" + name + "_a.png", 52, 42);
         bladeFrames  = GameCanvas.loadCachedImages(loader, "/" + name + "_b.png", 26, 26);
         evadeFrames  = GameCanvas.loadCachedImages(loader, "/" + name + "_e.png", 57, 50);
         currentFrames = walkFrames;
      }
      if (kind == 6) {
         walkFrames = GameCanvas.sliceFrames(loader.getImage("/bamboo.png"), 48, 16);
         currentFrames = walkFrames;
      }

      // Common pak loading
      ResourcePak commonLoader = GameCanvas.commonPak;

      if (kind == 7) {
         walkFrames    = GameCanvas.loadCachedImages(commonLoader, "/" + name + "_w.png", 40, 49);
         bladeFrames   = GameCanvas.loadCachedImages(commonLoader, "/" + name + "_b.png", 24, 38);
         evadeFrames   = GameCanvas.loadCachedImages(commonLoader, "/" + name + "_e.png", 52, 45);
         attackFrames  = GameCanvas.loadCachedImages(commonLoader, "/" + name + "_a.png", 52, 51);
         chargeFrames  = GameCanvas.loadCachedImages(commonLoader, "/" + name + "_c.png", 47, 54);
         currentFrames = walkFrames;
      }
      if (kind == 8) {
         walkFrames    = GameCanvas.loadCachedImages(commonLoader, "/" + name + "_w.png", 58, 47);
         bladeFrames   = GameCanvas.loadCachedImages(commonLoader, "/" + name + "_b.png", 26, 25);
         evadeFrames   = GameCanvas.loadCachedImages(commonLoader, "/" + name + "_e.png", 51, 51);
         attackFrames  = GameCanvas.loadCachedImages(commonLoader, "/" + name + "_a.png", 58, 52);
         chargeFrames  = GameCanvas.loadCachedImages(commonLoader, "/" + name + "_c.png", 63, 48);
         currentFrames = walkFrames;
      }
      if (kind == 9) {
         walkFrames     = GameCanvas.loadCachedImages(commonLoader, "/" + name + "_w.png", 59, 46);
         evadeFrames    = GameCanvas.loadCachedImages(commonLoader, "/" + name + "_e.png", 41, 59);
         attackFrames   = GameCanvas.loadCachedImages(commonLoader, "/" + name + "_a.png", 55, 56);
         bladeFrames    = GameCanvas.loadCachedImages(commonLoader, "/" + name + "_b.png", 62, 54);
         chargeFrames   = GameCanvas.loadCachedImages(commonLoader, "/" + name + "_c.png", 54, 61);
         specialFrames  = GameCanvas.loadCachedImages(commonLoader, "/" + name + "_x.png", 30, 62);
         runFrames      = GameCanvas.loadCachedImages(commonLoader, "/" + name + "_r.png", 57, 62);
         currentFrames  = walkFrames;
      }
      if (kind == 10) {
         walkFrames    = GameCanvas.loadCachedImages(commonLoader, "/" + name + "_w.png", 38, 55);
         bladeFrames   = GameCanvas.loadCachedImages(commonLoader, "/" + name + "_b.png", 20, 24);
         evadeFrames   = GameCanvas.loadCachedImages(commonLoader, "/" + name + "_e.png", 56, 54);
         // Kind 10's attack sheet is cut from its walk image.
         attackFrames  = GameCanvas.loadCachedImages(commonLoader, "/" + name + "_w.png", 38, 55);
         currentFrames = walkFrames;
      }

      // With health at maxHealth this only resets the counters and sets state 0. A record whose
      // maxHealth is 0 would make a non-boss start on its evade sheet.
      setState((byte)0);

      // Animation timing and insets
      hitFrames      = 5;
      flinchFrames   = 10;
      knockbackFrames = 25;
      hurtFrames     = 24;
      rightInset     = 40;
      bottomInset    = 50;

      frameHeight = currentFrames[0].getHeight();
      frameWidth = currentFrames[0].getWidth();
      // The collision box tested against the map is half the frame wide and high, its bottom on
      // the line where render puts the fighter's feet (posY + bottomInset - 10), so that a fighter
      // stands on the ground where it is drawn.
      boxX = frameWidth / 4;
      boxWidth = frameWidth / 2;
      boxHeight = frameHeight / 2;
      // A 40x50 first frame gives boxX 10, boxWidth 20, boxHeight 25 and boxY 50 - 10 - 25 = 15.
      boxY = bottomInset - 10 - boxHeight;

      if (fireFrames != null) hitFlashFrames = fireFrames;
      if (bladeFrames != null)       projFrames = bladeFrames;
      // Team 0 blinks two calls longer on its first death in state 12.
      if (team == 0) stunTimer = 11;

      // Places the fighter at the origin with the facing and moveDir of its team.
      reset();
   }

   // ========== Private helpers ==========

   private int readShort() {
      byte hi = GameCanvas.spriteData[readPos];
      readPos++;
      byte lo = GameCanvas.spriteData[readPos];
      readPos++;
      return (hi & 0xFF) << 8 | (lo & 0xFF);
   }

   // ========== Public methods ==========

   // Start dust effect at current position
   public final void startEffect() {
      // Restarting the frame makes render draw the two mirrored dust puffs again, anchored 15
      // pixels left of and 15 below the current position.
      effectFrame = 0;
      effectX = posX - 15;
      effectY = posY + 15;
   }

   /**
    * setState runs first because it zeroes frameIndex. If setState refuses, for a team 0 fighter
    * not standing, the index and start frame are still written into the current state.
    */
   public final void setAttackIndex(byte index) {
      setState((byte)4);
      attackIndex = index;
      frameIndex = attackCycle[attackIndex];
   }

   /**
    * Switches to the sheet for newState when that sheet is loaded. Three cases return without any
    * change: a jump while in state 2, a team 0 attack (4 or 5) from any state but 0, and a throw
    * (6) from any state but 0. Accepted changes restart all frame counters, so re-entering a state
    * restarts its animation.
    */
   public final void setState(byte newState) {
      switch (newState) {
         case 0:
            if (standFrames != null) currentFrames = standFrames;
            // A standing non-boss with no health shows its evade sheet, starting at frame 2, as
            // set below.
            if (health <= 0 && tier != 2) currentFrames = evadeFrames;
            break;
         case 1:
            if (state == 2) return;
            jumpRise = 0;
            if (jumpFrames != null) currentFrames = jumpFrames;
            break;
         case 2:
            if (fallFrames != null) currentFrames = fallFrames;
            break;
         case 3:
            if (walkFrames != null) currentFrames = walkFrames;
            break;
         case 4:
         case 5:
            if (team == 0 && state != 0) return;
            if (attackFrames != null) currentFrames = attackFrames;
            break;
         case 6:
            if (state != 0) return;
            if (attackFrames != null) currentFrames = attackFrames;
            break;
         case 7:
            if (runFrames != null) currentFrames = runFrames;
            // Zeroing the counter starts the team 0 trail, which render fills for three calls.
            effectCount = 0;
            break;
         case 8:
         case 13:
            if (chargeFrames != null) currentFrames = chargeFrames;
            break;
         case 9:
            if (evadeFrames != null) currentFrames = evadeFrames;
            break;
         case 10:
            if (evadeFrames != null) currentFrames = evadeFrames;
            break;
         case 11:
            if (evadeFrames != null) currentFrames = evadeFrames;
            break;
         case 12:
            if (evadeFrames != null) currentFrames = evadeFrames;
            break;
         case 14:
            jumpRise = 0;
            if (jumpFrames != null) currentFrames = jumpFrames;
            break;
         case 15:
            if (chargeFrames != null) currentFrames = chargeFrames;
            // The projectile sheet set here stays in place for later states until state 16
            // replaces it.
            if (bladeFrames != null) projFrames = bladeFrames;
            break;
         case 16:
            if (specialFrames != null) currentFrames = specialFrames;
            if (runFrames != null) projFrames = runFrames;
            break;
      }

      // Reached only by accepted changes, so a refused change keeps the old counters.
      hitFlashIndex = 0;
      projFrameIndex = 0;
      frameIndex = 0;
      tickCount = 0;

      // States 11 and 12 start part way into the evade sheet. A boss starts state 12 at frame 1
      // and other tiers at frame 2.
      if (newState == 11) frameIndex = 1;
      if (newState == 12) {
         if (tier == 2) {
            frameIndex = 1;
         } else {
            frameIndex = 2;
         }
      }
      if (newState == 0 && health <= 0) frameIndex = 2;

      // state is written last, so the checks above compare against the state being left.
      state = newState;
   }

   /**
    * Puts the fighter and its view position at 0,0 with moveDir 2. Team 0 faces 4 and every other
    * team faces 2.
    */
   public final void reset() {
      viewX = 0;
      viewY = 0;
      posY = 0;
      posX = 0;
      facing = 2;
      if (team == 0) facing = 4;
      moveDir = 2;
      visible = true;
   }

   // Show message on screen
   public final void showMessage(String msg, int duration) {
      // duration is not used: the text box shows for the default time. The width passed on is two
      // thirds of screenW, for example 160 on a 240-pixel screen.
      GameCanvas.showText(msg, GameCanvas.screenW - GameCanvas.screenW / 3);
   }

   // Main rendering method
   public final void render(Graphics graphics, int panOffX, int panOffY) {
      frameCounter++;
      int drawX = posX + panOffX;
      int drawY = posY + panOffY;
      // Vertical lift from position to the frame's top: a 51-pixel frame with bottomInset 50 is
      // drawn 11 pixels above drawY.
      screenY = currentFrames[0].getHeight() - bottomInset + 10;
      screenX = currentFrames[0].getWidth() - rightInset;
      // Kind 6 uses no 10-pixel drop and an extra 9-pixel shift left.
      if (kind == 6) {
         screenY = currentFrames[0].getHeight() - bottomInset;
         screenX = currentFrames[0].getWidth() - rightInset - 9;
      }
      int flipFlag = Sprite.TRANS_NONE;
      if (facing == 4) {
         screenX = drawX;
         screenY = drawY - screenY;
      } else {
         screenX = drawX - screenX;
         screenY = drawY - screenY;
         flipFlag = GameCanvas2.mirrorTransform;
      }
      // Kind 0's frame is never drawn past the top or left edge of the screen.
      if (kind == 0) {
         if (screenX < 0) screenX = 0;
         if (screenY < 0) screenY = 0;
      }

      // Manage effect trail
      if (team == 0 && effectCount < 3) {
         int ex = posX;
         int ey = posY;
         if (facing == 2) {
            ex += 5;
         } else {
            ex -= 10;
         }
         effectXs[0] = ex;
         effectYs[0] = ey - 5;
         effectCount++;
      }

      // A frameIndex past the end of the sheet throws inside the try and is dropped, so that frame
      // is simply not drawn. Kind 6 is drawn outside the try, and only while armed.
      if (visible) {
         if (kind == 6) {
            if (armed) GameCanvas.drawTransformedSprite(graphics, currentFrames[frameIndex], screenX, screenY, flipFlag);
         } else {
            try {
               GameCanvas.drawTransformedSprite(graphics, currentFrames[frameIndex], screenX, screenY, flipFlag);
            } catch (Exception ex2) { }
         }
         // Kinds 2 and 6 hurt on contact through a 31x31 area at the frame's top-left.
         if (kind == 2 && health > 0) GameCanvas.checkHit(screenX, screenY, 31, 31, defense + damageBonus);
         if (kind == 6 && armed) GameCanvas.checkHit(screenX, screenY, 31, 31, defense + damageBonus);
      }

      // Render projectile
      if (projActive) {
         // Kind 0's knife always shows frame 0, and its 28x7 attack area moves with it on every
         // call while it flies.
         if (kind == 0) { // Hero
            if (projFacing == 2) {
               flipFlag = GameCanvas2.mirrorTransform;
            } else {
               flipFlag = Sprite.TRANS_NONE;
            }
            projFrameIndex = 0;
            GameCanvas.attackArea(projX, projY + GameCanvas.mapOffsetY, 28, 7);
         }
         GameCanvas.drawTransformedSprite(graphics, projFrames[projFrameIndex], projX, projY + GameCanvas.mapOffsetY, flipFlag);
         // Kind 5 loops frames 0 to 3 and stops flying on its first hit.
         if (kind == 5) {
            if (projFrameIndex++ >= loopCounts[3]) projFrameIndex = 0;
            if (GameCanvas.checkHit(projX, projY + GameCanvas.mapOffsetY, 17, 17, defense + damageBonus)) {
               projActive = false;
            }
         } else if (kind == 9 || kind == 7) {
            // Kinds 7 and 9 play the blade sheet once, one frame a call, testing a 55x55 area each
            // time, then set done.
            if (++projFrameIndex > bladeFrames.length - 1) { done = true; projActive = false; }
            GameCanvas.checkHit(projX, projY + GameCanvas.mapOffsetY, 55, 55, defense + damageBonus);
         } else if (kind == 8) {
            // A hit by kind 8's projectile also confuses the hero: it sets GameCanvas.confused and
            // stores the current time in GameCanvas.confusedTime.
            if (GameCanvas.checkHit(projX, projY + GameCanvas.mapOffsetY, 14, 16, defense + damageBonus)) {
               GameCanvas.confused = true;
               GameCanvas.confusedTime = System.currentTimeMillis();
               done = true;
               projActive = false;
            }
         }
         // Flight continues while projX stays between -28 and 200, and it moves after the hit
         // tests. With projSpeed 5, a kind 0 knife moves 12 pixels a call in its thrown direction.
         // Other kinds move 5 toward their current facing.
         if (projX < 200 && projX > -28) {
            if (kind == 0) {
               if (projFacing == 4) {
                  projX += projSpeed + 7;
               } else {
                  projX -= projSpeed + 7;
               }
            } else {
               if (facing == 2) {
                  projX -= projSpeed;
               } else {
                  projX += projSpeed;
               }
            }
         } else {
            projActive = false;
         }
      }

      // Render the hit flash
      if (hitFlash) {
         // The overlay is centred assuming a 29x34 image. hitFlashFrames comes only from
         // fireFrames, which must be set before any fighter is hit.
         GameCanvas.drawTransformedSprite(graphics, hitFlashFrames[hitFlashIndex], screenX + (frameWidth - 29) / 2, screenY + (frameHeight - 34) / 2, flipFlag);
         // Shows frames 0, 1 and 2, then ends the flash.
         if (hitFlashIndex++ >= hitFlashCounts[2]) { hitFlashIndex = 0; hitFlash = false; }
      }

      // Render effect trail
      if (effectFrame < effectFrames.length - 1) {
         GameCanvas.drawImageIfPresent(graphics, effectFrames[effectFrame], effectX + panOffX - effectFrame, effectY + panOffY - effectFrame * 2);
         GameCanvas.drawTransformedSprite(graphics, effectFrames[effectFrame], effectX + panOffX + 35 + effectFrame, effectY + panOffY - effectFrame * 2, GameCanvas2.mirrorTransform);
         effectFrame++;
      }

      // State-specific animation logic
      switch(state) {
         case 0: // Idle/Stand
            // Idle frames advance every third call and wrap to 0.
            if (frameCounter % 3L == 0L) {
               if (++frameIndex >= currentFrames.length) frameIndex = 0;
            }
            // A non-boss that runs out of health while standing goes to knockback, which leads to
            // state 12.
            if (tier != 2 && health <= 0) {
               setState((byte)11);
               return;
            }
            break;

         case 1: // Jump
         case 14:
            // The first call holds frame 0, because tickCount is then 1. Later calls advance one
            // frame each and stop on the last frame.
            tickCount++;
            if (tickCount < 2) {
               frameIndex = 0;
               return;
            }
            if (frameIndex < currentFrames.length - 1) {
               frameIndex++;
               return;
            }
            break;

         case 2: // Fall
            if (attacking) {
               // The dash sheet plays, one frame a call, with its hitbox on the hero's facing side.
               // When it runs out, the fall sheet returns at frame 0.
               if (currentFrames == dashFrames) frameIndex++;
               if (dashFrames != null && frameIndex < dashFrames.length) {
                  currentFrames = dashFrames;
                  // The dash hitbox side follows GameCanvas.hero's facing, not this fighter's.
                  if (GameCanvas.hero.facing == 4) {
                     GameCanvas.attackArea(screenX + 25, screenY + 26, 10, 21);
                  } else {
                     GameCanvas.attackArea(screenX + 5, screenY + 28, 10, 21);
                  }
               } else {
                  attacking = false;
                  frameIndex = 0;
                  if (dashFrames != null) currentFrames = fallFrames;
               }
            } else {
               // Outside a dash the fall pose stays on frame 0. Only fighters with a dash sheet
               // are switched back to fallFrames.
               frameIndex = 0;
               if (dashFrames != null) currentFrames = fallFrames;
            }
            // A dead boss keeps falling while screenY drops at least 4*stepSize per call, and
            // enters state 12 once it drops less. With stepSize 2, a drop of 8 is stored in baseY,
            // and a drop of 7 ends the fall.
            if (tier == 2) {
               if (health <= 0) {
                  if (baseY < screenY - stepSize * 4 + 1) {
                     baseY = screenY;
                  } else {
                     setState((byte)12);
                     return;
                  }
               }
            }
            break;

         case 3: // Walk
            // tickCount rises every other call. For kind 0 with a 4-frame sheet, tickCount 6 gives
            // heroWalkSeq[2] = 2.
            if (frameCounter % 2L == 0L) tickCount++;
            if (kind != 0) {
               frameIndex = walkSeq[tickCount % currentFrames.length];
            } else {
               frameIndex = heroWalkSeq[tickCount % currentFrames.length];
            }
            if (health <= 0) {
               setState((byte)12);
               return;
            }
            break;

         case 4: // Attack
            // Runs every other call. For attack index 2 (start 0, hold 3), frames 1, 2 and 3 play,
            // and the fourth call returns to stand. Index 1 starts at frame 2 with hold 2, so its
            // first call already returns to stand, yet case 1 still places its hitbox on that
            // call.
            if (frameCounter % 2L == 0L) {
               if (team == 0 && frameIndex++ >= attackHoldFrames[attackIndex]) {
                  setState((byte)0);
               }
               // Hero attack hitbox
               if (team == 0) {
                  if (GameCanvas.hero.facing == 4) {
                     switch(attackIndex) {
                        case 0:
                           if (frameIndex == 1) { GameCanvas.attackArea(screenX + 28, screenY + 12, 17, 10); return; }
                           return;
                        case 1:
                           GameCanvas.attackArea(screenX + 28, screenY + 12, 17, 11);
                           return;
                        case 2:
                           if (frameIndex == 2) { GameCanvas.attackArea(screenX + 28, screenY + 12, 17, 10); return; }
                           if (frameIndex == 3) { GameCanvas.attackArea(screenX + 28, screenY + 12, 17, 11); return; }
                           return;
                     }
                     return;
                  } else if (GameCanvas.hero.facing == 2) {
                     switch(attackIndex) {
                        case 0:
                           if (frameIndex == 1) { GameCanvas.attackArea(screenX + 8, screenY + 12, 17, 10); return; }
                           return;
                        case 1:
                           GameCanvas.attackArea(screenX + 8, screenY + 12, 17, 11);
                           return;
                        case 2:
                           if (frameIndex == 2) { GameCanvas.attackArea(screenX + 8, screenY + 12, 17, 10); return; }
                           if (frameIndex == 3) { GameCanvas.attackArea(screenX + 8, screenY + 12, 17, 11); return; }
                           return;
                     }
                     return;
                  }
               }
            }
            break;

         case 5: // Attack (alt)
            // Runs every third call. Kinds 2 and 6 fire at frame 2 with speed equal to a tenth of
            // the distance to the hero: 80 pixels gives 8, so it covers the gap in about ten
            // calls. Within 10 pixels the speed is 0.
            if (frameCounter % 3L == 0L) {
               if (kind == 5 && frameIndex == 0) {
                  projActive = true;
                  if (facing == 2) { projX = screenX - 10; } else { projX = screenX + 39; }
                  projY = posY + 15;
               }
               if ((kind == 2 || kind == 6) && frameIndex == 2) {
                  projActive = true;
                  projX = screenX + 12;
                  projY = posY;
                  projSpeed = Math.abs(projX - GameCanvas.hero.screenX) / 10;
               }
               // Other teams below kind 7 stand after their last frame. Kinds 7 and up instead
               // wait on frame 1 while their projectile is still active.
               if (team != 0 && kind < 7) {
                  if (frameIndex++ >= currentFrames.length - 1) setState((byte)0);
               }
               if (kind >= 7) {
                  if (frameIndex++ >= currentFrames.length - 1) {
                     if (!projActive) {
                        setState((byte)0);
                     } else {
                        frameIndex = 1;
                     }
                  }
               }
               // Kinds 1 and 4 strike a 31x48 area on frame 1. Kinds 7 and up strike a 26x51 area
               // on every even frame. The side follows the fighter's own facing.
               if ((kind == 1 || kind == 4) && facing == 2) {
                  if (frameIndex == 1) { GameCanvas.checkHit(screenX + 2, screenY + 3, 31, 48, defense + damageBonus); return; }
               } else if ((kind == 1 || kind == 4) && facing == 4) {
                  if (frameIndex == 1) { GameCanvas.checkHit(screenX + 28, screenY + 3, 31, 48, defense + damageBonus); return; }
               } else if (kind >= 7 && facing == 4) {
                  if (frameIndex % 2 == 0) { GameCanvas.checkHit(screenX + 32, screenY, 26, 51, defense + damageBonus); return; }
               } else if (kind >= 7 && facing == 2) {
                  if (frameIndex % 2 == 0) { GameCanvas.checkHit(screenX + 6, screenY, 26, 51, defense + damageBonus); return; }
               }
            }
            break;

         case 6: // Throw knife
            // The throw takes one call. It places the hitbox, launches the knife 45 pixels ahead
            // when facing right (or at screenX when facing left) with its direction locked in
            // projFacing, and returns to stand.
            if (GameCanvas.hero.facing == 4) {
               GameCanvas.attackArea(screenX + 28, screenY, 28, 7);
            } else {
               GameCanvas.attackArea(screenX, screenY, 28, 7);
            }
            frameIndex = 1;
            projFacing = facing;
            if (facing == 2) {
               projX = screenX;
            } else {
               projX = screenX + 45;
            }
            projY = posY + 10;
            projActive = true;
            setState((byte)0);
            return;

         case 7: // Run
            // Cycles frames 0 to 3, so the run sheet needs at least four frames.
            if (frameCounter % 2L == 0L) {
               if (++frameIndex >= 4) frameIndex = 0;
               if (facing == 4) {
                  // While running, the body itself is an 18x34 attack area on the leading side,
                  // refreshed every other call.
                  GameCanvas.attackArea(screenX + 20, screenY + 2, 18, 34);
               } else {
                  GameCanvas.attackArea(screenX + 2, screenY + 2, 18, 34);
               }
            }
            effectCount = 0;
            return;

         case 8: // Flash/Charge effect
            {
               // flashIdx is 1 only on calls where frameCounter is a multiple of 3. setState(8)
               // restarts the state every call, so the charge holds until another state is set.
               frameIndex = 0;
               int flashIdx = 0;
               if (frameCounter % 3L == 0L) flashIdx++;
               GameCanvas.drawImageIfPresent(graphics, flashFrames[flashIdx % 2], drawX - 7, drawY);
               setState((byte)8);
            }
            break;

         case 9: // Knocked out
            // Team 0 hops 10 pixels sideways toward movingRight, rising on frame 1 and falling
            // otherwise, and enters state 2 after stateTimings[2]. Non-boss fighters of other
            // teams use stateTimings[0] and the hero's facing. Bosses do not move here. Every call
            // resets GameCanvas.comboCount.
            if (frameCounter % 2L == 0L) {
               if (team == 0) {
                  if (frameIndex++ >= stateTimings[2]) setState((byte)2);
                  if (movingRight) { posX += 10; } else { posX -= 10; }
                  if (frameIndex == 1) { posY -= 10; } else { posY += 10; }
               } else if (tier != 2) {
                  if (frameIndex++ >= stateTimings[0]) setState((byte)2);
                  if (GameCanvas.hero.facing == 4) { posX += 10; } else { posX -= 10; }
                  if (frameIndex == 1) { posY -= 10; } else { posY += 10; }
               }
            }
            GameCanvas.comboCount = 0;
            break;

         case 10: // Hit
            // Runs every third call. Team 0 drops straight into state 2. Bosses count to
            // stateTimings[0] and then stand. Tier 1 also counts, and is pushed 5 pixels in the
            // hero's facing direction. Other tiers just wait here.
            if (frameCounter % 3L == 0L) {
               if (team == 0) {
                  setState((byte)2);
                  return;
               }
               if (tier == 2) {
                  if (frameIndex++ >= stateTimings[0]) setState((byte)0);
                  break;
               }
               if (tier == 1) {
                  if (frameIndex++ >= stateTimings[0]) setState((byte)0);
                  if (GameCanvas.hero.facing == 4) {
                     MenuPanel.canvas.moveSprite(this, 4, 5);
                  } else {
                     MenuPanel.canvas.moveSprite(this, 2, 5);
                  }
                  return;
               }
            }
            break;

         case 11: // Knockback
            // frameIndex starts at 1 from setState. With stateTimings[2] = 2, the first call
            // pushes 5 pixels and the second enters state 12.
            if (frameIndex++ >= stateTimings[2]) {
               setState((byte)12);
            } else if (GameCanvas.hero.facing == 4) {
               posX += 5;
            } else if (GameCanvas.hero.facing == 2) {
               posX -= 5;
            }
            GameCanvas.comboCount = 0;
            break;

         case 12: // Death/Respawn
            // Kind 8 holds frame 2 for the whole death.
            if (kind == 8) frameIndex = 2;
            // Blinks for stunTimer calls first. Team 0 then loses a life and returns with full
            // health, or ends the game with gameState 102 when no lives remain.
            if (stunTimer > 0) {
               visible = !visible;
               stunTimer--;
            } else if (team == 0) {
               lives--;
               health = maxHealth;
               stunTimer = 9;
               if (lives <= 0) {
                  GameCanvas.gameState = 102;
                  return;
               }
               GameCanvas.heroRespawned = true;
               setState((byte)0);
            } else {
               // Kind 9's death sets gameState 103 and stays in this state. Other fighters are
               // handed to GameCanvas.removeSprite with their team value.
               if (kind == 9) {
                  frameIndex = 0;
                  GameCanvas.gameState = 103;
                  return;
               }
               GameCanvas.removeSprite(team);
            }
            break;

         case 15: // Special attack 1
            // The body runs on two of every three calls. While frameIndex is 0 and done is false,
            // kind 9 re-places its projectile and re-tests a 62x54 area on every such call.
            if (frameCounter % 3L != 0L) {
               if (kind == 9) {
                  if (frameIndex == 0) {
                     if (!done) {
                        projActive = true;
                        if (facing == 2) { projX = screenX - 63; } else { projX = screenX + 54; }
                        projY = posY;
                        projSpeed = 7;
                        GameCanvas.checkHit(projX, projY + GameCanvas.mapOffsetY, 62, 54, defense + damageBonus);
                     }
                  }
               } else if (kind == 8) {
                  if (!projActive) {
                     // The test is on the old value, so the shot comes on the second active call:
                     // 0 becomes 1, then 1 fires and the fighter returns to stand.
                     if (frameIndex++ == 1) {
                        if (!done) {
                           projActive = true;
                           if (facing == 2) { projX = screenX - 36; } else { projX = screenX + 63; }
                           projY = posY + 15;
                           projSpeed = 7;
                           setState((byte)0);
                        }
                     }
                  }
               } else if (kind == 7) {
                  if (!projActive) {
                     if (frameIndex++ == 1) {
                        if (!done) {
                           projActive = true;
                           if (facing == 2) { projX = screenX - 24; } else { projX = screenX + 47; }
                           projY = posY - 5;
                           projSpeed = 7;
                           setState((byte)0);
                        }
                     }
                  }
               }
               // Once a kind 7, 8 or 9 projectile has finished, the fighter returns to stand.
               if (!projActive && done) {
                  setState((byte)0);
                  return;
               }
            }
            break;

         case 16: // Special attack 2
            // Kind 9 launches while on frame 0 and not done. Any fighter without an active
            // projectile leaves for stand on the first active call.
            if (frameCounter % 3L != 0L) {
               if (kind == 9 && !done) {
                  if (frameIndex == 0) {
                     projActive = true;
                     if (facing == 2) { projX = screenX - 57; } else { projX = screenX + 30; }
                     projY = posY;
                     projSpeed = 7;
                  }
               }
               if (!projActive) {
                  setState((byte)0);
                  return;
               }
            }
            break;
      }
   }

   /**
    * Directions 1 and 3 bound viewY and step posY; 2 and 4 bound viewX and step posX. The limit is
    * checked before stepping, so viewY 1, minY 0, stepSize 3 ends at -2.
    */
   public final void moveWithinBounds(int dir, int minX, int minY, int maxX, int maxY) {
      // At a bound neither the view position nor posX or posY changes. Direction 2 raises viewX
      // and direction 4 lowers it, in step with stepMove.
      switch (dir) {
         case 1:
            if (viewY > minY) {
               viewY -= stepSize;
               stepMove(dir);
            }
            break;
         case 2:
            if (viewX < maxX) {
               viewX += stepSize;
               stepMove(dir);
            }
            break;
         case 3:
            if (viewY < maxY) {
               viewY += stepSize;
               stepMove(dir);
            }
            break;
         case 4:
            if (viewX > minX) {
               viewX -= stepSize;
               stepMove(dir);
            }
            break;
      }
   }

   /**
    * Both changes happen per call. Two calls in one frame with an even frameCounter advance
    * animFrame twice. Direction 1 lowers posY, 3 raises it, 2 raises posX and 4 lowers it.
    */
   public final void stepMove(int dir) {
      if (frameCounter % 2L == 0L) animFrame++;
      if (animFrame >= currentFrames.length) animFrame = 0;
      switch (dir) {
         case 1: posY -= stepSize; break;
         case 2: posX += stepSize; break;
         case 3: posY += stepSize; break;
         case 4: posX -= stepSize; break;
      }
   }

   public final void setMoveDir(int dir) {
      // Directions 1 to 4 are kept as they are. Other values leave moveDir unchanged.
      switch (dir - 1) {
         case 0: moveDir = 1; break;
         case 1: moveDir = 2; break;
         case 2: moveDir = 3; break;
         case 3: moveDir = 4; break;
      }
   }

   /**
    * Stores the opposite direction on the same axis, by stepMove's meaning: 1 and 3 swap, as do 2
    * and 4. Other values change nothing.
    */
   public final void setDirection(int dir) {
      switch (dir) {
         case 1: setMoveDir(3); break;
         case 2: setMoveDir(4); break;
         case 3: setMoveDir(1); break;
         case 4: setMoveDir(2); break;
      }
   }
}
