/*
 * Bomb whose landing spreads ground instead of blasting it. It falls through Bomb.think, then over
 * half a second paints a ground circle and removes itself. The circle grows from 10+1.5*level to
 * that plus 28+3.5*level, for example from 11.5 to 43 at level 1.
 */
package se.privitec.android.bombs.bombtypes;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import se.privitec.android.bombs.GameView;
import se.privitec.android.bombs.R;

public class GrassBomb extends Bomb {
	private static Bitmap bitmap = null;
	private static int bitmapLevel = 0;
	
	public GrassBomb(int level, float x, float y, float spdX, float spdY) {
		super(level, x, y, spdX, spdY);
	}

	@Override
	public float getStartExplosionSize() { return 10+level*1.5f; }
	
	@Override
	public float getDeltaExplosionSize() { return 28+3.5f*level; }
	
	@Override
	public float getExplosionTime() { return 0.5f; }
	
	@Override
	public int getExplosionColor() { return 0x00000000; }
	
	@Override
	public int getExplosionResId() { return R.raw.grass; }

	@Override
	public Bitmap getBitmap(float scale) {
		// The bitmap is static and rebuilt only when the level changes, so all instances share one
		// size.
		if (bitmap == null || bitmapLevel != level) {
			bitmapLevel = level;
			
			int size = (int)(12 * scale);
			bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
			
			Canvas canvas = new Canvas(bitmap);
			Paint paint = new Paint();
			paint.setColor(0xff00ff88);
			paint.setStyle(Paint.Style.FILL);
			canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
		}

		return bitmap;
	}
	
	@Override
	public void think(float time) {
		// This exploding branch replaces Bomb's, so it does not hurt the player or mobs, trigger
		// mines or clear a crater. It resets pushVertThisFrame and advances stateTime itself.
		if (state == STATE_FALLING) {
			super.think(time);
		} else if (state == STATE_EXPLODING) {
			if (stateTime <= getExplosionTime()) {
				float r = getStartExplosionSize()+getDeltaExplosionSize()*stateTime/getExplosionTime();
				GameView.getInstance().getGround().paintCircle((int)x, (int)y, (int)r);
			} else {
				GameView.getInstance().removeBomb(this);
			}
			pushVertThisFrame = 0;
			stateTime += time;
		}
	}

}
