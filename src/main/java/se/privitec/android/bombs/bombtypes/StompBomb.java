package se.privitec.android.bombs.bombtypes;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;

import se.privitec.android.bombs.BombsActivity;
import se.privitec.android.bombs.GameView;
import se.privitec.android.bombs.Player;
import se.privitec.android.bombs.R;

public class StompBomb extends Bomb {
    
    public static final int STATE_HOVERING = 0;
    public static final int STATE_DROPPING = 1;
    public static final int STATE_SPRAYING = 2;

    private static Bitmap bitmap = null;
    private static int bitmapLevel = 0;

    /**
     * This field hides the base class's state, so the phase constants here are separate from
     * STATE_FALLING and STATE_EXPLODING. Base class code still reads its own field.
     */
    protected int state = STATE_HOVERING;
    
    private float accel = 3.6f;
    private float maxSpeed = 90;
    
    /**
     * Seconds accumulated toward the next sprayed bomb; 0.3 is subtracted for each bomb spawned.
     */
    private float timeUntilNextBomb = 0.0f;

    public StompBomb(int level, float x, float y, float spdX, float spdY) {
        super(level, x, y, spdX, spdY);
    }
    

    @Override
    public float getDropDelayMultiplier() {
        return 2;
    }
    
    @Override
    public float getStartExplosionSize() {
        return 7.0f + level * 0.9f;
    }

    @Override
    public float getDeltaExplosionSize() {
        return 24.0f + level * 0.65f;
    }

    @Override
    public float getExplosionTime() {
        return 0.15f;
    }

    @Override
    public Bitmap getBitmap(float scale) {
        if (bitmap == null || bitmapLevel != level) {
            bitmapLevel = level;
            int s = (int) (14 * scale);
            bitmap = Bitmap.createBitmap(s, s / 2, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bitmap);
            Paint p = new Paint();
            p.setColor(0xffff8800);
            p.setStyle(Style.FILL);
            c.drawOval(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), p);
            c.drawRoundRect(new RectF(0, bitmap.getHeight() / 2f, bitmap.getWidth(), bitmap.getHeight()), 2, 2, p);
        }
        return bitmap;
    }
    
    private boolean isOnGround() {
        // Only columns inside the viewport count as ground
        for (int x = (int) (this.x + getOffsetX()); x < this.x - getOffsetX(); ++x) {
            if (!(GameView.getInstance().getGround().isPassable(x, (int) this.y)) && x >= 0 && x < GameView.getInstance().getViewportWidth() ||
                    !GameView.getInstance().getGround().isPassable(x, (int) this.y + 1) && x >= 0 && x < GameView.getInstance().getViewportWidth()) {
                return true;
            }
        }
        return false;
    }
    
    private void thinkHovering(float time) {
        if (stateTime < 0) {
            return;
        }
        Player p = GameView.getInstance().getPlayer();
        if (x < p.getX()) {
            if (spdX < 0) {
                spdX += accel * 1.25;
            }
            spdX += accel;
        }
        if (x > p.getX()) {
            if (spdX > 0) {
                spdX -= accel * 1.25;
            }
            spdX -= accel;
        }
        
        if (spdX > maxSpeed)
            spdX = maxSpeed;
        if (spdX < -maxSpeed)
            spdX = -maxSpeed;
        
        // The bomb accelerates downward while y is above 40 - ground offset / global scale. Below
        // that line, vertical speed decays by 2% per frame.
        if (y < 40 - GameView.getInstance().getGround().getOffset() / GameView.getInstance().getGlobalScale()) {
            spdY += accel;
        } else {
            spdY *= 0.98f;
        }
        
        // The drop starts at 420 units per second downward. Its sideways speed is twice the
        // horizontal gap, and stateTime resets to 0.
        if (stateTime > 2 && Math.abs(x - GameView.getInstance().getPlayer().getX()) < 10) {
            state = STATE_DROPPING;
            stateTime = 0;
            spdX = ((GameView.getInstance().getPlayer().getX() - x) / 30f) * 60;
            spdY = 60 * 7;
        }
        
        this.x += spdX * time;
        this.y += spdY * time;
        
    }
        
    private void thinkDropping(float time) {
        if (stateTime < 0) {
            if (!isOnGround()) {
                // A negative stateTime only settles the bomb under gravity of (0.12 +
                // 0.025·level)·3600 per second squared. A checkCollision result other than -1 is
                // used as this frame's exact step.
                spdY += (0.12f + level * 0.025f) * 60 * time * 60;
                
                float co = checkCollision(time);
                if (co != -1) {
                    this.y += co;
                } else {
                    this.y += spdY * time;
                }
            } else {
                spdY = 0;
            }
            return;
        }
        
        Player p = GameView.getInstance().getPlayer();
        
        // This is true only on the first dropping frame, where stateTime equals time. Upward speed
        // grows by 1.5 per unit the player is above the bomb and is capped at -840. Sideways speed
        // is 1.5 times the gap.
        if (stateTime - time <= 0) {
            spdY = -8 + (p.getY() - y) * 0.025f * 60;
            if (spdY < -14 * 60) 
                spdY = -14 * 60;
            spdX = (p.getX() - x) / 40f * 60;
        }
        
        // Gravity of 21 per frame, not scaled by time.
        spdY += 21;
        
        if (spdY > 0) {
            float cc = checkCollision(time);
            // Landing is only tested while moving down, and only once y is 50 or more.
            if (y < 50 || cc == -1) {
                this.x += spdX * time;
                this.y += spdY * time;
            } else {                    
                this.y += cc;
                spdX = 0;
                spdY = 0;
                
                BombsActivity.getInstance().playSound(R.raw.stomp);
                GameView.getInstance().addQuake(0.25f, 1.0f);
                
                GameView.getInstance().getGround().clearRect(x + getOffsetX(), y + getOffsetY(), -getOffsetX() * 2, -getOffsetY());
                
                // The blast starts at size 10 at the stomp point.
                Bomb out = new StomperBlast(level, x, y, 0, 0, 10);
                GameView.getInstance().addBomb(out);
                
                state = STATE_SPRAYING;
                timeUntilNextBomb = 0;
                // -1 gives a one-second pause before spraying begins.
                stateTime = -1;
            }
        } else {
            this.x += spdX * time;
            this.y += spdY * time;
        }
        
        if (y > GameView.getInstance().getViewportBottom() * 0.66) {
            GameView.getInstance().getGround().boostScrollSpeed(4);
        }
    }
    
    private void thinkSpraying(float time) {
        
        if (stateTime >= 0) {
            
            timeUntilNextBomb += time;
            
            // Bombs spawn while stateTime is between 0 and 3, at most one per frame and roughly
            // every 0.3 s. Sideways speed sweeps from -225 at 0 to +225 at 3, with an upward
            // launch of 390.
            if (stateTime < 3 && timeUntilNextBomb > 0.3f) {
                Bomb b = new MobBomb(level, x, y + getOffsetY(), (stateTime - 1.5f) * 2.5f * 60, -390);
                GameView.getInstance().addBomb(b);
                timeUntilNextBomb -= 0.3f;
            }
        }
        
        if (!isOnGround()) {
            spdY += (0.12f + 0.025f * level) * 60 * time * 60;
                
            float co = checkCollision(time);
            if (co != -1) {                    
                this.y += co;
            } else {
                this.y += spdY * time;
            }
        } else {
            spdY = 0;
        }
        
        // Removal comes once stateTime passes 4, one second after spraying stops.
        if (stateTime > 4) {
            GameView.getInstance().removeBomb(this);
        }
    }
    
    
    @Override
    public void think(float time) {
        
        // Advanced before dispatch, so every phase sees a time that includes this frame.
        stateTime += time;
        
        if (state == STATE_HOVERING) {
            thinkHovering(time);
        } else if (state == STATE_DROPPING) {
            thinkDropping(time);
        } else if (state == STATE_SPRAYING) {
            thinkSpraying(time);
        }
        
    }
    
    
}
