/*
 * A gem that can expire. A ttl of -1 means it never expires, while deteriorate starts a 5-unit
 * countdown, after which think removes it through GameView.
 */
package se.privitec.android.bombs;

import android.graphics.Bitmap;

public class Diamond extends Entity {
	/**
	 * Shared by all diamonds and rescaled only when a diamond of a different level asks for it.
	 */
	private static Bitmap bitmap = null;
	private static int bitmapLevel = 0;	
	protected float ttl = -1;

	public Diamond(int level, float x, float y) {
		super(level, x, y);
	}
	public Diamond(int level, float x, float y, float ttl) {
		super(level, x, y);
		this.ttl = ttl;
	}

	@Override
	public void think(float time) {
		if (ttl > -1) {
			ttl -= time;
			if (ttl <= 0)
				GameView.getInstance().removeGem(this);
		}
	}

	@Override
	public Bitmap getBitmap(float scale) {
		if (bitmap == null || bitmapLevel != level) {
			bitmapLevel = level;
			bitmap = getScaledBitmap(R.drawable.diamond, (int) (31*scale), (int) (20*scale));
		}
		return bitmap;
	}
	
	public void deteriorate() {
		if (ttl == -1) {
			ttl = 5f;
		}
	}
	
	@Override
	public int getAlpha() {
		if (ttl < 0 || ttl > 5)
			return 255;
		// Fades from 255 at ttl 5 down to 105 at ttl 0.
		return (int) (255-30*(5-ttl));
	}
	
	public int getScore() {
		return 200;
	}

}
