/*
 * Bomb that lands, then burrows through ground towards the player instead of exploding at once. It
 * starts with a fixed sideways speed towards the screen centre and lets Bomb.think handle the
 * fall. The landing is turned into STATE_DIGGING, where each frame steers, moves, carves a tunnel
 * and checks the distance to the player. Once close enough it enters STATE_EXPLODING, and
 * Bomb.think runs the blast. While airborne during digging it falls and periodically drops
 * GrassBombs.
 */
package se.privitec.android.bombs.bombtypes;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import se.privitec.android.bombs.Degree;
import se.privitec.android.bombs.GameView;

public class DiggerBomb extends Bomb {
	private static Bitmap bitmap = null;
	private static int bitmapLevel = 0;
	public static final int STATE_DIGGING = 2;
	private Degree dir = new Degree(0);
	private float targetDir = 0f;
	private float speed = 0f;
	private float maxSpeed = 120f;
	private float accel = 1.5f;
	private float turnSpeed = 1.5f;
	/**
	 * Adds 3 per airborne digging frame; passing 150, after 51 frames, drops a GrassBomb, so the
	 * rate follows frame count rather than time.
	 */
	private int grassBuildup = 0;
	/**
	 * Multiplier on getDeltaExplosionSize for the trigger distance; it grows by 0.2 per airborne
	 * second, up to 3.
	 */
	private float detectRadius = 0.5f;
	
	public DiggerBomb(int level, float x, float y, float spdX, float spdY) {
		super(level, x, y, spdX, spdY);
		if (x < GameView.getInstance().getViewportWidth()/2) {
			this.spdX = 150;
		} else {
			this.spdX = -150;
		}
	}

	@Override
	public float getDropDelayMultiplier() { return 2f; }
	@Override
	public float getStartExplosionSize() { return 10+level*1.1f; }
	@Override
	public float getDeltaExplosionSize() { return 24+1.5f*level; }
	@Override
	public float getExplosionTime() { return 0.25f; }
	

	@Override
	public Bitmap getBitmap(float scale) {
		if (bitmap == null || bitmapLevel != level) {
			bitmapLevel = level;
			
			int size = (int)(12 * scale);
			bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
			
			Canvas canvas = new Canvas(bitmap);
			Paint paint = new Paint();
			paint.setColor(0xffff0000);
			paint.setStyle(Paint.Style.FILL);
			canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
			
			paint.setColor(0xffffffff);
			canvas.drawLine(1, size/2f, size-1, size/2f, paint);
		}

		return bitmap;
	}
	
	/**
	 * True when any column from x+getOffsetX() up to x-getOffsetX() that lies inside the viewport
	 * width is solid at row y or y+1.
	 */
	private boolean isOnGround() {
		for (int dx=(int)(x+getOffsetX()); dx<x-getOffsetX(); dx++) {
			if (!GameView.getInstance().getGround().isPassable(dx, (int)y) && dx >= 0 && dx < GameView.getInstance().getViewportWidth() ||
					!GameView.getInstance().getGround().isPassable(dx, (int)y+1) && dx >= 0 && dx < GameView.getInstance().getViewportWidth()) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public void think(float time) {
		if (state == STATE_EXPLODING) {
			super.think(time);
		} else if (state == STATE_FALLING) {
			super.think(time);
			// Bomb.think reports a landing by switching to STATE_EXPLODING, and this intercepts
			// it. The stateTime of -0.5 delays steering and grass for half a second, while the
			// bomb keeps its landing heading at a speed capped at 120.
			if (state == STATE_EXPLODING) {
				stateTime = -0.5f;
				state = STATE_DIGGING;
				dir = new Degree(spdX, spdY);
				speed = (float)Math.sqrt(spdX*spdX + spdY*spdY);
				if (speed > maxSpeed) speed = maxSpeed;
				
				spdX=0;
				spdY=0;
			}
		} else {
			if (!isOnGround()) {
				if (stateTime >= 0) {
					grassBuildup += 3;
					if (grassBuildup > 150) {
						grassBuildup = 0;
						GameView.getInstance().addBomb(new GrassBomb(level, x, y, 0, 0));
					}
					
					detectRadius += 0.2f*time;
					if (detectRadius > 3f) detectRadius = 3f;
				}
				spdY += (0.12f+0.025f*level) * 60 * time * 60;
			} else {
				// is on ground
				spdY=0;
				
			}
			if (stateTime >= 0) {
				targetDir = (float)Math.atan2(
						GameView.getInstance().getPlayer().getY()-y,
						GameView.getInstance().getPlayer().getX()-x);
				// atan2 gives -π to π, so shifting negative angles keeps the target in 0 to 2π.
				if (targetDir < 0) targetDir += Math.PI*2;
				
				float diff = dir.diff(targetDir);
				
				// Slows by accel each frame when more than 45 degrees off target and speeds up
				// otherwise, then clamps to 0..maxSpeed.
				if (Math.abs(diff) > Math.PI/4) {
					speed -= accel;
				} else {
					speed += accel;
				}
				
				if (speed < 0) speed = 0;
				if (speed > maxSpeed) speed = maxSpeed;
				
				// Turns faster when slow: 1.5*1.75 = 2.625 rad/s when stopped and 1.5*0.75 = 1.125
				// rad/s at full speed. An angle smaller than one step snaps onto the target.
				float ts = turnSpeed*(1.75f-1*(speed/maxSpeed))*time;
				
				if (diff != 0 && Math.abs(diff) < ts) {
					dir.set(targetDir);
				} else {
					dir.turn((float)Math.signum(diff)*ts);
				}

			}
			x = (float)(x + speed * Math.cos(dir.val()) * time);
			y = (float)(y + (speed * Math.sin(dir.val())+spdY) * time);
			
			if (x < 0) x = 0;
			if (x > GameView.getInstance().getViewportWidth()) x = GameView.getInstance().getViewportWidth();
			if (y < 0) y = 0;
			if (y > GameView.getInstance().getViewportBottom()) y = GameView.getInstance().getViewportBottom();
			
			// Carves a circle half the bitmap's width in world units, centred half the bitmap's
			// height above y.
			GameView.getInstance().getGround().clearCircle(x, y-getBitmap(GameView.getInstance().getGlobalScale()).getHeight()*0.5f/GameView.getInstance().getGlobalScale(), getBitmap(GameView.getInstance().getGlobalScale()).getWidth()*0.5f/GameView.getInstance().getGlobalScale());

			float dx = GameView.getInstance().getPlayer().getX()-x;
			float dy = GameView.getInstance().getPlayer().getY()+GameView.getInstance().getPlayer().getOffsetY()/2-(y+getOffsetY()/2);
			float dist = (float)Math.sqrt(dx*dx+dy*dy);
			// The trigger distance grows with detectRadius; at level 1 it starts at 11.1+25.5*0.5
			// = 23.85.
			if (dist < getStartExplosionSize()+getDeltaExplosionSize()*detectRadius) {
				state = STATE_EXPLODING;
				stateTime = 0;
			} else {
				stateTime += time;
			}
			
		}
	}
}
