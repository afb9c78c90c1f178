/*
 * A mine that, after landing, rests on the ground instead of blowing up. The six-argument
 * constructor registers a fan of child mines with GameView, each built with nMines 0 so that it
 * spawns nothing. Once the base step has put a mine in the exploding state, think either detonates
 * it, when the player is within half the full blast size, or sends it back to falling. trigger
 * sets the mine off at once from outside.
 */
package se.privitec.android.bombs.bombtypes;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;

import se.privitec.android.bombs.BombsActivity;
import se.privitec.android.bombs.GameView;
import se.privitec.android.bombs.R;

public class MineBomb extends Bomb {

    public static final int STATE_ARMED = 2;
    
    private static Bitmap bitmap = null;
    private static Bitmap fallingBitmap = null;
    private static int bitmapLevel = 0;
    
    /**
     * True once the mine has gone off, either by proximity in think or through trigger. After
     * that, think leaves the explosion to the base class.
     */
    private boolean triggered = false;

    public MineBomb(int level, float x, float y, float spdX, float spdY,
            int nMines) {
        super(level, x, y, spdX, spdY);
        if (nMines > 0) {
            for (int i = 0; i < nMines; ++i) {
                GameView.getInstance().addBomb(
                        new MineBomb(level, x, y, spdX + (i - nMines / 2.0f)
                                * 30, spdY, 0));
            }
        }
    }
    
    public MineBomb(int level, float x, float y, float spdX, float spdY) {
        this(level, x, y, spdX, spdY, 4);
    }

    @Override
    public float getStartExplosionSize() {
        return 1.0f + level * 1.2f;
    }

    @Override
    public float getDeltaExplosionSize() {
        return 28f + level * 2.2f;
    }

    @Override
    public float getExplosionTime() {
        return 0.35f;
    }

    @Override
    public int getExplosionColor() {
        return Color.YELLOW;
    }

    @Override
    public Bitmap getBitmap(float scale) {
        if (bitmap == null || bitmapLevel != level) {
            bitmapLevel = level;
            int s = (int) (8 * scale);
            bitmap = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bitmap);
            Paint p = new Paint();
            p.setColor(Color.rgb(0, 136, 0));
            p.setStyle(Style.FILL);
            c.drawCircle(s / 2.0f, s / 2.0f, s / 2.0f, p);
            
            fallingBitmap = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888);
            c = new Canvas(fallingBitmap);
            p = new Paint();
            p.setColor(Color.rgb(136, 0, 0));
            p.setStyle(Style.FILL);
            c.drawCircle(s / 2.0f, s / 2.0f, s / 2.0f, p);
        }
        return bitmap;
    }

    @Override
    public int getExplosionResId() {
        // -1 is returned in place of a sound resource id. This class plays R.raw.bomb itself at
        // the moment the mine really detonates.
        return -1;
    }
    
    /**
     * Marks the mine as detonated. Unless it is already exploding, the explosion restarts from
     * stateTime 0 and the sound plays; a mine already in the exploding state keeps its current
     * stateTime.
     */
    public void trigger() {
        triggered = true;
        if (state != STATE_EXPLODING) {
            state = STATE_EXPLODING;
            stateTime = 0;
            BombsActivity.getInstance().playSound(R.raw.bomb);
        }
    }

    @Override
    public void think(float time) {
        // The base step runs first, so a switch to the exploding state made during it is handled
        // in this same frame.
        super.think(time);
        // A landed mine only goes off when the player is close; otherwise it stays put
        if (!triggered && state == STATE_EXPLODING) {
            float dx = GameView.getInstance().getPlayer().getX() - x;
            float dy = GameView.getInstance().getPlayer().getY() - y;
            double dr = Math.sqrt(dx * dx + dy * dy);
            // The trigger distance is half of start plus delta size. At level 5 that is (7 + 39) /
            // 2 = 23 units.
            if (dr < (getStartExplosionSize() + getDeltaExplosionSize()) / 2) {
                triggered = true;
                BombsActivity.getInstance().playSound(R.raw.bomb);
            } else {
                
                // Otherwise it is pushed back to falling and rests. Friction is applied per call,
                // not scaled by time, and slow drift below 10 is snapped to 0.
                spdX *= 0.95f;
                if (Math.abs(spdX) < 10) {
                    spdX = 0;
                }
                spdY = 0;
                state = STATE_FALLING;
            }
        }
    }

}
