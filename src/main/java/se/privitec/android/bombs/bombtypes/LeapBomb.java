/*
 * A bomb that, shortly after it starts exploding, spawns one new copy of itself thrown up and
 * sideways toward the player. Each copy has one fewer leap left, so a chain of blasts hops across
 * the ground until the count reaches zero. The base class reads the size, timing and colour
 * overrides, and the round blue sprite is cached in statics shared by every instance.
 */
package se.privitec.android.bombs.bombtypes;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;

import se.privitec.android.bombs.GameView;

public class LeapBomb extends Bomb {

    private static Bitmap bitmap = null;
    private static int bitmapLevel = 0;
    
    /**
     * Leaps still allowed after this one; a copy created with 0 spawns nothing.
     */
    private int leaps = 3;
    
    private boolean triggered = false;
    
    public LeapBomb(int level, float x, float y, float spdX, float spdY) {
        super(level, x, y, spdX, spdY);
        if (difficulty == GameView.DIFFICULTY_EASY) {
            // The level term is capped at 5. At level 6, easy gives (int)(0.75 + 2) = 2 leaps and
            // other difficulties give (int)(1.5 + 2) = 3. From level 15 the counts stay at 5 and
            // 6.
            this.leaps = (int) (0.75 + Math.min(level / 3.0f, 5));
        } else {
            this.leaps = (int) (1.5 + Math.min(level / 3.0f, 5));
        }
    }
    
    public LeapBomb(int level, float x, float y, float spdX, float spdY, int leaps) {
        super(level, x, y, spdX, spdY);
        this.leaps = leaps;
    }

    @Override
    public float getDropDelayMultiplier() {
        return 1.25f;
    }
    
    @Override
    public float getStartExplosionSize() {
        return 9.0f + level * 1.2f;
    }

    @Override
    public float getDeltaExplosionSize() {
        return 18.0f + level * 2.1f;
    }

    @Override
    public float getExplosionTime() {
        return 0.25f;
    }

    @Override
    public int getExplosionColor() {
        return Color.YELLOW;
    }

    @Override
    public Bitmap getBitmap(float scale) {
        if (bitmap == null || bitmapLevel != level) {
            bitmapLevel = level;
            int s = (int) (10 * scale);
            bitmap = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bitmap);
            Paint p = new Paint();
            p.setColor(Color.rgb(68, 136, 170));
            p.setStyle(Style.FILL);
            c.drawCircle(s / 2.0f, s / 2.0f, s / 2.0f, p);
        }
        return bitmap;
    }

    @Override
    public void think(float time) {
        // Shortly after exploding, spawn a new leap bomb jumping towards the player
        if (state == STATE_EXPLODING && stateTime > 0.15f && !triggered && leaps > 0) {
            // This is set before spawning, so each bomb launches at most one successor even though
            // think runs on every frame of the explosion.
            triggered = true;
            // Speeds are drawn per frame and multiplied by 60 when passed on. Horizontal speed is
            // 1.2 to 2.0. Vertical speed is -3.2 to -4.4, which works against the positive,
            // downward gravity.
            float spdX = (float) (Math.random() * 0.8 + 1.2);
            float spdY = (float) (-Math.random() * 1.2 - 3.2);
            // Flip the direction when the player is to the left of the bomb.
            if (GameView.getInstance().getPlayer().getX() < x) {
                spdX *= -1;
            }
            GameView.getInstance().addBomb(new LeapBomb(level, x, y, spdX * 60, spdY * 60, leaps - 1));
        }
        super.think(time);
    }

}
