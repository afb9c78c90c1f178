/*
 * Steers an enemy toward the player's x each tick, holds it near the top of the play area, and
 * drops a random bomb when it is within dropArea of the player. A scan below it raises angerLevel
 * when terrain shields the player and lowers it otherwise. High anger halves the next drop delay
 * and picks the angry image.
 */
package se.privitec.android.bombs;

import android.graphics.Bitmap;

import se.privitec.android.bombs.bombtypes.Bomb;

public class Bomber extends Entity {
	private static Bitmap bitmap = null;
	private static Bitmap angryBitmap = null;
	private static int bitmapLevel = 0;
	
	private float accel = 0.08f * 60;
	private float maxSpeed = 240;
	
	private float dropSpread = 0.75f;
	private float dropArea = 15;
	
	private float dropDelay = 0;
	
	private int angerLevel = 0;
	
	public Bomber(int level) {
		super(level, 40, 50);
		// Level 4 gives 4 * 0.75 + 15 = 18 units on either side of the player.
		dropArea = level * 0.75f + 15;
	}

	@Override
	public void think(float timeDelta) {
		
		// Move towards player
		if (x < GameView.getInstance().getPlayer().getX()) {
			// While still moving away from the player, the extra 1.25 * accel makes turning around
			// 2.25 times as strong as plain acceleration.
			if (spdX < 0) {
				// Counteract
				spdX += (accel * 1.25 * timeDelta * 60);
			}
			
			spdX += accel * timeDelta * 60;
		}
		
		if (x > GameView.getInstance().getPlayer().getX()) {
			if (spdX > 0) {
				// Counteract
				spdX -= (accel * 1.25 * timeDelta * 60);
			}
			
			spdX -= accel * timeDelta * 60;
		}	
		
		// Clamp to max speed
		if (spdX > maxSpeed) spdX = maxSpeed;
		if (spdX < -maxSpeed) spdX = -maxSpeed;
		
		// Keep him up
		if (y < 40 - GameView.getInstance().getGround().getOffset() / GameView.getInstance().getGlobalScale()) {
			spdY += accel;
		} else {
			spdY *= 0.98f;
		}
		
		// Drop bombs
		if (dropDelay <= 0) {
			if (Math.abs(x - GameView.getInstance().getPlayer().getX()) < dropArea) {
				boolean canDrop = true;
				
				// Walks up from the player's y to the bomber's in one-unit steps. Any impassable
				// cell means there is no clear line, which adds one anger up to a cap of 7.
				for (int lookY = (int)GameView.getInstance().getPlayer().getY(); lookY > y; lookY--) {
					if (!GameView.getInstance().getGround().isPassable((int)x, lookY)) {
						canDrop = false;
						
						if (angerLevel < 7) angerLevel++;
						break;
					}
				}
				
				if (canDrop && angerLevel > 0) {
					angerLevel = Math.max(0, angerLevel - 2);
				}
					
				float dropSpdX = GameView.getInstance().getPlayer().getX() - x;
				float dropSpdY = GameView.getInstance().getPlayer().getY() - y;
				if (dropSpdY < 50) dropSpdY = 50;
				
				// Example: with the player 100 to the right and 200 below, this gives 5 / 200 *
				// 100 = 2.5, plus up to ±0.375 spread. The bomb call then multiplies by 60, so
				// about 150 horizontally.
				dropSpdX = 5.0f / dropSpdY * dropSpdX;
				dropSpdX += (float)(Math.random() * dropSpread - dropSpread/2);
				dropSpdY = -0.1f + level * 0.05f;
				// Difficulty 1 is easy
				if (difficulty != GameView.DIFFICULTY_EASY) dropSpdY *= 3;
				
				Bomb bomb = Bomb.getRandomBomb(level, x, y, dropSpdX * 60, dropSpdY * 60);
				
				BombsActivity.getInstance().playSound(bomb.getDropResId());
				
				if (difficulty == GameView.DIFFICULTY_EASY) {
					// Level 10 on easy: 2.0 - 0.75 = 1.25, then 1.25 - 3 * 0.075 = 1.025 seconds,
					// before the bomb's multiplier.
					dropDelay = Math.max(0.5f, 2.0f - level * 0.075f);
					if (level > 7) {
						dropDelay = Math.max(0.5f, dropDelay - (level-7) * 0.075f);
					}
					dropDelay *= bomb.getDropDelayMultiplier();
				} else {
					if (GameView.getInstance().isBossFight()) {
						dropDelay = 0.9f;
					} else {
						dropDelay = Math.max(0.4f, 1.2f - level * 0.075f);
					}
					dropDelay *= bomb.getDropDelayMultiplier();
				}
				
				if (angerLevel > (difficulty == GameView.DIFFICULTY_EASY ? 5 : 4)) dropDelay *= 0.5;
				
				GameView.getInstance().addBomb(bomb);
			}			
		} else {
			dropDelay -= timeDelta;
		}
		
		x += spdX * timeDelta;
		y += spdY * timeDelta;
	}

	@Override
	public Bitmap getBitmap(float globalScale) {
		// The images are static and shared by all bombers, and are reloaded only when a bomber of
		// another level asks.
		if (bitmap == null || bitmapLevel != level) {
			bitmapLevel = level;
			bitmap = getScaledBitmap(R.drawable.ufo, (int)(40 * globalScale), (int)(globalScale * 13.3));
			angryBitmap = getScaledBitmap(R.drawable.ufoangry, (int)(40 * globalScale), (int)(globalScale * 13.3));
		}
		
		return angerLevel > (difficulty == GameView.DIFFICULTY_EASY ? 5 : 4) ? angryBitmap : bitmap;
	}
}
