/*
 * The plain bomb: a small red circle whose explosion scales with level and difficulty.
 * Bomb.getRandomBomb also returns it as its fallback type.
 */
package se.privitec.android.bombs.bombtypes;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import se.privitec.android.bombs.GameView;

public class HEBomb extends Bomb {
	private static Bitmap bitmap = null;
	private static int bitmapLevel = 0;

	public HEBomb(int level, float x, float y, float spdX, float spdY) {
		super(level, x, y, spdX, spdY);
	}

	/**
	 * Easy mode starts two units smaller at every level.
	 */
	@Override
	public float getStartExplosionSize() {
		if (GameView.getInstance().getDifficulty() == GameView.DIFFICULTY_EASY)
			return 9+level*1.0f;
		else
			return 11+level*1.0f;
	}
	
	@Override
	public float getDeltaExplosionSize() { return 24+0.8f*level; }
	
	@Override
	public float getExplosionTime() { return 0.15f; }
	
	/**
	 * Drops by 0.015 per level on easy and 0.03 otherwise, never below 0.5. For example, normal
	 * level 10 gives 0.7, and normal reaches the floor at level 17.
	 */
	@Override
	public float getDropDelayMultiplier() {
		if (GameView.getInstance().getDifficulty() == GameView.DIFFICULTY_EASY)
			return Math.max(0.5f, 1f - 0.015f * level);
		else
			return Math.max(0.5f, 1f - 0.03f * level);
	}

	@Override
	public int getExplosionColor() { return 0xffffff00; }

	@Override
	public Bitmap getBitmap(float scale) {
		if (bitmap == null || bitmapLevel != level) {
			bitmapLevel = level;

			int size = (int)(8 * scale);
			bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);

			Canvas canvas = new Canvas(bitmap);
			Paint paint = new Paint();
			paint.setColor(0xffff0000);
			paint.setStyle(Paint.Style.FILL);
			canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
		}

		return bitmap;
	}
}
