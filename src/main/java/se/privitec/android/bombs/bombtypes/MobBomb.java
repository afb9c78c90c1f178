/*
 * A small red bomb whose explosion is run here instead of in the base class. For getExplosionTime
 * seconds it grows a cyan circle, painting it onto the ground and taking a life from the player
 * whenever the player is inside. Afterwards it triggers mines within the full radius, clears that
 * circle from the ground and removes itself. Its drop delay shrinks with level, on a slope that
 * depends on difficulty.
 */
package se.privitec.android.bombs.bombtypes;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;

import se.privitec.android.bombs.GameView;

public class MobBomb extends Bomb {

    private static Bitmap bombBitmap = null;
    private static int bombBitmapLevel = 0;
    
    public MobBomb(int level, float x, float y, float spdX, float spdY) {
        super(level, x, y, spdX, spdY);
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
    public float getDropDelayMultiplier() {
        // Easy uses 1 - 0.025*level and reaches the 0.5 floor at level 20. Other difficulties use
        // 1 - 0.04*level and are floored from level 12.5. At level 10 this gives 0.75 or 0.6.
        return GameView.getInstance().getDifficulty() == GameView.DIFFICULTY_EASY ? Math.max(0.5f, 1 - 0.025f * level) : Math.max(0.5f, 1 - 0.04f * level); 
    }
    
    @Override
    public int getExplosionColor() {
        return Color.CYAN;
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
        // Only falling is left to the base class. The explosion is handled entirely here.
        if (this.state == STATE_FALLING) {
            super.think(time);
        } else if (this.state == STATE_EXPLODING) { 
            if (stateTime <= getExplosionTime()) {
                float radius = getStartExplosionSize();
                // The radius grows linearly from the start size to start plus delta over the
                // explosion time. At level 10, halfway through (0.075 s), it is 16 + 30.5/2 =
                // 31.25.
                radius += getDeltaExplosionSize() * stateTime / getExplosionTime();
                
                float dx = GameView.getInstance().getPlayer().getX() - x;
                // The player's y is shifted by half of getOffsetY before the distance is taken.
                float dy = GameView.getInstance().getPlayer().getY() + GameView.getInstance().getPlayer().getOffsetY() / 2 - y;
                float dr = (float) Math.sqrt(dx * dx + dy * dy);
                
                // The test runs on every frame the blast lasts, so loseLife can be called on
                // several consecutive frames.
                if (dr < radius) {
                    GameView.getInstance().getPlayer().loseLife();
                }
                
                GameView.getInstance().getGround().paintCircle((int)x, (int)y, (int)radius, getExplosionColor());
                
            } else {
                
                // This branch runs once stateTime passes the explosion time. Mines are triggered
                // before the ground is cleared and the bomb is removed.
                GameView.getInstance().triggerMines(x, y, (int) (getStartExplosionSize() + getDeltaExplosionSize()));
                
                GameView.getInstance().getGround().clearCircle((int)x, (int)y, (int) (getStartExplosionSize() + getDeltaExplosionSize()));
                GameView.getInstance().removeBomb(this);
            }
            this.pushVertThisFrame = 0;
            // stateTime is advanced after the radius is used, so each frame draws the radius for
            // the time before this step.
            stateTime += time;
        }
    }

}
