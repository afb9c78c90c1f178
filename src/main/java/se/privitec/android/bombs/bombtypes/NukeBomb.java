/*
 * A slow-dropping bomb that leaves falling and exploding to the base class. It only adds a single
 * screen quake at the moment its explosion starts. Its blast size and duration grow with level.
 */
package se.privitec.android.bombs.bombtypes;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;

import se.privitec.android.bombs.GameView;
import se.privitec.android.bombs.R;

public class NukeBomb extends Bomb {

    private static Bitmap bitmap = null;
    private static int bitmapLevel = 0;
    
    private boolean triggered = false;

    public NukeBomb(int level, float x, float y, float spdX, float spdY) {
        super(level, x, y, spdX, spdY);
    }
    
    @Override
    public float getDropDelayMultiplier() {
        return 1.75f;
    }
    
    @Override
    public float getStartExplosionSize() {
        return 10f + level * 2f;
    }

    @Override
    public float getDeltaExplosionSize() {
        return 56f + level * 4.3f;
    }

    @Override
    public float getExplosionTime() {
        // At level 10, the blast starts at 30, grows by 99 and lasts 0.85 seconds.
        return 0.75f + level * 0.01f;
    }

    @Override
    public int getExplosionColor() {
        // Opaque pale yellow in ARGB, the same colour as the sprite.
        return 0xffffffaa;
    }

    @Override
    public int getExplosionResId() {
        return R.raw.nuke;
    }

    @Override
    public Bitmap getBitmap(float scale) {
        if (bitmap == null || bitmapLevel != level) {
            bitmapLevel = level;
            int s = (int) (12 * scale);
            bitmap = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bitmap);
            Paint p = new Paint();
            p.setColor(0xffffffaa);
            p.setStyle(Style.FILL);
            c.drawCircle(s / 2.0f, s / 2.0f, s / 2.0f, p);
        }
        return bitmap;
    }

    @Override
    public void think(float time) {
        // The check follows the base step, so the quake fires in the frame the state becomes
        // exploding.
        super.think(time);
        
        // Shake the screen once when the explosion starts
        if (state == STATE_EXPLODING && !triggered) {
            // triggered limits addQuake to one call per bomb.
            triggered = true;
            GameView.getInstance().addQuake(0.25f, 0.5f);
        }
    }

}
