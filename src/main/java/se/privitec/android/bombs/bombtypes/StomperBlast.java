/*
 * A blast with no falling phase. The constructor puts it straight into the exploding state, and
 * think grows a yellow circle from the given start size by 16 + 0.75·level over 0.35 seconds.
 * While it grows, it paints the circle onto the ground and takes a player life whenever the player
 * is inside. When the time is up, it triggers mines within the full radius, clears that circle and
 * removes itself. StompBomb creates one with start size 10 when it lands.
 */
package se.privitec.android.bombs.bombtypes;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;

import se.privitec.android.bombs.GameView;

public class StomperBlast extends Bomb {

    private static Bitmap bombBitmap = null;
    private static int bombBitmapLevel = 0;
    
    /**
     * Initial radius given by the creator and returned unchanged by getStartExplosionSize.
     */
    private float startSize;
    
    public StomperBlast(int level, float x, float y, float spdX, float spdY, float startSize) {
        super(level, x, y, spdX, spdY);
        this.startSize = startSize;
        // Set after super so the blast is already exploding on its first think.
        state = STATE_EXPLODING;
    }
    
    @Override
    public float getStartExplosionSize() {
        return startSize;
    }

    @Override
    public float getDeltaExplosionSize() {
        return 16.0f + level * 0.75f;
    }

    @Override
    public float getExplosionTime() {
        return 0.35f;
    }

    @Override
    public float getDropDelayMultiplier() {
        return 1;
    }

    @Override
    public int getExplosionColor() {
        return Color.YELLOW;
    }
    
    
    @Override
    public Bitmap getBitmap(float scale) {
        if (bombBitmap == null || bombBitmapLevel != level) {
            bombBitmapLevel = level;
            int s = (int) (5 * scale);
            bombBitmap = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bombBitmap);
            Paint p = new Paint();
            p.setColor(Color.RED);
            p.setStyle(Style.FILL);
            c.drawCircle(s / 2.0f, s / 2.0f, s / 2.0f, p);
        }
        return bombBitmap;
    }
    
    @Override
    public void think(float time) {
        if (stateTime <= getExplosionTime()) {
            float radius = getStartExplosionSize();
            // With startSize 10 at level 8, the radius runs from 10 to 10 + 22 = 32. At stateTime
            // 0.175 it is 21.
            radius += getDeltaExplosionSize() * stateTime / getExplosionTime();
            
            float dx = GameView.getInstance().getPlayer().getX() - x;
            float dy = GameView.getInstance().getPlayer().getY() + GameView.getInstance().getPlayer().getOffsetY() / 2 - y;
            float dr = (float) Math.sqrt(dx * dx + dy * dy);
            
            if (dr < radius) {
                GameView.getInstance().getPlayer().loseLife();
            }
            
            // Centre and radius are passed as floats here, unlike the int casts in MobBomb.
            GameView.getInstance().getGround().paintCircle(x, y, radius, getExplosionColor());
            
        } else {
            
            // The mine radius is truncated to an int; in the example above it is 32.
            GameView.getInstance().triggerMines(x, y, (int) (getStartExplosionSize() + getDeltaExplosionSize()));
            
            GameView.getInstance().getGround().clearCircle(x, y, getStartExplosionSize() + getDeltaExplosionSize());
            GameView.getInstance().removeBomb(this);
        }
        this.pushVertThisFrame = 0;
        // stateTime is advanced after the radius is used, so each frame draws the radius for the
        // time before this step.
        stateTime += time;
    }

}
