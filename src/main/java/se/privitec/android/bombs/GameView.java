/*
 * Runs the game on a SurfaceView. A java.util.Timer fires ThinkTask every 16 ms; each tick
 * advances the ground, gems, player, bomber, bombs and mobs by the elapsed seconds, then draws one
 * frame on the holder's canvas. Other objects reach the view through the static getInstance and
 * queue bombs and mobs with addBomb, removeBomb, addMob and removeMob; the tick merges these
 * queues after its think loop, so a think call that spawns or removes never changes the list being
 * iterated. Positions are world units; drawing multiplies them by globalScale and adds the ground
 * offset. newGame or newLevel builds the state, startTimer starts ticking, and frames are drawn
 * only after surfaceCreated sets ready.
 */
package se.privitec.android.bombs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import se.privitec.android.bombs.bombtypes.Bomb;
import se.privitec.android.bombs.bombtypes.ClusterBomb;
import se.privitec.android.bombs.bombtypes.GrassBomb;
import se.privitec.android.bombs.bombtypes.HomingBomb;
import se.privitec.android.bombs.bombtypes.LeapBomb;
import se.privitec.android.bombs.bombtypes.MineBomb;
import se.privitec.android.bombs.bombtypes.NukeBomb;
import se.privitec.android.bombs.mobs.Mob;
import se.privitec.android.bombs.mobs.StomperBoss;
import se.privitec.android.bombs.mobs.WormBoss;

public class GameView extends SurfaceView implements SurfaceHolder.Callback {
    /**
     * Pixels kept free at the right edge; the progress bar and score are placed to the left of
     * this strip.
     */
    private static final int CONTROLZONE_SIZE = 75;
    /**
     * Tutorial steps; tutorialState holds one of these, or -1 when no tutorial is shown, and while
     * it is non-negative the tick freezes all game logic.
     */
    public static final int TUTSTATE_GEMS = 0;
    public static final int TUTSTATE_BOMBER = 1;
    public static final int TUTSTATE_WALKBUTTONS = 2;
    public static final int TUTSTATE_JUMPBUTTONS = 3;
    public static final int TUTSTATE_BOTTOM = 4;

    /**
     * BOSS1 starts at level 4 against a WormBoss and BOSS2 at level 8 against a StomperBoss; the
     * other two build a gem level.
     */
    public static final int DIFFICULTY_EASY = 1;
    public static final int DIFFICULTY_NORMAL = 2;
    public static final int DIFFICULTY_BOSS1 = 3;
    public static final int DIFFICULTY_BOSS2 = 4;

    /**
     * Set by the constructor, so it refers to the most recently built view.
     */
    private static GameView instance = null;

    /**
     * Millisecond timestamp of the previous tick; startTimer resets it so the first tick after a
     * pause does not see the whole pause as one frame.
     */
    private long lastFrameTime = System.currentTimeMillis();
    Timer thinkTimer = null;
    private boolean ready = false;
    /**
     * Seconds since the previous tick, also read by draw for the quake decay and the level-end
     * countdown.
     */
    private float frameTime;
    private int difficulty = DIFFICULTY_EASY;
    private int level = 1;
    private boolean bossFight = false;
    /**
     * levelTime, in seconds, at which the next ruby drops during a boss fight; the first drop
     * falls between 10 and 20.
     */
    private float bossGemTime = 10 + (float)(Math.random() * 10.0f);
    /**
     * levelTime starts at -4 each level and the negative range is the 3-2-1-GO countdown; timeLeft
     * at Integer.MAX_VALUE marks that no end countdown is running.
     */
    private float levelTime = 0, timeLeft = Integer.MAX_VALUE;
    private int tutorialState = -1;

    /**
     * Live bomb list, read by draw under its own lock; addBombs and remBombs collect changes until
     * the tick merges them.
     */
    private ArrayList<Bomb> bombs = new ArrayList<Bomb>(20);
    private ArrayList<Bomb> addBombs = new ArrayList<Bomb>(10);
    private ArrayList<Bomb> remBombs = new ArrayList<Bomb>(10);
    private ArrayList<Mob> mobs = new ArrayList<Mob>(10);
    private ArrayList<Mob> addMobs = new ArrayList<Mob>(10);
    private ArrayList<Mob> remMobs = new ArrayList<Mob>(10);
    private Diamond[] gems;
    private Bomber bomber;
    private Ground ground;
    /**
     * Multiplier from world units to screen pixels, recomputed per level by calcGlobalScale.
     */
    private float globalScale = 2.0f;
    /**
     * quake is the remaining shake time in seconds; quakeStrength scales the jitter.
     */
    private float quake = 0, quakeStrength = 1;
    private Paint paint = new Paint(), countdownPaint = new Paint(),  countdownShadowPaint = new Paint();
    private Paint tutorialHilitePaint = new Paint();
    /**
     * Hue 60 with value 1; the tick swings the saturation between 0 and 1 to pulse the highlight
     * between white and yellow.
     */
    private float[] tutorialHiliteHSV = { 60.0f, 0.0f, 1.0f }; 
    private boolean tutorialHiliteDir = true;

    private int screenWidth, screenHeight;
    private Bitmap jumpLeft, runLeft, jumpRight, runRight;

    private Player player;
    private Bitmap playerBitmap;
    /**
     * Pointer ids that started left, right and jump touches; -1 means no finger holds that
     * control.
     */
    private int leftPointerId = -1, rightPointerId = -1, jumpPointerId = -1;
    
    public GameView(Context context, int difficulty, int screenWidth, int screenHeight) {
        super(context);
        instance = this;
        getHolder().addCallback(this);
        this.difficulty = difficulty;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;

        // Shrinks the control buttons on small or dense screens, capped at 1: a 1280 px wide
        // screen at 160 xdpi gives 1.0, a 640 px screen at 320 xdpi gives 640/1280 * 0.5 = 0.25.
        float scaleUI = Math.min(1.0f, ((float)this.screenWidth / 1280.0f * (160 / context.getResources().getDisplayMetrics().xdpi)));
        jumpLeft = BitmapFactory.decodeResource(getResources(), R.drawable.jump_left);
        jumpLeft = Bitmap.createScaledBitmap(jumpLeft, (int)(jumpLeft.getWidth() * scaleUI), (int)(jumpLeft.getHeight() * scaleUI), true);
        runLeft = BitmapFactory.decodeResource(getResources(), R.drawable.run_left);
        runLeft = Bitmap.createScaledBitmap(runLeft, (int)(runLeft.getWidth() * scaleUI), (int)(runLeft.getHeight() * scaleUI), true);
        // A mirror on the x axis, so the right-side buttons are flipped copies of the left-side
        // images.
        Matrix m = new Matrix();
        m.preScale(-1, 1);
        jumpRight = Bitmap.createBitmap(jumpLeft, 0, 0, jumpLeft.getWidth(), jumpLeft.getHeight(), m, true);
        runRight = Bitmap.createBitmap(runLeft, 0, 0, runLeft.getWidth(), runLeft.getHeight(), m, true);

        // A temporary player used only to render the lives icon at the level-1 scale; newGame
        // replaces it right after.
        player = new Player(0, screenWidth / 2, screenHeight / 10.0f);
        playerBitmap = player.getBitmap(calcGlobalScale(1));

        countdownPaint.setTextSize(64);
        countdownPaint.setTypeface(Typeface.DEFAULT_BOLD);
        // Vertical red-yellow-red gradient repeating every 64 px, matching the 64 px countdown
        // text.
        countdownPaint.setShader(new LinearGradient(0.0f, 0.0f, 0.0f, 64.0f, new int[] { 0xffff0000, 0xffffff00, 0xffff0000 }, null, Shader.TileMode.REPEAT));
        countdownPaint.setShadowLayer(0, 0, 0, 0xffffffff);
        countdownPaint.setTextAlign(Paint.Align.CENTER);
        countdownShadowPaint.setTextSize(64);
        countdownShadowPaint.setTypeface(Typeface.DEFAULT_BOLD);
        countdownShadowPaint.setColor(0xa0000000);
        countdownShadowPaint.setTextAlign(Paint.Align.CENTER);

        tutorialHilitePaint.setColor(0xa0ffff00);
        tutorialHilitePaint.setStyle(Paint.Style.FILL);
        
        // Starting the game here needs the activity instance, because newGame restarts its music
        // and newLevel calls it to unpause or show dialogs.
        newGame();
    }
    
    /**
     * Tick body, run on the Timer's own thread; touch and key handlers set player flags from the
     * UI thread meanwhile.
     */
    private class ThinkTask extends TimerTask {
        @Override
        public void run() {
            long time = System.currentTimeMillis();
            // Milliseconds to seconds, e.g. a 16 ms gap gives 0.016.
            frameTime = (float)(time - lastFrameTime) / 1000.0f;
            if (tutorialState < 0) {
                levelTime += frameTime;
                // While levelTime is negative the countdown is on screen and nothing moves.
                if (levelTime >= 0 && ground != null) {
                    ground.think(frameTime);
                    if (bossFight) {
                        // True once per 5 seconds, when levelTime crosses a multiple of 5: going
                        // from 4.99 to 5.006 gives int(5.006/5)=1 against int(4.99/5)=0.
                        if ((int)(levelTime / 5.0f) > (int)((levelTime - frameTime) / 5.0f)) {
                            player.addTimeBonus(level);
                        }

                        // Drops a ruby into the first free gem slot at a random x between 5% and
                        // 95% of the screen width, 10 units below the viewport; with no free slot
                        // nothing drops but the schedule still moves on.
                        if (levelTime >= bossGemTime) {
                            int c = (int)(bossGemTime + 5.0f) / 15;
                            for (int g = 0; g < gems.length; g++) {
                                if (gems[g] == null) {
                                    gems[g] = new Ruby(level, (float)(screenWidth * 0.05 + screenWidth * 0.9 * Math.random()), getViewportBottom() + 10, 15f);
                                    break;
                                }
                            }
                            // Keeps one drop per 15 s window: a drop at 12 gives c = 17/15 = 1 and
                            // a next time of 25 to 35; one at 30 gives c = 35/15 = 2 and a next
                            // time of 40 to 50.
                            bossGemTime = ((c + 1) * 15 - 5) + (float)(Math.random() * 10.0f);
                        }
                    }

                    for (int g = 0; g < gems.length; g++) {
                        if (gems[g] != null) {
                            // Gem y plus the scrolled ground offset in world units gives its
                            // height on screen; within 125 units of the top the gem starts to
                            // deteriorate.
                            if (gems[g].getY() + ground.getOffset() / globalScale < 100 + 25) {
                                gems[g].deteriorate();
                            }
                            gems[g].think(frameTime);
                        }
                    }

                    player.think(frameTime);
                    bomber.think(frameTime);

                    // Bombs think first, then queued changes are merged, so a bomb added during
                    // this tick first thinks on the next one.
                    synchronized (bombs) {
                        for (Bomb b : bombs) {
                            b.think(frameTime);
                        }
                        if (!addBombs.isEmpty()) {
                            bombs.addAll(addBombs);
                            addBombs.clear();
                        }
                        if (!remBombs.isEmpty()) {
                            bombs.removeAll(remBombs);
                            remBombs.clear();
                        }
                    }
                    // Same think-then-merge order as the bombs, under the mobs lock that draw and
                    // getMobsWithin also take.
                    synchronized (mobs) {
                        for (Mob m : mobs) {
                            m.think(frameTime);
                        }
                        if (!addMobs.isEmpty()) {
                            mobs.addAll(addMobs);
                            addMobs.clear();
                        }
                        if (!remMobs.isEmpty()) {
                            mobs.removeAll(remMobs);
                            remMobs.clear();
                        }
                    }
                }
            } else {
                // Saturation changes by 1 per second, so one full pulse takes about 2 seconds; the
                // colour is drawn at alpha 160.
                if (tutorialHiliteDir) {
                    tutorialHiliteHSV[1] += 1.0f * frameTime;
                    if (tutorialHiliteHSV[1] >= 1.0f) {
                        tutorialHiliteDir = false;
                    }
                } else {
                    tutorialHiliteHSV[1] -= 1.0f * frameTime;
                    if (tutorialHiliteHSV[1] <= 0.0f) {
                        tutorialHiliteDir = true;
                    }
                }
                tutorialHilitePaint.setColor(Color.HSVToColor(160, tutorialHiliteHSV));
            }
            // The timestamp was taken before the updates, so the next frameTime spans this whole
            // tick including the draw.
            draw();
            lastFrameTime = time;
        }
    }

    /**
     * Screen height over 752, times a factor that drops by 0.04 per level from 1.8 down to 1.0 at
     * level 21 and stays there; on a 752 px tall screen level 1 gives 1.8 and level 11 gives 1.4.
     */
    private float calcGlobalScale(int level) {
        float result = getContext().getResources().getDisplayMetrics().heightPixels / 752.0f;
        return (float)(result * (1.8 - (Math.min(level, 21) - 1) / 25.0f));
    }
    
    /**
     * Builds a fresh Player, restarts the music, then opens the first level for the chosen
     * difficulty.
     */
    public void newGame() {
        player = new Player(0, screenWidth / 2, screenHeight / 10.0f);
        BombsActivity.getInstance().restartMusic();
        switch (difficulty) {
            case DIFFICULTY_BOSS1:
                newLevel(4);
                break;
            case DIFFICULTY_BOSS2:
                newLevel(8);
                break;
            default:
                newLevel(1);
        }
    }

    /**
     * Rebuilds the ground, bomber, bombs and gems for the given level, then either shows that
     * level's tutorial or new-feature dialog once, or unpauses the game.
     */
    public void newLevel(int level) {
        this.level = level;
        // -4 gives four seconds of countdown before the tick starts moving anything.
        levelTime = -4.0f;
        globalScale = calcGlobalScale(level);
        // Mobs are cleared before any boss is built.
        mobs.clear();

        bossFight = false;
        if (difficulty == DIFFICULTY_BOSS1) {
            bossFight = true;
            new WormBoss(level, screenWidth / 1.5f / globalScale, screenHeight / 1.1f / globalScale);
        } else if (difficulty == DIFFICULTY_BOSS2) {
            bossFight = true;
            new StomperBoss(level);
        }

        int gemrows;
        if (bossFight) {
            ground = new Ground(level, screenWidth, screenHeight);
            gemrows = 1;
        } else {
            // Ground depth grows a quarter screen per level: easy level 1 is 1.25 screens deep,
            // normal level 1 is 1.5 screens; normal also gets two extra gem rows.
            if (difficulty == DIFFICULTY_EASY) {
                ground = new Ground(level, screenWidth, screenHeight, (int)(screenHeight * (1.0 + level * 0.25)));
                gemrows = level;
            } else {
                ground = new Ground(level, screenWidth, screenHeight, (int)(screenHeight * (1.25 + level * 0.25)));
                gemrows = level + 2;
            }
        }
        ground.init();
        player.initNewLevel(level, screenWidth / 2 / globalScale, screenHeight / 4.0f / globalScale);
        bomber = new Bomber(level);
        Bomb.initRandomizer(difficulty, level);
        
        bombs.clear();
        // Three slots per row; in a boss fight no gems are placed, so the three slots are left for
        // the timed ruby drops.
        gems = new Diamond[3 * gemrows];
        // In world units, each of three columns is 30% of the screen wide with a gem placed in a
        // 20% band after a 5% margin; rows are 25% of the screen tall and start at row 3, i.e.
        // three quarters of a screen down.
        float cw = screenWidth * 0.3f / globalScale, gw = screenWidth * 0.2f / globalScale, pw = screenWidth * 0.05f  / globalScale;
        float ch = screenHeight * 0.25f / globalScale, gh = screenHeight * 0.15f / globalScale, ph = screenHeight * 0.05f / globalScale;
        for (int y = 0; y < gemrows; y++) {
            int r = -1;
            // r picks the one column that holds a Diamond; rows before 1 + level * 0.5 get none,
            // so on normal level 2 (threshold 2.0, four rows) only rows 2 and 3 hold one and the
            // rest are rubies.
            if (y >= (1.0 + level * 0.5)) {
                r = (int)(Math.random() * 3);
            }
            if (!bossFight) {
                for (int g = 0; g < 3; g++) {
                    if (g == r) {
                        gems[y * 3 + g] = new Diamond(level, (float)(g * cw + pw + Math.random() * gw), (float)((y + 3) * ch + ph + Math.random() * gh));
                    } else {
                        gems[y * 3 + g] = new Ruby(level, (float)(g * cw + pw + Math.random() * gw), (float)((y + 3) * ch + ph + Math.random() * gh));
                    }
                }
            }
        }

        // Highest easy level whose intro has been shown; each level from 1 to 7 shows its intro
        // only once.
        int tutShown = PreferenceManager.getDefaultSharedPreferences(getContext()).getInt("TutorialShown", 0);
        if (difficulty == DIFFICULTY_EASY && level > tutShown && level <= 7) {
            switch (level) {
                // Level 1 starts the step-by-step tutorial; levels 2 to 7 show a dialog with the
                // new bomb type, drawn from a throwaway instance at scale 2, and those branches do
                // not unpause here.
                case 1: BombsActivity.getInstance().unpauseGame(); tutorialState = TUTSTATE_GEMS; BombsActivity.getInstance().showTutorial(tutorialState); break;
                case 2: BombsActivity.getInstance().showNewFeature(new ClusterBomb(-1, 0, 0, 0, 0).getBitmap(2.0f), R.string.newfeature_cluster_name, R.string.newfeature_cluster_text); break;
                case 3: BombsActivity.getInstance().showNewFeature(new GrassBomb(-1, 0, 0, 0, 0).getBitmap(2.0f), R.string.newfeature_grass_name, R.string.newfeature_grass_text); break;
                case 4: BombsActivity.getInstance().showNewFeature(new NukeBomb(-1, 0, 0, 0, 0).getBitmap(2.0f), R.string.newfeature_nuke_name, R.string.newfeature_nuke_text); break;
                case 5: BombsActivity.getInstance().showNewFeature(new LeapBomb(-1, 0, 0, 0, 0).getBitmap(2.0f), R.string.newfeature_leap_name, R.string.newfeature_leap_text); break;
                case 6: BombsActivity.getInstance().showNewFeature(new HomingBomb(-1, 0, 0, 0, 0).getBitmap(2.0f), R.string.newfeature_homing_name, R.string.newfeature_homing_text); break;
                case 7: BombsActivity.getInstance().showNewFeature(new MineBomb(-1, 0, 0, 0, 0, 0).getBitmap(2.0f), R.string.newfeature_mine_name, R.string.newfeature_mine_text); break;
                default: BombsActivity.getInstance().unpauseGame(); break;
            }
            // commit writes synchronously, so the level is recorded before this method returns.
            PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putInt("TutorialShown", level).commit();
        } else {
            BombsActivity.getInstance().unpauseGame();
        }
    }

    /**
     * Shifts every world object, gems, bombs and mobs included, by the same vertical offset; empty
     * slots are skipped.
     */
    public void pushVert(float offset) {
        player.pushVert(offset);
        bomber.pushVert(offset);
        for (Diamond g : gems) {
            if (g != null) {
                g.pushVert(offset);
            }
        }
        for (Bomb b : bombs) {
            if (b != null) {
                b.pushVert(offset);
            }
        }
        for (Mob m : mobs) {
            if (m != null) {
                m.pushVert(offset);
            }
        }
    }
    
    public int getDifficulty() { return difficulty; }
    public int getLevel() { return level; }
    public boolean isBossFight() { return bossFight; }
    public float getLevelTime() { return levelTime; }
    /**
     * World y at the screen bottom: a 752 px screen with offset -400 and scale 1.8 gives 1152 /
     * 1.8 = 640.
     */
    public int getViewportBottom() { return (int)((screenHeight - ground.getOffset()) / globalScale); }
    public int getViewportWidth() { return (int)(ground.getWidth() / globalScale); }
    public float getGlobalScale() { return globalScale; }
    
    public void setTutorialState(int state) { tutorialState = state; }

    /**
     * Paint order sets the layering: ground, player, bomber, gems, bombs, mobs, then the HUD and
     * controls on top.
     */
    private void draw() {
        if (ready) {
            Canvas canvas = getHolder().lockCanvas();
            // Null when the surface went away after the ready check; this tick draws nothing.
            if (canvas == null) return;
            float yOffset = ground.getOffset();

            // Jitters the whole scene up to ±3 * globalScale * quakeStrength pixels while quake
            // time remains.
            if (quake > 0) {
                yOffset += (Math.random() - 0.5) * globalScale * 6.0 * quakeStrength;
                quake -= frameTime;
            }

            ground.draw(canvas);

            canvas.drawBitmap(player.getBitmap(globalScale), player.getX() * globalScale + player.getScreenOffsetX(), player.getY() * globalScale + player.getScreenOffsetY() + yOffset, null);
            canvas.drawBitmap(bomber.getBitmap(globalScale), bomber.getX() * globalScale + bomber.getScreenOffsetX(), bomber.getY() * globalScale + bomber.getScreenOffsetY() + yOffset, null);

            // Highlight box spanning 2 world units around the bomber's position.
            if (tutorialState == TUTSTATE_BOMBER) {
                canvas.drawRoundRect(new RectF(
                        (bomber.getX() - 2) * globalScale + bomber.getScreenOffsetX(), (bomber.getY() - 2) * globalScale + bomber.getScreenOffsetY() + yOffset,
                        (bomber.getX() + 2) * globalScale - bomber.getScreenOffsetX(), (bomber.getY() + 2) * globalScale + yOffset),
                        4, 4, tutorialHilitePaint);
            }

            for (Diamond g : gems) {
                if (g != null) {
                    // One Paint is reused for every sprite, so its alpha is set again before each
                    // draw.
                    paint.setAlpha(g.getAlpha());
                    canvas.drawBitmap(g.getBitmap(globalScale), g.getX() * globalScale + g.getScreenOffsetX(), g.getY() * globalScale + g.getScreenOffsetY() + yOffset, paint);
                    if (tutorialState == TUTSTATE_GEMS) {
                        canvas.drawRoundRect(new RectF(
                                (g.getX() - 2) * globalScale + g.getScreenOffsetX(), (g.getY() - 2) * globalScale + g.getScreenOffsetY() + yOffset,
                                (g.getX() + 2) * globalScale - g.getScreenOffsetX(), (g.getY() + 2) * globalScale + yOffset),
                                4, 4, tutorialHilitePaint);
                    }
                }
            }
            synchronized (bombs) {
                for (Bomb b : bombs) {
                    // Exploding bombs are not drawn; their blast is painted on the ground.
                    if (b.getState() != Bomb.STATE_EXPLODING) {
                        paint.setAlpha(b.getAlpha());
                        canvas.drawBitmap(b.getBitmap(globalScale), b.getX() * globalScale + b.getScreenOffsetX(), b.getY() * globalScale + b.getScreenOffsetY() + yOffset, paint);
                    }
                }
            }
            synchronized (mobs) {
                for (Mob m : mobs) {
                    if (m.getBitmap(globalScale) != null) {
                        paint.setAlpha(m.getAlpha());
                        canvas.save();
                        // Rotation is converted from radians to degrees and pivots on the mob's
                        // vertical middle; save and restore keep it from affecting later sprites.
                        canvas.rotate((float)(m.getRotation() * 180.0f / Math.PI), m.getX() * globalScale, m.getY() * globalScale + m.getScreenOffsetY() / 2 + yOffset);
                        canvas.drawBitmap(m.getBitmap(globalScale), m.getX() * globalScale + m.getScreenOffsetX(), m.getY() * globalScale + m.getScreenOffsetY() + yOffset, paint);
                        canvas.restore();
                    }
                }
            }

            paint.setAlpha(255);
            // Lives icons sit 5 px apart starting 15 px from the left.
            for (int l = 0; l < player.getLives(); l++) {
                canvas.drawBitmap(playerBitmap, (playerBitmap.getWidth() + 5) * l + 15, 5, null);
            }
            // The next life slot is outlined in yellow and fills from the bottom as the regen
            // timer runs: ratio 0.25 with a 40 px icon copies rows 30 to 40.
            if (player.getRegenUpgrade() > 0 && player.getLives() > 0 && player.getLives() < player.getMaxLives()) {
                int w = playerBitmap.getWidth(), h = playerBitmap.getHeight(), sx = (w + 5) * player.getLives() + 15;
                paint.setColor(0xffffff00);
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawRect(sx - 1, 4, sx + w + 1, h + 6, paint);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawBitmap(playerBitmap, new Rect(0, (int)((1.0f - player.getLifeTimerAsRatio()) * h), w, h), new Rect(sx, (int)((1.0f - player.getLifeTimerAsRatio()) * h) + 5, sx + w, h + 5), null);
            }

            // Normal level: while any gem remains the ground supplies the time left; once all are
            // gone it is clamped to 5 seconds and counts down per frame.
            if (!bossFight) {
                boolean hasgems = false;
                for (int i = 0; i < gems.length; i++) {
                    if (gems[i] != null) {
                        hasgems = true;
                        break;
                    }
                }

                if (hasgems) {
                    timeLeft = ground.getTimeLeft();
                } else {
                    if (timeLeft > 5.0f) {
                        timeLeft = 5.0f;
                    } else {
                        timeLeft -= frameTime;
                    }
                }
            } else if (levelTime > 10.0f && mobs.isEmpty()) {
                if (timeLeft == Integer.MAX_VALUE) {
                    timeLeft = 5.0f;
                } else {
                    timeLeft -= frameTime;
                }
            } else {
                timeLeft = Integer.MAX_VALUE;
            }

            // In the last 5 seconds the ticking sound plays on the frame where levelTime crosses a
            // whole second.
            if (timeLeft <= 5.0f && timeLeft > 0 && (int)(levelTime - frameTime) < (int)(levelTime + 0.1)) {
                paint.setColor(0xffaaaaff);
                if ((int)(levelTime - frameTime) < (int)levelTime) {
                    BombsActivity.getInstance().playSound(R.raw.ticking, 1, 0);
                }
            } else if (timeLeft <= 0) {
                BombsActivity.getInstance().playSound(R.raw.levelcomplete, 1, 0);
                BombsActivity.getInstance().showLevelComplete();
            }
            paint.setColor(0xffaaaaff);
            paint.setStyle(Paint.Style.STROKE);
            // Bar outline 310 px wide ending 200 px left of the control strip; the fill covers 307
            // * mult px of it.
            canvas.drawRect(getWidth() - CONTROLZONE_SIZE - 510, 2, getWidth() - CONTROLZONE_SIZE - 200, 25, paint);
            paint.setColor(0xffffffff);
            paint.setStyle(Paint.Style.FILL);
            String progressText = "Level: " + level;
            float mult;
            // Boss fight: the bar shows the healthiest mob's lives ratio, or 0 with no mobs;
            // otherwise it shows the ground's completion. Both are clamped to 0..1.
            if (bossFight) {
                mult = 0;
                progressText = "Boss health";
                synchronized (mobs) {
                    for (Mob m : mobs) {
                        if ((float)m.getLives() / (float)m.getMaxLives() > mult) {
                            mult = (float)m.getLives() / (float)m.getMaxLives();
                        }
                    }
                }
            } else {
                mult = ground.getPercentCompleted();
            }
            if (mult < 0) mult = 0;
            if (mult > 1) mult = 1;
            canvas.drawRect(getWidth() - CONTROLZONE_SIZE - 509, 3, getWidth() - CONTROLZONE_SIZE - 508 + 307 * mult, 24, paint);
            paint.setTextSize(18);
            paint.setTypeface(Typeface.MONOSPACE);
            paint.setColor(0xff000000);
            // The label is drawn twice, black clipped to the filled part and white clipped to the
            // rest, so it stays readable on both; the last clip restores the full view.
            canvas.clipRect(getWidth() - CONTROLZONE_SIZE - 509, 3, getWidth() - CONTROLZONE_SIZE - 508 + 307 * mult, 24, Region.Op.REPLACE);
            canvas.drawText(progressText, getWidth() - CONTROLZONE_SIZE - 504, paint.getFontSpacing(), paint);
            paint.setColor(0xffffffff);
            canvas.clipRect(getWidth() - CONTROLZONE_SIZE - 508 + 307 * mult, 3, getWidth() - CONTROLZONE_SIZE - 200, 24, Region.Op.REPLACE);
            canvas.drawText(progressText, getWidth() - CONTROLZONE_SIZE - 504, paint.getFontSpacing(), paint);
            canvas.clipRect(0, 0, getWidth(), getHeight(), Region.Op.REPLACE);

            paint.setColor(0xffffffff);
            canvas.drawText("" + player.getScore(), canvas.getWidth() - CONTROLZONE_SIZE - 50, paint.getFontSpacing(), paint);
            paint.setTypeface(Typeface.DEFAULT);
            paint.setColor(0x880000ff);
            // Jump buttons sit just above the run buttons, whose top edge is screenHeight - 225,
            // the same line onTouchEvent uses to split jump from run.
            canvas.drawBitmap(jumpLeft, 0, screenHeight - 225 - jumpLeft.getHeight(), null);
            canvas.drawBitmap(jumpRight, screenWidth - jumpRight.getWidth(), screenHeight - 225 - jumpRight.getHeight(), null);
            if (tutorialState == TUTSTATE_JUMPBUTTONS) {
                canvas.drawRect(0, screenHeight - 225 - jumpLeft.getHeight(), jumpLeft.getWidth(), screenHeight - 225, tutorialHilitePaint);
                canvas.drawRect(screenWidth - jumpRight.getWidth(), screenHeight - 225 - jumpRight.getHeight(), screenWidth, screenHeight - 225, tutorialHilitePaint);
            }
            paint.setColor(0x8800ffff);
            canvas.drawBitmap(runLeft, 0, screenHeight - 225, null);
            canvas.drawBitmap(runRight, screenWidth - runRight.getWidth(), screenHeight - 225, null);
            if (tutorialState == TUTSTATE_WALKBUTTONS) {
                canvas.drawRect(0, screenHeight - 225, runLeft.getWidth(), screenHeight - 225 + runLeft.getHeight(), tutorialHilitePaint);
                canvas.drawRect(screenWidth - runRight.getWidth(), screenHeight - 225, screenWidth, screenHeight - 225 + runRight.getHeight(), tutorialHilitePaint);
            }
            if (tutorialState == TUTSTATE_BOTTOM) {
                canvas.drawRoundRect(new RectF(0, screenHeight - 16, screenWidth, screenHeight), 4, 4, tutorialHilitePaint);
            }

            // levelTime from -4 to -3 shows "3", then "2", "1", and "GO!" in its last second; the
            // shadow copy is offset by 1 and 2 px. Not shown during a tutorial.
            if (levelTime < 0.0f && tutorialState < 0) {
                String s = "GO!";
                if (levelTime < -3.0f) {
                    s = "3";
                } else if (levelTime < -2.0f) {
                    s = "2";
                } else if (levelTime < -1.0f) {
                    s = "1";
                }
                canvas.drawText(s, screenWidth / 2 + 1, screenHeight / 2 + 2, countdownShadowPaint);
                canvas.drawText(s, screenWidth / 2, screenHeight / 2, countdownPaint);
            }

            getHolder().unlockCanvasAndPost(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A press on the left or right half starts moving that way; above the run-button strip it
        // also jumps. A press exactly on the centre line is ignored, and a new finger on the same
        // half takes over that half's pointer id.
        if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN || (event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN) {
            if (event.getX(event.getActionIndex()) < screenWidth / 2) {
                leftPointerId = event.getPointerId(event.getActionIndex());
                player.setMoveLeft(true);
                if (event.getY(event.getActionIndex()) < (screenHeight - 225)) {
                    jumpPointerId = event.getPointerId(event.getActionIndex());
                    player.setMoveUp(true);
                }
            } else if (event.getX(event.getActionIndex()) > screenWidth / 2) {
                rightPointerId = event.getPointerId(event.getActionIndex());
                player.setMoveRight(true);
                if (event.getY(event.getActionIndex()) < (screenHeight - 225)) {
                    jumpPointerId = event.getPointerId(event.getActionIndex());
                    player.setMoveUp(true);
                }
            }
        } else if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP || (event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP || (event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_CANCEL) {
            // Each release clears only the control whose pointer id matches; jump is checked on
            // its own, since one finger can hold both a direction and jump.
            if (event.getPointerId(event.getActionIndex()) == leftPointerId) {
                player.setMoveLeft(false);
                leftPointerId = -1;
            } else if (event.getPointerId(event.getActionIndex()) == rightPointerId) {
                player.setMoveRight(false);
                rightPointerId = -1;
            }
            if (event.getPointerId(event.getActionIndex()) == jumpPointerId) {
                player.setMoveUp(false);
                jumpPointerId = -1;
            }
        }
        // Returns true so the view keeps getting the rest of each gesture.
        return true;
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            player.setMoveLeft(true);
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            player.setMoveRight(true);
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            player.setMoveUp(true);
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            result = true;
        } else {
            result = false;
        }
        return result;
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean result = true;
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            player.setMoveLeft(false);
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            player.setMoveRight(false);
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            player.setMoveUp(false);
        } else {
            result = false;
        }
        return result;
    }

    public Ground getGround() {
        return ground;
    }

    public Player getPlayer() {
        return player;
    }

    public Bomber getBomber() {
        return bomber;
    }

    /**
     * Returns the first gem, in slot order, whose box built from its position and offsets meets
     * the query rectangle; the box's bottom edge is the gem's y. Returns null when none does.
     */
    public Diamond getGemAt(float x1, float y1, float x2, float y2) {
        Rect r = new Rect((int)x1, (int)y1, (int)x2, (int)y2);
        for (Diamond g : gems) {
            if (g != null) {
                if (r.intersects((int)(g.getX() + g.getOffsetX()), (int)(g.getY() + g.getOffsetY()), (int)(g.getX() - g.getOffsetX()), (int)g.getY())) {
                    return g;
                }
            }
        }
        return null;
    }

    /**
     * Distance runs from the point to the mob's vertical middle, plus its offsetX; the result is a
     * new list, filled under the mobs lock.
     */
    public ArrayList<Mob> getMobsWithin(float x, float y, float r) {
        ArrayList<Mob> result = new ArrayList<Mob>();
        synchronized (mobs) {
            for (Mob m : mobs) {
                float dx = m.getX() - x;
                float dy = m.getY() + m.getOffsetY()/2 - y;
                float dist = (float)Math.sqrt(dx * dx + dy * dy) + m.getOffsetX();
                if (dist < r) {
                    result.add(m);
                }
            }
            return result;
        }
    }

    /**
     * Triggers each MineBomb whose position lies strictly closer than r to the point.
     */
    public void triggerMines(float x, float y, float r) {
        for (Bomb b : bombs) {
            if (b instanceof MineBomb) {
                float dx = b.getX() - x;
                float dy = b.getY() - y;
                double d = Math.sqrt(dx * dx + dy * dy);
                if (d < r) {
                    ((MineBomb)b).trigger();
                }
            }
        }
    }

    /**
     * Matches by identity and clears only the first matching slot, which the boss ruby drops can
     * then reuse.
     */
    public void removeGem(Diamond gem) {
        for (int g = 0; g < gems.length; g++) {
            if (gems[g] == gem) {
                gems[g] = null;
                break;
            }
        }
    }

    /**
     * Replaces any running quake instead of adding to it, and vibrates for the same time: 0.5 s
     * vibrates 500 ms.
     */
    public void addQuake(float duration, float strength) {
        quake = duration;
        quakeStrength = strength;
        Vibrator vib = (Vibrator)BombsActivity.getInstance().getSystemService(Context.VIBRATOR_SERVICE);
        if (vib != null) vib.vibrate((int)(duration * 1000.0f));
    }

    /**
     * Queued until the next tick merges them into the live lists.
     */
    public void addBomb(Bomb bomb) { addBombs.add(bomb); }
    public void removeBomb(Bomb bomb) { remBombs.add(bomb); }

    public void addMob(Mob mob) { addMobs.add(mob); }
    public void removeMob(Mob mob) { remMobs.add(mob); }

    public boolean timerRunning() { return (thinkTimer != null); }
    public void stopTimer() {
        if (thinkTimer != null) {
            thinkTimer.cancel();
            thinkTimer = null;
        }
    }
    /**
     * Cancels any running timer first so ticks never double up; schedule runs each tick 16 ms
     * after the previous one, about 60 per second.
     */
    public void startTimer() {
        if (thinkTimer != null) stopTimer();
        lastFrameTime = System.currentTimeMillis();
        thinkTimer = new Timer();
        thinkTimer.schedule(new ThinkTask(), 0, 16);
    }

    public static GameView getInstance() { return instance; }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) { }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Frames are only drawn once this is set.
        ready = true;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Clearing the flag and stopping the timer means no later tick tries to lock a canvas that
        // is gone; a tick already past the check gets none and skips its draw.
        ready = false;
        stopTimer();
    }
}
