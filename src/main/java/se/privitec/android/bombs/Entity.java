/*
 * Base for game objects that have a level, a position and a speed; difficulty is copied from
 * GameView at construction. Subclasses supply think for updates and a bitmap at a given scale.
 */
package se.privitec.android.bombs;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public abstract class Entity {
	protected boolean hardMode = false; 
	protected int difficulty = 0;
	protected int level;
	protected float x,y;
	protected float spdX, spdY;
	
	public Entity(int level, float x, float y) {
		this.level = level;
		this.x = x;
		this.y = y;
		difficulty = GameView.getInstance().getDifficulty();
	}
	public abstract void think(float time);
	
	public int getLevel() {return level;}
	public float getX() {return x;}
	public float getY() {return y;}
	public void pushVert(float dist) {y -= dist;}
	public abstract Bitmap getBitmap(float scale);
	public int getAlpha() {return 255;}
	/**
	 * Bitmaps are anchored at the bottom centre. These offsets are the screen offsets divided by
	 * the global scale, so a width of 62 at scale 2 gives a screen offset of -31 and an offset of
	 * -15.
	 */
	public int getOffsetX() {return (int) (-getBitmap(GameView.getInstance().getGlobalScale()).getWidth() / 2 / GameView.getInstance().getGlobalScale());}
	public int getOffsetY() {return (int) (-getBitmap(GameView.getInstance().getGlobalScale()).getHeight() / GameView.getInstance().getGlobalScale());}
	public int getScreenOffsetX() {return -getBitmap(GameView.getInstance().getGlobalScale()).getWidth() / 2;}
	public int getScreenOffsetY() {return -getBitmap(GameView.getInstance().getGlobalScale()).getHeight();}
	
	/**
	 * Decodes the resource again on every call; Diamond keeps its result in a static field.
	 */
	public static Bitmap getScaledBitmap(int resource, int w, int h) {
		return Bitmap.createScaledBitmap(
				BitmapFactory.decodeResource(
						GameView.getInstance().getResources(),
						resource
				),
				w,
				h,
				true
		);
	}
	
}
