package se.privitec.android.bombs.mobs;

import android.graphics.Bitmap;

import se.privitec.android.bombs.BombsActivity;
import se.privitec.android.bombs.GameView;
import se.privitec.android.bombs.Ground;
import se.privitec.android.bombs.Player;
import se.privitec.android.bombs.R;
import se.privitec.android.bombs.bombtypes.Bomb;
import se.privitec.android.bombs.bombtypes.GrassBomb;
import se.privitec.android.bombs.bombtypes.MobBomb;
import se.privitec.android.bombs.bombtypes.StomperBlast;

public class StomperBoss extends Mob {

	private static Bitmap bitmap = null;
	private static Bitmap bitmapFiring = null;
	private static Bitmap bitmapInvuln = null;
	private static int bitmapLevel = 0;

	// Boss state machine
	static public final int STATE_HOVERING = 0;
	static public final int STATE_FALLING = 1;
	static public final int STATE_JUMPING = 2;
	static public final int STATE_SPRAYING = 3;
	static public final int STATE_LAUNCHING = 4;

	/**
	 * A negative stateTime is a wait: think() adds time every frame, and each state only acts once
	 * it reaches zero.
	 */
	protected int state = STATE_HOVERING;
	protected float stateTime = 0f;

	// Special state: number of consecutive jumps
	protected int jumpCount = 0;

	private float timeUntilNextBomb = 0f;

	/**
	 * Seconds left in which hitByBomb() is ignored; set to 2.5 after every non-fatal hit.
	 */
	private float invulnTime = 0f;

	// How quickly to steer the horizontal movement
	private float accel = 0.02f * 60;

	// Maximum speed
	private float maxSpeed = 90f;

	public StomperBoss(int level) {
		super(level, 0f, 40f);

		GameView.getInstance().addMob(this);
	}

	@Override
	public float getRotation() {
		return 0;
	}

	@Override
	public int getMaxLives() {
		return 16;
	}

	@Override
	public void hitByBomb() {
		if (invulnTime > 0)
			return;

		lives--;
		if (lives <= 0) {
			// Dead
			GameView.getInstance().getPlayer().addMobScore(300);
			GameView.getInstance().removeMob(this);
		} else {
			// Ow! I got hit!
			GameView.getInstance().getPlayer().addMobScore(100);
			invulnTime = 2.5f;

			BombsActivity.getInstance().playSound(R.raw.wormpain);
		}
	}

	/**
	 * Is the mob on the ground?
	 * @return true if solid ground is at or just below the mob
	 */
	private boolean isOnGround() {
		// The loop runs only when getOffsetX() is negative. It checks the row at y and the row
		// just below, and ignores columns outside the viewport.
		for (int x = (int)(this.x + getOffsetX());
				x < this.x - getOffsetX();
				x++) {
			if (!GameView.getInstance().getGround().isPassable(x, (int) y) &&
					x >= 0 && x < GameView.getInstance().getViewportWidth())
				return true;
			if (!GameView.getInstance().getGround().isPassable(x, ((int) y)+1) &&
					x >= 0 && x < GameView.getInstance().getViewportWidth())
				return true;
		}
		return false;
	}

	/**
	 * Check for collision with ground
	 * @param time time since last frame
	 * @return -1 if none, otherwise the vertical distance to the collision given spdY
	 */
	private float checkCollision(float time) {
		Ground gr = GameView.getInstance().getGround();
		if (spdY >= 0) {
			// Falling - check for landing
			for (int dy = (int) y; dy < (int) (y + spdY * time); dy++) {
				if (!gr.isPassable((int) x, dy)) {
					return dy - y;
				}
			}
		} else {
			// Jumping - check for head on ceiling
			for (int dy = (int) y; dy > (int) (y + spdY * time); dy--) {
				if (!gr.isPassable((int) x, dy)) {
					return dy - y;
				}
			}
		}
		return -1;
	}

	/**
	 * Hover above the ground trying to get above the player, bomb the player,
	 * and from time to time jump towards the player for a stomp attack.
	 * @param time time since last frame
	 */
	private void thinkHovering(float time) {
		if (stateTime >= 0) {
			// Force moving towards player
			Player player = GameView.getInstance().getPlayer();
			if (x < player.getX()) {
				// Moving away from the player brakes 1.25 times harder, scaled to a 60 fps frame,
				// so the boss turns quickly.
				if (spdX < 0) spdX += accel * 1.25 * time * 60.0;
				spdX += accel;
			}
			if (x > player.getX()) {
				if (spdX > 0) spdX -= accel * 1.25 * time * 60.0;
				spdX -= accel;
			}
			if (spdX > maxSpeed) {
				spdX = maxSpeed;
			}
			if (spdX < -maxSpeed) {
				spdX = -maxSpeed;
			}
			// y grows downwards. Above the hover line the boss accelerates down; below it vertical
			// speed just decays.
			if (y < 40f - GameView.getInstance().getGround().getOffset() / GameView.getInstance().getGlobalScale() ) {
				spdY += accel * time * 60f;
			} else {
				spdY *= 0.98f;
			}

			// Jump attack!
			if (stateTime > 5f && Math.abs(x-GameView.getInstance().getPlayer().getX()) < 10f) {
				state = STATE_JUMPING;
				stateTime = 0;
				// The horizontal speed covers the gap in half a second; the jump branch overwrites
				// it on its first active frame.
				spdX = (GameView.getInstance().getPlayer().getX() - x) / 30f * 60f;
				spdY = 420f;
			}

			x += spdX * time;
			y += spdY * time;

			// Drop bombs once hurt
			if (lives < getMaxLives()) {
				timeUntilNextBomb -= time;
				if (timeUntilNextBomb <= 0f) {
					boolean lineOfSight = true;
					for (int dy = ((int)player.getY()) - 1; dy > y; dy--) {
						if (!GameView.getInstance().getGround().isPassable((int)x, dy)) {
							lineOfSight = false;
							break;
						}
					}

					float distX = player.getX() - x;
					float distY = player.getY() - y;
					// Clamping distY to at least 50 bounds the aim. With distX 20 and distY 50:
					// 0.65·20·0.1 = 1.3, plus ±0.25 jitter, times 60 gives about 78.
					if (distY < 50f)
						distY = 50f;
					float spdXnew = 0.65f * distX * (5f/distY) + (float) (Math.random() * 0.5 - 0.25);
					float spdYnew = -0.1f + level*0.05f;

					if (lineOfSight) {
						Bomb bomb = new GrassBomb(level, x, y, spdXnew*60f, spdYnew*60f);
						BombsActivity.getInstance().playSound(bomb.getDropResId());
						GameView.getInstance().addBomb(bomb);
					}

					// More side bombs as more lives are lost
					if (lives < getMaxLives() - 2) {
						Bomb bomb = new MobBomb(level, x, y, (spdXnew-3f)*60f, spdYnew*60f);
						BombsActivity.getInstance().playSound(bomb.getDropResId());
						GameView.getInstance().addBomb(bomb);
						bomb = new MobBomb(level, x, y, (spdXnew+3f)*60f, spdYnew*60f);
						BombsActivity.getInstance().playSound(bomb.getDropResId());
						GameView.getInstance().addBomb(bomb);
					}

					if (lives < getMaxLives() - 6) {
						Bomb bomb = new MobBomb(level, x, y, (spdXnew-5.5f)*60f, spdYnew*60f);
						BombsActivity.getInstance().playSound(bomb.getDropResId());
						GameView.getInstance().addBomb(bomb);
						bomb = new MobBomb(level, x, y, (spdXnew+5.5f)*60f, spdYnew*60f);
						BombsActivity.getInstance().playSound(bomb.getDropResId());
						GameView.getInstance().addBomb(bomb);
					}

					if (lives < getMaxLives() - 10) {
						Bomb bomb = new MobBomb(level, x, y, (spdXnew-7f)*60f, spdYnew*60f);
						BombsActivity.getInstance().playSound(bomb.getDropResId());
						GameView.getInstance().addBomb(bomb);
						bomb = new MobBomb(level, x, y, (spdXnew+7f)*60f, spdYnew*60f);
						BombsActivity.getInstance().playSound(bomb.getDropResId());
						GameView.getInstance().addBomb(bomb);
					}

					if (lives < 8)
						timeUntilNextBomb = 0.75f;
					else
						timeUntilNextBomb = 1f;
				}
			}
		}
	}

	/**
	 * Jump up and hover over the player, jump again to slam down and
	 * create a concussion wave that launches bombs
	 * @param time time since last frame
	 */
	private void thinkJumping(float time) {
		if (stateTime >= 0) {
			// Jumping towards the player
			Player player = GameView.getInstance().getPlayer();

			// True only on the first frame from zero on, because think() has already added this
			// frame's time. So the launch velocity is set once per jump.
			if (stateTime - time <= 0) {
				// Negative means upward, and a player further below gives a weaker jump. With the
				// player 100 units below: -8 + 2.5 = -5.5, times 60 gives -330, clamped at -840.
				spdY = (-8f + (player.getY() - y) * 0.025f) * 60f;
				if (spdY < -14f * 60f)
					spdY = -14f * 60f;
				spdX = (player.getX() - x) / 40f * 60f;
			}
			spdY += 21f * time * 60f;

			if (spdY > 0) {
				// Can this frame culminate in a landing?
				float landCollision = checkCollision(time);
				// No landing while y < 50, so the boss cannot stomp near the top of the screen.
				if (y < 50 || (landCollision == -1 && y + spdY*time < GameView.getInstance().getViewportBottom() -2)) {
					// Nope, just keep changing position
					x += spdX * time;
					y += spdY * time;
				} else {
					// Landed! Bang!
					y += landCollision;
					if (y > GameView.getInstance().getViewportBottom() - 2) {
						y = GameView.getInstance().getViewportBottom() - 2;
					}

					spdX = 0;
					spdY = 0;

					BombsActivity.getInstance().playSound(R.raw.stomp);
					GameView.getInstance().addQuake(0.25f, 1f);

					Bomb bomb = new StomperBlast(level, x, y, 0, 0, 40f);
					GameView.getInstance().addBomb(bomb);

					// Either spray bombs, or jump again waiting for player
					if (jumpCount > 2) {
						jumpCount = 0;
						state = STATE_SPRAYING;
						timeUntilNextBomb = 0f;
						stateTime = -2f;
					} else {
						jumpCount++;
						state = STATE_JUMPING;
						stateTime = -0.5f;
					}
				}
			} else {
				x += spdX * time;
				y += spdY * time;
				if (y > GameView.getInstance().getViewportBottom() - 2) {
					y = GameView.getInstance().getViewportBottom() - 2;
				}
			}

			// Boost scrolling when near the bottom of the screen
			if (y > GameView.getInstance().getViewportBottom() * 0.66) {
				GameView.getInstance().getGround().boostScrollSpeed(1.5f);
			}
		} else {
			// Waiting before the next jump, fall to the ground
			if (!isOnGround()) {
				float gravity = 0.12f + level*0.025f;
				spdY += gravity * 60f * time * 60f;

				float landCollision = checkCollision(time);
				if (landCollision != -1) {
					y += landCollision;
					if (y > GameView.getInstance().getViewportBottom() - 2) {
						y = GameView.getInstance().getViewportBottom() - 2;
					}
				} else {
					y += spdY * time;
					if (y > GameView.getInstance().getViewportBottom() - 2) {
						y = GameView.getInstance().getViewportBottom() - 2;
					}
				}
			} else {
				spdY = 0;
			}
		}
	}

	/**
	 * Stay on the ground and spray bombs across the screen
	 * @param time time since last GameView frame iteration
	 */
	private void thinkSpraying(float time) {
		if (stateTime >= 0) {
			// In this state the counter counts up. It is reset to 0 on entry, and subtracting the
			// interval keeps the remainder so the rate holds across frames.
			timeUntilNextBomb += time;
			if (stateTime < 3f) {
				if (lives > 12) {
					if (timeUntilNextBomb > 0.3f) {
						MobBomb bomb = new MobBomb(level, x, y+getOffsetY(),
								(stateTime - 1.5f) * 2.5f * 60f, -8.5f * 60f);
						GameView.getInstance().addBomb(bomb);
						timeUntilNextBomb -= 0.3f;
					}
				} else if (lives > 6) {
					if (timeUntilNextBomb > 0.25f) {
						MobBomb bomb = new MobBomb(level, x, y+getOffsetY(),
								(stateTime - 1.45f) * 2.5f * 60f, -8.5f * 60f);
						GameView.getInstance().addBomb(bomb);
						bomb = new MobBomb(level, x, y+getOffsetY(),
								(stateTime - 1.5f) * 2.5f * 0.5f * 60f, -4.25f * 60f);
						GameView.getInstance().addBomb(bomb);
						timeUntilNextBomb -= 0.25f;
					}
				} else {
					if (timeUntilNextBomb > 0.15f) {
						MobBomb bomb = new MobBomb(level, x, y+getOffsetY(),
								(stateTime - 1.45f) * 2.5f * 60f, -8.5f * 60f);
						GameView.getInstance().addBomb(bomb);
						bomb = new MobBomb(level, x, y+getOffsetY(),
								(stateTime - 1.5f) * 2.5f * 0.5f * 60f, -4.25f * 60f);
						GameView.getInstance().addBomb(bomb);
						timeUntilNextBomb -= 0.15f;
					}
				}
			}
		}

		// Fall to the ground if in the air
		if (!isOnGround()) {
			float gravity = 0.12f + 0.025f*level;
			spdY += gravity * 60f * time * 60f;

			float landCollision = checkCollision(time);
			if (landCollision != -1) {
				y += landCollision;
				if (y > GameView.getInstance().getViewportBottom() - 2) {
					y = GameView.getInstance().getViewportBottom() - 2;
				}
			} else {
				y += spdY * time;
				if (y > GameView.getInstance().getViewportBottom() - 2) {
					y = GameView.getInstance().getViewportBottom() - 2;
				}
			}
		} else {
			spdY = 0;
		}

		// Launch back up
		if (stateTime > 4) {
			state = STATE_LAUNCHING;
			spdY = -600f;
			stateTime = 0f;
		}
	}

	/**
	 * Fly up high and hover in the air, trying to match the player
	 * @param time time since last GameView frame iteration
	 */
	private void thinkLaunching(float time) {

		// Hover above player
		if (x < GameView.getInstance().getPlayer().getX()) {
			if (spdX < 0) spdX += accel * 1.25 * time * 60.0;
			spdX += accel;
		}
		if (x > GameView.getInstance().getPlayer().getX()) {
			if (spdX > 0) spdX -= accel * 1.25 * time * 60.0;
			spdX -= accel;
		}
		if (spdX > maxSpeed) {
			spdX = maxSpeed;
		}
		if (spdX < -maxSpeed) {
			spdX = -maxSpeed;
		}
		// The -600 launch decays by 2% per frame until it is slower than 60 upwards.
		if (spdY < -60) {
			spdY *= 0.98f;
		}
		x += spdX * time;
		y += spdY * time;

		// Check if above hovering height
		if (y < 60f - GameView.getInstance().getGround().getOffset() / GameView.getInstance().getGlobalScale()) {
			spdY = 0;
			state = STATE_HOVERING;
			stateTime = 0f;
		}
	}

	@Override
	public void think(float time) {
		stateTime += time;
		if (invulnTime > 0) {
			invulnTime -= time;
		}
		if (state == STATE_HOVERING) {
			thinkHovering(time);
		} else if (state == STATE_JUMPING) {
			thinkJumping(time);
		} else if (state == STATE_SPRAYING) {
			thinkSpraying(time);
		} else if (state == STATE_LAUNCHING) {
			thinkLaunching(time);
		}
	}

	@Override
	public Bitmap getBitmap(float globalScale) {
		// Bitmaps are static and shared by all instances. They are rebuilt only when level
		// changes, at 60 units wide and half as tall.
		if (bitmap == null || bitmapLevel != level) {
			bitmapLevel = level;
			int width = (int) (60f * globalScale);
			bitmap = getScaledBitmap(R.drawable.stomper, width, width/2);
			bitmapFiring = getScaledBitmap(R.drawable.stomper_firing, width, width/2);
			bitmapInvuln = getScaledBitmap(R.drawable.stomper_invuln, width, width/2);
		}

		if (invulnTime > 0)
			return bitmapInvuln;
		else if (state == STATE_JUMPING || state == STATE_SPRAYING)
			return bitmapFiring;

		return bitmap;
	}
}
