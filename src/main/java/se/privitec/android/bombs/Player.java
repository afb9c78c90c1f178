/*
 * Runs the player: keyboard-style move flags from the setters become speeds in think, and think
 * moves the player one pixel row or column at a time against the shared ground of the GameView
 * singleton. Besides moving, think climbs low ledges, bounces the player up from the viewport
 * bottom while dropping grass bombs, and picks up gems. It also regrows lives and counts down
 * invulnerability. Upgrade counters only change speed, jump, regen and life limits when
 * initNewLevel runs next, so upgrades should be bought before it is called. Score goes both into a
 * running total and into per-level counters that initNewLevel clears.
 */
package se.privitec.android.bombs;

import android.graphics.Bitmap;

import se.privitec.android.bombs.bombtypes.GrassBomb;

public class Player extends Entity
{
    /**
     * Static, so one level number is shared by every Player, while the two bitmaps belong to each
     * instance.
     */
    private static int bitmapLevel = 0;
    
    private Bitmap bitmap = null, bitmapInvuln = null;
    
    private float maxSpeed;     // Horizontal player speed
    private float acceleration; // Player acceleration
    private float jumpSpeed;    // Player jump speed
    
    private boolean moveLeft = false, moveRight = false, moveUp = false;
    
    /**
     * Seconds left before the bottom bounce in think can fire again.
     */
    private float bounceDelay = 0;
    /**
     * Set by the bottom bounce and cleared once spdY is no longer negative; while set, think uses
     * the fixed 540 gravity instead of the level-based one.
     */
    private boolean launching = false;
    
    private int lives = 3, maxLives = 3;
    
    /**
     * lifeTimer counts seconds toward the next regenerated life; invulnTimer is the seconds of
     * invulnerability left after a hit.
     */
    private float lifeTimer = 0; private float invulnTimer = 0;
    /**
     * Overwritten by initNewLevel from regenUpgrade, so this start value is never used by think.
     */
    private float maxLifeTimer = 30;
    
    private int score = 0;
    
    private int scoreThisLevel = 0;
    private int bonusThisLevel = 0;
    private int mobBonusThisLevel = 0;
    private int timeBonusThisLevel = 0;
    private int hitsThisLevel = 0;
    
    /**
     * Upgrade counts; think reads speedUpgrade directly, but the derived stats only pick them up
     * in initNewLevel.
     */
    private int livesUpgrade = 0;
    private int regenUpgrade = 0;
    private int speedUpgrade = 0;
    private int jumpUpgrade = 0;
    
    private boolean cheatInvuln = false;
    /**
     * Sticky: once cheat invulnerability has been turned on, this stays true even after it is
     * turned off.
     */
    private boolean hasCheated = false;
    
    public Player(int level, float x, float y)
    {
        super(level, x, y);
        
        // Boss difficulties start with preset upgrades, set before initNewLevel so the derived
        // stats include them.
        if (GameView.getInstance().getDifficulty() == GameView.DIFFICULTY_BOSS1)
        {
            speedUpgrade = 2;
            jumpUpgrade = 1;
        }
        else if (GameView.getInstance().getDifficulty() == GameView.DIFFICULTY_BOSS2)
        {
            speedUpgrade = 4;
            jumpUpgrade = 3;
        }
        
        initNewLevel(level, x, y);
    }
    
    /**
     * Resets position, motion and per-level counters, then recomputes derived stats from the
     * current upgrade counts. The level's score, bonus, hit, mob bonus and time bonus counts are
     * cleared; the total score stays.
     */
    public void initNewLevel(int level, float x, float y)
    {
        this.level = level;
        
        this.x = x;
        this.y = y;
        this.spdX = 0;
        this.spdY = 0;
        
        lifeTimer = invulnTimer = 0;
        
        moveLeft = moveRight = moveUp = false;
        
        scoreThisLevel = bonusThisLevel = hitsThisLevel = mobBonusThisLevel = timeBonusThisLevel = 0;
        
        // Rates are per frame at 60 frames a second, scaled to per second because think multiplies
        // speed by elapsed seconds; with no upgrades maxSpeed is 108, acceleration 8.4 and
        // jumpSpeed 210, and speedUpgrade 4 gives maxSpeed (1.8 + 0.64) * 60 = 146.4.
        maxSpeed = (1.8f + 0.16f * speedUpgrade) * 60;
        acceleration = (0.14f + 0.03f * speedUpgrade) * 60;
        jumpSpeed = (3.5f + 0.6f * jumpUpgrade) * 60;
        
        // regenUpgrade 1 gives a life every 30 seconds; with regenUpgrade 0 think does not run the
        // timer at all.
        maxLifeTimer = 32 - 2 * regenUpgrade;
        
        // Lives are refilled to the maximum at the start of every level; with livesUpgrade 0 that
        // is 5.
        maxLives = livesUpgrade + 5;
        lives = maxLives;
    }
    
    @Override
    public Bitmap getBitmap(float scale)
    {
        // The images are rebuilt only when the level changes, so a different scale passed within
        // the same level is ignored.
        if (bitmap == null || bitmapLevel != level)
        {
            bitmapLevel = level;
            
            bitmap = getScaledBitmap(R.drawable.player,
                (int) (17.8 * scale), (int) (25.6 * scale));
            
            bitmapInvuln = getScaledBitmap(R.drawable.playerinvuln,
                (int) (17.8 * scale), (int) (25.6 * scale));
        }
        
        return invulnTimer > 0 ? bitmapInvuln : bitmap;
    }
    
    public void setMoveLeft(boolean state)
    {
        moveLeft = state;
    }

    public void setMoveRight(boolean state)
    {
        moveRight = state;
    }
    
    public void setMoveUp(boolean state)
    {
        moveUp = state;
    }
    
    private boolean isOnGround()
    {
        // Scans each pixel column across the player's width, from x + getOffsetX() to x -
        // getOffsetX(), for a solid pixel in the foot row y or the row below; columns outside 0 to
        // the viewport width are skipped.
        for (int dx = (int)(x + getOffsetX()); dx < x - getOffsetX(); dx ++)
        {
            if ((!GameView.getInstance().getGround().isPassable(dx, (int) y)
                && dx >= 0 && dx < GameView.getInstance().getViewportWidth())
                    || (!GameView.getInstance().getGround().isPassable(dx,
                    (int) y + 1) && dx >= 0
                    && dx < GameView.getInstance().getViewportWidth())) return true;
        }
        
        return false;
    }
    
    private float moveLeft(float dist)
    {
        // If the whole-pixel column stays the same, no new column is entered, so the move is taken
        // without testing.
        if ((int)(x - dist) != (int) x)
        {
            float sx = (int)(x + getOffsetX());
            
            // Tests each column the move crosses, starting at the current left edge sx, from the
            // foot row y up to the top row y + getOffsetY(). For example, with dist 3.5 and a
            // block at dx 2, x moves by 1 and 1 is returned. A block at dx 0 returns 0 without
            // moving.
            for (int dx = 0; dx < Math.abs(dist); dx ++)
            {
                int dy = (int) y;
                
                while (dy > y + getOffsetY())
                {
                    // A column also counts as blocked once it goes below -getOffsetX().
                    if (GameView.getInstance().getGround()
                        .isPassable((int) (sx - dx), dy) && (int) (sx - dx)
                        >= -getOffsetX()) dy --;
                    else
                    {
                        if (dx == 0) return 0;
                        
                        x -= dx - 1;
                        return dx - 1;
                    }
                }
            }
            
            x -= dist;
            return dist;
        }
        else
        {
            x -= dist;
            return dist;
        }
    }
    
    private float moveRight(float dist)
    {
        // Mirror of moveLeft: the test starts at the right edge, and the columns are limited to
        // the viewport width plus getOffsetX().
        if ((int)(x + dist) != (int) x)
        {
            float sx = (int)(x - getOffsetX());
            
            for (int dx = 0; dx < dist; dx ++)
            {
                int dy = (int) y;
                
                while (dy > y + getOffsetY())
                {
                    if (GameView.getInstance().getGround()
                        .isPassable((int) (dx + sx), dy) && (int) (dx + sx)
                        <= GameView.getInstance().getViewportWidth()
                            + getOffsetX()) dy --;
                    else
                    {
                        if (dx == 0) return 0;
                        
                        x += dx - 1;
                        return dx - 1;
                    }
                }
            }
            
            x += dist;
            return dist;
        }
        else
        {
            x += dist;
            return dist;
        }
    }
    
    /**
     * Signed wrapper over moveLeft and moveRight. When it moves less than asked while on the
     * ground, it raises the player one pixel and retries the rest, recursing at most stepHeight
     * times. That lets the player walk up ledges a few pixels high. A pixel climbed stays climbed
     * even if the retry is blocked too.
     */
    private float moveHoriz(float dist, int stepHeight)
    {
        float result = 0;
        
        if (dist < 0)
        {
            result = -moveLeft(-dist);
            
            // Exact float comparison: any shortfall at all counts as blocked.
            if (result != dist && stepHeight > 0)
            {
                if (isOnGround())
                {
                    if (moveUp(1) == 1)
                    {
                        result = result + moveHoriz(dist - result,
                            stepHeight - 1);
                    }
                }
            }
        }
        else if (dist > 0)
        {
            result = moveRight(dist);
            
            if (result != dist && stepHeight > 0)
            {
                if (isOnGround())
                {
                    if (moveUp(1) == 1)
                    {
                        result = result + moveHoriz(dist - result,
                            stepHeight - 1);
                    }
                }
            }
        }
        
        return result;
    }
    
    /**
     * Moves up as far as free space allows. It tests only the middle three quarters of the width,
     * starting from the top row sy, and returns the distance actually moved.
     */
    private float moveUp(float dist)
    {
        if ((int)(y - dist) != (int) y)
        {
            float sy = (int)(y + getOffsetY());
            
            for (int dy = 0; dy < dist; dy ++)
            {
                for (int dx = (int) (x + getOffsetX() * 0.75f); dx < (int)
                    (x - getOffsetX() * 0.75f); dx ++)
                {
                    if (!GameView.getInstance().getGround()
                        .isPassable(dx, (int)(sy - dy)))
                    {
                        if (dy == 0) return 0;
                        
                        y -= dy - 1;
                        return dy - 1;
                    }
                }
            }
            
            y -= dist;
            return dist;
        }
        else
        {
            y -= dist;
            return dist;
        }
    }
    
    /**
     * Moves down as far as free space allows, testing the full width from the foot row y downward;
     * like the other moves, a result below dist means the path was blocked.
     */
    private float moveDown(float dist)
    {
        if ((int)(y + dist) != (int) y)
        {
            for (int dy = 0; dy < dist; dy ++)
            {
                for (int dx = (int) (x + getOffsetX());
                    dx < x - getOffsetX(); dx ++)
                {
                    if (!GameView.getInstance().getGround()
                        .isPassable(dx, (int)(y + dy)))
                    {
                        if (dy == 0) return 0;
                        
                        y += dy - 1;
                        return dy - 1;
                    }
                }
            }
            
            y += dist;
            return dist;
        }
        else
        {
            y += dist;
            return dist;
        }
    }
    
    private float moveVert(float dist)
    {
        // Zero returns 0 without changing y.
        if (dist < 0) return -moveUp(-dist);
        else if (dist > 0) return moveDown(dist);
        
        return 0;
    }
    
    @Override
    public void think(float time)
    {
        // Horizontal movement
        if (moveLeft)
        {
            if (speedUpgrade > 4 && spdX >= 0 && spdX - 1.5 * acceleration
                <= 0) spdX = -(0.12f * maxSpeed * speedUpgrade);
            else
            {
                // Reversing direction adds half the acceleration again. Above maxSpeed, the speed
                // decays by 10 percent per call instead of being clamped.
                spdX -= acceleration * time * 60;
            
                if (spdX > 0) spdX -= acceleration * time * 30;
                else if (spdX < -maxSpeed) spdX *= 0.9f;
            }
        }
        
        if (moveRight)
        {
            if (speedUpgrade > 4 && spdX <= 0 && spdX + 1.5 * acceleration
                >= 0) spdX = 0.12f * maxSpeed * speedUpgrade;
            else
            {
                spdX += acceleration * time * 60; 
            
                if (spdX < 0) spdX += acceleration * time * 30;
                else if (spdX > maxSpeed) spdX *= 0.9f;
            }
        }
        
        if (!moveLeft && !moveRight)
        {
            // Friction is per call, not scaled by time, so the decay depends on the frame rate.
            spdX *= 0.95f;
            
            if (Math.abs(spdX) < 0.01f) spdX = 0;
        }
        
        // Vertical movement
        if (!isOnGround())
        {
            // Normal gravity rises with level up to 11: level 1 gives 0.15 * 3600 = 540, the same
            // as launching, and level 11 and up give 900.
            if (launching) spdY += 9 * time * 60; // 540
            else spdY += 60 * (0.14f + 0.01f * Math.min(11, level)) * time * 60;
        }
        else
        {
            if (moveUp)
            {
                BombsActivity.getInstance().playSound(R.raw.jump);
                
                // moveUp is cleared after a jump, so another jump needs setMoveUp(true) again
                // rather than a held flag.
                spdY = -jumpSpeed;
                
                moveUp = false;
            }
        }
        
        // A move cut short by ground zeroes that axis's speed; stepHeight is a third of
        // -getOffsetY().
        if (moveHoriz(spdX * time, -getOffsetY() / 3) != spdX * time) spdX = 0;
        if (moveVert(spdY * time) != spdY * time) spdY = 0;
        
        // Side edges reflect the horizontal speed at 90 percent.
        if (x < 0)
        {
            x = 0;
            spdX *= -0.9;
        }
        else if (x > GameView.getInstance().getViewportWidth() - 1)
        {
            x = GameView.getInstance().getViewportWidth() - 1;
            spdX *= -0.9;
        }
        
        if (y < 0)
        {
            y = 0;
            spdY = Math.max(0, spdY);
        }
        
        if (spdY >= 0) launching = false;
        
        // While bounceDelay counts down, the bottom check is skipped entirely.
        if (bounceDelay > 0) bounceDelay -= time;
        else if (y > GameView.getInstance().getViewportBottom() - 2)
        {
            y = GameView.getInstance().getViewportBottom() - 2;
            
            // Drops five grass bombs at x - 6 to x + 6, three apart, from the bomber's height,
            // with horizontal speeds -48, -24, 0, 24 and 48.
            for (float dropx = -2; dropx <= 2; dropx ++)
            {
                GameView.getInstance().addBomb(new GrassBomb(level,
                    x + 3 * dropx, GameView.getInstance().getBomber().getY(),
                    dropx / 2.5f * 60, 39));
            }
            
            // Level 1 gives (-10.345 - 0.18) * 60 = -631.5 upward.
            spdY = (-10.345f - 0.18f * level) * 60;
            bounceDelay = 1;
            launching = true;
            
            BombsActivity.getInstance().playSound(R.raw.launch, 1, 0);
        }
        
        if (GameView.getInstance().isBossFight() && y >
            GameView.getInstance().getViewportBottom() * 0.66)
                GameView.getInstance().getGround().boostScrollSpeed(2);
        
        // Gem lookup uses the player's box: left, top, right, foot. At most one gem is collected
        // per call.
        Diamond g = GameView.getInstance().getGemAt(x + getOffsetX(), y +
            getOffsetY(), x - getOffsetX(), y);
        
        if (g != null)
        {
            BombsActivity.getInstance().playSound(R.raw.gold);
            
            score += g.getScore();
            scoreThisLevel += g.getScore();
            
            GameView.getInstance().removeGem(g);
        }
        
        // The timer only runs when lives are short, and any overshoot is dropped when a life is
        // gained.
        if (regenUpgrade > 0 && lives < maxLives)
        {
            lifeTimer += time;
            
            if (lifeTimer > maxLifeTimer)
            {
                lifeTimer = 0;
                lives ++;
                
                BombsActivity.getInstance().playSound(R.raw.extralife);
            }
        }
        
        if (invulnTimer > 0)
        {
            invulnTimer -= time;
            
            if (invulnTimer < 0) invulnTimer = 0;
        }
    }
    
    public int getScoreThisLevel()
    {
        return scoreThisLevel;
    }
    
    public int getBonusThisLevel()
    {
        return bonusThisLevel;
    }
    
    public int getMobBonusThisLevel()
    {
        return mobBonusThisLevel;
    }
    
    public int getTimeBonusThisLevel()
    {
        return timeBonusThisLevel;
    }
    
    public int getHitsThisLevel()
    {
        return hitsThisLevel;
    }
    
    public int getLives()
    {
        return lives;
    }
    
    public int getMaxLives()
    {
        return maxLives;
    }
    
    public int getLivesUpgrade()
    {
        return livesUpgrade;
    }
    
    public void upgradeLives()
    {
        livesUpgrade ++;
    }
    
    public int getRegenUpgrade()
    {
        return regenUpgrade;
    }
    
    public void upgradeRegen()
    {
        regenUpgrade ++;
    }
    
    public int getSpeedUpgrade()
    {
        return speedUpgrade;
    }
    
    public void upgradeSpeed()
    {
        speedUpgrade ++;
    }
    
    public int getJumpUpgrade()
    {
        return jumpUpgrade;
    }
    
    public void upgradeJump()
    {
        jumpUpgrade ++;
    }
    
    public void addMobScore(int score)
    {
        this.score += score;
        
        mobBonusThisLevel += score;
    }
    
    public void addTimeBonus(int bonus)
    {
        score += bonus;
        
        timeBonusThisLevel += bonus;
    }
    
    public void addBonus(int bonus)
    {
        score += bonus;
        
        bonusThisLevel += bonus;
    }
    
    /**
     * Hits during invulnerability are ignored entirely. With cheat invulnerability, a hit is still
     * counted, a sound plays and invulnerability starts, but no life is lost.
     */
    public void loseLife()
    {
        if (!(invulnTimer > 0))
        {
            BombsActivity.getInstance().playSound(R.raw.hurt);
            
            hitsThisLevel ++;
            
            if (!cheatInvuln) lives --;
            
            if (lives <= 0)
            {
                BombsActivity.getInstance().playSound(R.raw.gameover, 1, 0);
                
                BombsActivity.getInstance().showGameOver();
            }
            
            invulnTimer = 3;
        }
    }
    
    /**
     * Regen progress, for example 15 of 30 seconds gives 0.5; think resets the timer as soon as it
     * passes the maximum.
     */
    public float getLifeTimerAsRatio()
    {
        return lifeTimer / maxLifeTimer;
    }

    public int getScore()
    {
        return score;
    }
    
    public boolean hasCheatInvuln()
    {
        return cheatInvuln;
    }
    
    public void setCheatInvuln(boolean set)
    {
        if (set) hasCheated = true;
        
        cheatInvuln = set;
    }
    
    public boolean hasCheated()
    {
        return hasCheated;
    }
}
