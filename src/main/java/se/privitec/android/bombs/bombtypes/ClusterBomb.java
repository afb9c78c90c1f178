/*
 * Bomb that, on landing, throws four HEBombs up and outwards and then explodes like an ordinary
 * bomb through Bomb.think.
 */
package se.privitec.android.bombs.bombtypes;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import se.privitec.android.bombs.GameView;
import se.privitec.android.bombs.R;

public class ClusterBomb extends Bomb {
	private static Bitmap bitmap = null;
	private static int bitmapLevel = 0;
	private boolean triggered = false;
	
	public ClusterBomb(int level, float x, float y, float spdX, float spdY) {
		super(level, x, y, spdX, spdY);
	}

	@Override
	public float getDropDelayMultiplier() { return 1.25f; }
	@Override
	public float getStartExplosionSize() { return 11+1.8f*level; }
	
	@Override
	public float getDeltaExplosionSize() { return 28+2*level; }
	
	@Override
	public float getExplosionTime() { return 0.25f; }
	
	@Override
	public int getExplosionColor() { return 0xffffff00; }
	
	@Override
	public Bitmap getBitmap(float scale) {
		// The bitmap is shared by all instances and rebuilt only when the level differs, so a new
		// scale at the same level keeps the old size.
		if (bitmap == null || bitmapLevel != level) {
			bitmapLevel = level;
			
			int size = (int)(10 * scale);
			bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
			
			Canvas canvas = new Canvas(bitmap);
			Paint paint = new Paint();
			paint.setColor(0xff00ccff);
			paint.setStyle(Paint.Style.FILL);
			canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
		}

		return bitmap;
	}

	@Override
	public void think(float time) {
		// triggered makes the spawn happen only once. Horizontal speeds centre on -48, -16, 16 and
		// 48 with ±12 jitter, and upward speeds lie between 140 and 200 times (1+0.05*level).
		if (state == STATE_EXPLODING && !triggered) {
			triggered = true;
			for (int i=0; i<4; i++) {
				GameView.getInstance().addBomb(new HEBomb(level, x, y,
						(float)(((i-1.5)*0.8 + Math.random()*0.6-0.3f))*40,
						-(float)(Math.random()*1.2+2.8)*(1f+level*0.05f)*50));
			}
		}
		super.think(time);
	}
	@Override
	public int getExplosionResId() { return R.raw.bomb; }
}
