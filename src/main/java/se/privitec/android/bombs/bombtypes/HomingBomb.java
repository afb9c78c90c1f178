/*
 * Bomb that steers sideways towards the player while falling, under lighter gravity, and then
 * lands and explodes through Bomb.think.
 */
package se.privitec.android.bombs.bombtypes;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import se.privitec.android.bombs.GameView;
import se.privitec.android.bombs.R;

public class HomingBomb extends Bomb {
	private static Bitmap bitmap = null;
	private static int bitmapLevel = 0;
	private float maxSpeed;
	private float accel;
	
	public HomingBomb(int level, float x, float y, float spdX, float spdY) {
		super(level, x, y, spdX, spdY);
		// At level 1 maxSpeed is 126, and accel adds 10.2 per 1/60 s frame.
		this.maxSpeed = (2f+0.1f*level)*60;
		this.accel = (0.15f+0.02f*level)*60;
	}
	
	@Override
	public float getStartExplosionSize() { return 10+level*1.2f; }
	
	@Override
	public float getDeltaExplosionSize() { return 19+1.3f*level; }
	
	@Override
	public float getExplosionTime() { return 0.25f; }
	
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
	
	@Override
	public int getDropResId() { return R.raw.dropwhistle; }

	@Override
	public void think(float time) {
		if (state == STATE_FALLING) {
			float dx = GameView.getInstance().getPlayer().getX()-x;
			
			float dir = (float)Math.signum(dx);
			if (Math.signum(spdX) != dir) dir *= 0.65f;
			
			spdX += accel*dir*time*60;
			
			if (spdX > maxSpeed) spdX = maxSpeed;
			if (spdX < -maxSpeed) spdX = -maxSpeed;
			
			// Takes 4.5 per 1/60 s frame off the gravity that Bomb.think adds next, which is 8.1
			// at level 1, leaving 3.6.
			spdY -= 0.075f*60*time*60;
		}
		super.think(time);
	}
}
