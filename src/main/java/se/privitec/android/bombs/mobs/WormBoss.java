/*
 * A worm-shaped boss: a head that steers toward a target angle, falls when off the ground, carves
 * the ground along its path and drags a chain of body segments behind it. Each frame think records
 * the head's old position and hands it down the chain, so each Piece replays the trail ahead of it
 * through a short delay. The head alternates between chasing the player and diving at a random
 * angle, with stateTime deciding the switches. Bomb hits on any segment go to the head, which
 * sheds its last segment, speeds up and is briefly invulnerable.
 */
package se.privitec.android.bombs.mobs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RadialGradient;
import android.graphics.Shader;

import java.util.ArrayList;
import java.util.Arrays;

import se.privitec.android.bombs.BombsActivity;
import se.privitec.android.bombs.Degree;
import se.privitec.android.bombs.GameView;
import se.privitec.android.bombs.R;
import se.privitec.android.bombs.bombtypes.GrassBomb;

public class WormBoss extends Mob {
	/**
	 * Static caches shared by every instance; they are rebuilt only when the requested level
	 * differs from the cached one.
	 */
	private static Bitmap bitmap = null;
	private static Bitmap bitmapInvuln = null;
	private static Bitmap bitmapOpen = null;
	private static Bitmap bitmapInvulnOpen = null;
	private static Bitmap pieceBitmap = null;
	private static Bitmap pieceBitmapInvuln = null;
	private static int bitmapLevel = 0;
	private static int pieceBitmapLevel = 0;
	/**
	 * Heading in radians; targetDir is kept in 0..2π to match it.
	 */
	private Degree dir = new Degree(0);
	private float speed = 0;
	private float maxSpeed = 120;
	private float accel = 1.5f;
	private float turnSpeed = 1.5f;
	/**
	 * Falling speed from gravity, reset to 0 whenever the head touches ground.
	 */
	private float spdY = 0;
	private boolean active = false;
	private static final int STATE_CHASE = 0;
	private static final int STATE_DIVE = 1;
	private int state = STATE_DIVE;
	private float stateTime = 0;
	private float targetDir;
	private int grassBuildup = 0;
	private ArrayList<Piece> pieces = new ArrayList<Piece>();
	private float invulnTime = 0;
	private float biteSoundTime = 0;
	private float biteAnimTime = 0;

	/**
	 * Body segment with no behaviour of its own; think is empty and only the head moves it through
	 * updatePos.
	 */
	protected class Piece extends Mob {
		/**
		 * Delay line of three positions: the segment is drawn at the oldest one, so it trails the
		 * position it is given by three updates.
		 */
		private float[] xs = new float[3];
		private float[] ys = new float[3];
		private WormBoss head;

		public Piece(int level, float x, float y, WormBoss head) {
			super(level, x, y);
			this.head = head;
			// The delay line starts at the spawn point.
			Arrays.fill(xs, x);
			Arrays.fill(ys, y);
			lives = 0;
			GameView.getInstance().addMob(this);
		}

		@Override
		public void think(float time) {
		}

		@Override
		public int getMaxLives() {
			return 1;
		}

		@Override
		public Bitmap getBitmap(float scale) {
			if (pieceBitmap == null || pieceBitmapLevel != level) {
				pieceBitmapLevel = level;
				int size = (int) (30 * scale);
				pieceBitmap = Bitmap.createBitmap(size, size,
						Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(pieceBitmap);
				Paint paint = new Paint();
				Shader shader = new RadialGradient(size/2, size/2, size/2,
						0xFFFF0000, 0xFF660000, Shader.TileMode.CLAMP);
				paint.setShader(shader);
				paint.setStyle(Paint.Style.FILL);
				canvas.drawCircle(size/2f, size/2f, size/2.5f, paint);
				pieceBitmapInvuln = Bitmap.createBitmap(size, size,
						Bitmap.Config.ARGB_8888);
				canvas = new Canvas(pieceBitmapInvuln);
				shader = new RadialGradient(size/2, size/2, size/2,
						0xFFFFFF00, 0xFF666600, Shader.TileMode.CLAMP);
				paint.setShader(shader);
				paint.setStyle(Paint.Style.FILL);
				canvas.drawCircle(size/2f, size/2f, size/2.5f, paint);
			}
			// The segment colour follows the head's invulnTime, so the whole worm flashes
			// together.
			return invulnTime > 0 ? pieceBitmapInvuln : pieceBitmap; 
		}

		@Override
		public float getRotation() {
			return 0;
		}

		@Override
		public void hitByBomb() {
			head.hitByBomb();
		}

		@Override
		public void pushVert(float dist) {
			super.pushVert(dist);
			// Queued positions get the same shift, so later updatePos calls do not undo the push.
			for (int i = 0; i < ys.length; i++)
				ys[i] -= dist;
		}

		/**
		 * Shows the oldest queued point, then appends the new one; after calls with A, B, C, D the
		 * segment sits at A.
		 */
		public void updatePos(float x, float y) {
			this.x = xs[0];
			this.y = ys[0];
			for (int i = 0; i < xs.length - 1; i++) {
				xs[i] = xs[i + 1];
				ys[i] = ys[i + 1];
			}
			xs[xs.length - 1] = x;
			ys[ys.length - 1] = y;
		}
	}

	public WormBoss(int level, float x, float y) {
		super(level, x, y);
		// Truncated count, e.g. level 3 gives 11 segments; all start on the head.
		for (int i = 0; i < (int) (10 + level * 0.5); i++)
			pieces.add(0, new Piece(level, x, y, this));
		active = true;
		GameView.getInstance().addMob(this);
	}

	/**
	 * Checks columns from x + getOffsetX() up to x - getOffsetX() at rows y and y+1; only columns
	 * inside the viewport width can count as ground.
	 */
	private boolean isOnGround() {
		for (int dx = (int) (x + getOffsetX()); dx < x - getOffsetX(); dx++) {
			if ((!GameView.getInstance().getGround().isPassable(dx, (int) y))
					&& dx >= 0 && dx < GameView.getInstance().getViewportWidth())
				return true;
			if ((!GameView.getInstance().getGround()
					.isPassable(dx, (int) y + 1))
					&& dx >= 0
					&& dx < GameView.getInstance().getViewportWidth())
				return true;
		}
		return false;
	}

	@Override
	public void think(float time) {
		if (!active) return;
		
		PointF oldPos = new PointF(x, y);

		if (invulnTime > 0) invulnTime -= time;
		if (biteSoundTime > 0) biteSoundTime -= time;

		// While diving, targetDir keeps the angle chosen when the dive began.
		if (state == STATE_CHASE)
			targetDir = (float) Math.atan2(GameView.getInstance().getPlayer()
					.getY()
					- y, GameView.getInstance().getPlayer().getX() - x);

		// atan2 returns -π..π; adding 2π maps it onto 0..2π.
		if (targetDir < 0)
			targetDir += Math.PI * 2;		
		float diff = dir.diff(targetDir);
		// More than 45° off target slows the head; otherwise it speeds up.
		if (Math.abs(diff) > Math.PI / 4)
			speed -= accel;
		else
			speed += accel;

		if (speed < 0)
			speed = 0;
		if (speed > maxSpeed)
			speed = maxSpeed;

		// Slower heads turn faster: while chasing the factor falls from 1.75 at rest to 0.25 at
		// full speed, while diving from 1.25 to 0.75. At half speed in chase that is 1.0 × 1.5 =
		// 1.5 rad/s.
		float ts = turnSpeed;
		if (state == STATE_CHASE)
			ts *= 1.75f - 1.5f * (speed / maxSpeed);
		else
			ts *= 1.25f - 0.5f * (speed / maxSpeed);
		ts *= time;
		// Snaps to the target when it is closer than one frame's turn.
		if ((diff != 0) && Math.abs(diff) < ts)
			dir.set(targetDir);
		else
			dir.turn((float) Math.signum(diff) * ts);

		if (!isOnGround()) {
			// Acceleration per second squared; level 0 gives 0.12 × 3600 = 432.
			spdY += (0.12f + 0.025f * level) * 60 * time * 60;
			// Heading upwards while airborne builds up a burst of grass bombs
			if (targetDir > Math.PI * 1.15
					&& targetDir < Math.PI * 1.85) {
				// The counter passes 150 after 51 airborne frames, then five bombs fan out with
				// horizontal speeds -48 to 48 and an upward speed of 2.8–4.0 × 60, scaled up 5%
				// per level.
				grassBuildup += 3;
				if (grassBuildup > 150) {
					grassBuildup = 0;
					for (float dropx = -2; dropx <= 2; dropx++)
						GameView.getInstance().addBomb(
								new GrassBomb(level, x, y, dropx / 2.5f * 60,
										(float) (-Math.random() * 1.2 - 2.8)
												* (1 + level * 0.05f) * 60));
				}
			}
		} else
			spdY = 0;
		x += speed * Math.cos(dir.val()) * time;
		y += (speed * Math.sin(dir.val()) + spdY) * time;

		if (x < 0)
			x = 0;
		if (x > GameView.getInstance().getViewportWidth())
			x = GameView.getInstance().getViewportWidth();
		if (y < 0)
			y = 0;
		// Reaching the bottom ends a dive early with a 4–6 s chase.
		if (y > GameView.getInstance().getViewportBottom()) {
			if (state == STATE_DIVE) {
				state = STATE_CHASE;
				stateTime = 4 + (float) Math.random() * 2;
			}
			y = GameView.getInstance().getViewportBottom();
		}
		
		float dx = GameView.getInstance().getPlayer().getX() - x;
		// Compares vertical centres, using half of each offsetY.
		float dy = GameView.getInstance().getPlayer().getY() + GameView.getInstance().getPlayer().getOffsetY() / 2 - (y + getOffsetY()/2);
		float dist = (float)Math.sqrt(dx*dx + dy*dy);
		// Touching the player costs a life and sends the worm off on a 2.5 s dive at 0.4π–0.6π.
		if (dist < 17) {
			GameView.getInstance().getPlayer().loseLife();
			state = STATE_DIVE;
			stateTime = 2.5f;
			targetDir = (float)((0.4+Math.random()*0.2)*Math.PI);
		}
		
		if (state == STATE_CHASE) {
			// Facing within 36° at under 400 units opens the mouth for 0.1 s, then plays the bite.
			// At 275 units the volume is 0.5 and the next bite waits 0.8 s.
			if (dist < 400 && Math.abs(diff) < Math.PI / 5) {
				if (biteSoundTime <= 0 && biteAnimTime <= 0)
					biteAnimTime = 0.1f;
				else if (biteAnimTime > 0) {
					biteAnimTime -= time;
					if (biteAnimTime <= 0) {
						biteSoundTime = 0.3f + dist/550;
						BombsActivity.getInstance().playSound(R.raw.wormbite, 1-dist/550, 0.1f);
					}
				}					
			} else {
				biteSoundTime = 0;
				biteAnimTime = 0;
			}
			// The chase timer runs down only while within 150 units.
			if (dist < 150)
				stateTime -= time;
		} else {
			stateTime -= time;
		}

		if (stateTime <= 0) {
			if (state == STATE_CHASE) {
				state = STATE_DIVE;
				stateTime = 2.2f;
				targetDir = (float)((0.25+Math.random()*0.5)*Math.PI);
			} else {
				state = STATE_CHASE;
				stateTime = 3 + (float) Math.random() * 2;
			}
		}

		// Centre is half the bitmap height above y and the radius is half its width, both divided
		// by the global scale to convert from pixels.
		GameView.getInstance().getGround().clearCircle(x,
				y - getBitmap(GameView.getInstance().getGlobalScale()).getHeight() * 0.5f /
				GameView.getInstance().getGlobalScale(),
				getBitmap(GameView.getInstance().getGlobalScale()).getWidth() * 0.5f /
				GameView.getInstance().getGlobalScale());
		
		// Each piece follows the position the one ahead of it just left
		PointF nextPos = new PointF();
		// Each segment takes the spot the one before it held, starting from the head's pre-move
		// position.
		for (Piece p : pieces) {
			nextPos.x = p.getX();
			nextPos.y = p.getY();
			p.updatePos(oldPos.x, oldPos.y);
			oldPos.set(nextPos);
		}		
	}

	@Override
	public Bitmap getBitmap(float scale) {
		if (bitmap == null || bitmapLevel != level) {
			bitmapLevel = level;
			bitmap = getScaledBitmap(R.drawable.wormhead, (int)(30*scale), (int)(30*scale));
			bitmapInvuln = getScaledBitmap(R.drawable.wormhead_invuln, (int)(30*scale), (int)(30*scale));
			bitmapOpen = getScaledBitmap(R.drawable.wormhead_open, (int)(30*scale), (int)(30*scale));
			bitmapInvulnOpen = getScaledBitmap(R.drawable.wormhead_invuln_open, (int)(30*scale), (int)(30*scale));
		}
		return invulnTime > 0 ? (biteAnimTime > 0 ? bitmapInvulnOpen : bitmapInvuln) : (biteAnimTime > 0 ? bitmapOpen : bitmap);
	}

	@Override
	public void hitByBomb() {
		if (invulnTime > 0) return;
		// Killing the bare head scores 300; each segment scores 100.
		if (pieces.size() == 0) {
			GameView.getInstance().getPlayer().addMobScore(300);
			GameView.getInstance().removeMob(this);
		} else {
			GameView.getInstance().getPlayer().addMobScore(100);
			Piece p = pieces.remove(pieces.size()-1);
			GameView.getInstance().removeMob(p);
			maxSpeed *= 1.075f;
			accel *= 1.05f;
			turnSpeed *= 1.05f;
			invulnTime = 2.5f;
			// Lives mirror the remaining segments, matching getMaxLives at spawn.
			lives = pieces.size();
			BombsActivity.getInstance().playSound(R.raw.wormpain);
		}
	}

	@Override
	public float getRotation() {
		return dir.val();
	}

	@Override
	public int getMaxLives() {
		return (int) (10 + level * 0.5);
	}
}
