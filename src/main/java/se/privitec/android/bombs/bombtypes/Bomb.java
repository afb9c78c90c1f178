/*
 * Base for falling bombs. Each bomb falls under gravity that grows with level until checkCollision
 * finds solid ground. It then switches to an exploding state whose radius grows over
 * getExplosionTime(), hurting the player and mobs and painting ground, and finally clears a crater
 * and removes itself. Subclasses supply the explosion sizes and time and may override the colour,
 * sounds and drop delay. Static state shared by all bombs holds a weighted table of bomb classes;
 * initRandomizer must fill it before getRandomBomb picks a class and builds it by reflection.
 */
package se.privitec.android.bombs.bombtypes;

import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Random;

import se.privitec.android.bombs.BombsActivity;
import se.privitec.android.bombs.Entity;
import se.privitec.android.bombs.GameView;
import se.privitec.android.bombs.Ground;
import se.privitec.android.bombs.R;
import se.privitec.android.bombs.mobs.Mob;

public abstract class Bomb extends Entity {
	protected int state = STATE_FALLING;
	protected float stateTime = 0;
	/**
	 * Holds the last vertical push until the end of the next think call, which resets it to zero.
	 */
	protected float pushVertThisFrame = 0;
	public static final int STATE_FALLING = 0;
	public static final int STATE_EXPLODING = 1;
	/**
	 * Relative chance of each bomb class. maxWeight is their sum, and first marks that the next
	 * pick may be forced to the newly unlocked type.
	 */
	private static HashMap<Class<? extends Bomb>, Integer> weights;
	private static int maxWeight = 0;
	private static Random rng = new Random();
	private static boolean first = true;
	
	public Bomb(int level, float x, float y, float spdX, float spdY) {
		super(level, x, y);
		this.spdX = spdX;
		this.spdY = spdY;
	}
	
	public int getState() {
		return state;
	}

	@Override
	public void pushVert(float dist) {
		pushVertThisFrame = dist;
		super.pushVert(dist);
	}

	@Override
	public void think(float time) {
		if (state == STATE_FALLING) {
			// Gravity grows with level: at level 1 and a 1/60 s frame this adds 0.135*60 = 8.1 to
			// spdY.
			spdY += (0.12f+0.015f*level) * 60 * time * 60;
			float cc = checkCollision(time);
			// A hit moves the bomb onto the first solid row and plays the explosion sound if there
			// is one. It also restarts stateTime, and the early return skips both the move and the
			// reset at the end.
			if (cc != -1) {
				y += cc;
				if (getExplosionResId() != -1)
					BombsActivity.getInstance().playSound(getExplosionResId());
				state = STATE_EXPLODING;
				stateTime = 0;
				return;
			}
			x += spdX*time;
			y += spdY*time;
			
			// Bombs that fall 100 units past the viewport bottom without hitting anything are
			// discarded.
			if (y > GameView.getInstance().getViewportBottom()+100) {
				GameView.getInstance().removeBomb(this);
			}
		} else if (state == STATE_EXPLODING) {
			if (stateTime <= getExplosionTime()) {
				// The radius grows linearly from the start size to start plus delta. For example,
				// a level-1 HEBomb on easy (start 10, delta 24.8, 0.15 s) has a radius of 22.4 at
				// 0.075 s.
				float r = getStartExplosionSize()+getDeltaExplosionSize()*stateTime/getExplosionTime();
				
				// check player
				float dx = GameView.getInstance().getPlayer().getX()-x;
				// Distance is measured to the player's y shifted by half its offsetY; the player
				// loses a life on every frame it is inside the radius.
				float dy = GameView.getInstance().getPlayer().getY()+GameView.getInstance().getPlayer().getOffsetY()/2-y;
				float dist = (float)Math.sqrt(dx*dx+dy*dy);
				if (dist < r) {
					GameView.getInstance().getPlayer().loseLife();
				}
				
				// check mobs
				for (Mob m : GameView.getInstance().getMobsWithin(x, y, r)) {
					m.hitByBomb();
				}
				
				// paint 'ground'
				GameView.getInstance().getGround().paintCircle((int)x, (int)y, (int)r, getExplosionColor());
			} else {
				// Once the time is up, the mines and the crater use the full final radius.
				GameView.getInstance().triggerMines(x, y, (int)(getStartExplosionSize()+getDeltaExplosionSize()));
				GameView.getInstance().getGround().clearCircle((int)x, (int)y, (int)(getStartExplosionSize()+getDeltaExplosionSize()));
				GameView.getInstance().removeBomb(this);
			}
		}
		pushVertThisFrame = 0;
		stateTime += time;
	}
	
	public abstract float getStartExplosionSize();
	public abstract float getDeltaExplosionSize();
	public abstract float getExplosionTime();
	
	/**
	 * Steps one integer row at a time from y towards y+spdY*time in column x. It returns the
	 * offset from y to the first impassable row, or -1 when the whole path is passable.
	 */
	protected float checkCollision(float time) {
		Ground gr = GameView.getInstance().getGround();
		
		if (spdY >= 0) {
			for (int dy=(int)y; dy<(int)(y+spdY*time); dy++) {
				if (!gr.isPassable((int)x, dy)) {
					return dy-y;
				}
			}
		} else {
			for (int dy=(int)y; dy>(int)(y+spdY*time); dy--) {
				if (!gr.isPassable((int)x, dy)) {
					return dy-y;
				}
			}
		}
		
		return -1;
	}
	
	public float getDropDelayMultiplier() {
		return 1; 
	}
	
	public int getExplosionColor() { return 0xffffff00; }
	public int getExplosionResId() { return R.raw.bomb; }
	public int getDropResId() { return R.raw.drop; }

	/**
	 * Rebuilds the weight table for a difficulty and level, with later levels adding types. For
	 * example, normal level 5 gives HE 60, Grass 5, Cluster 7, Nuke 4, Leap 7, Digger 3 and Homing
	 * 10, so maxWeight is 96.
	 */
	public static void initRandomizer(int difficulty, int level) {
		weights = new HashMap<Class<? extends Bomb>, Integer>();

		switch (difficulty) {
		case GameView.DIFFICULTY_EASY:
			weights.put(HEBomb.class, 100);
			if (level > 1) weights.put(ClusterBomb.class, 7+level*0);
			if (level > 2) weights.put(GrassBomb.class, 5+level*0);
			if (level > 3) weights.put(NukeBomb.class, 3+level*0);
			if (level > 4) weights.put(LeapBomb.class, 7+level*0);
			if (level > 5) weights.put(HomingBomb.class, 10+level*0);
			if (level > 6) weights.put(MineBomb.class, 4+level*0);
			break;
		case GameView.DIFFICULTY_NORMAL:
			weights.put(HEBomb.class, Math.min(100, 30+6*level));
			weights.put(GrassBomb.class, 5+level*0);
			weights.put(ClusterBomb.class, 7+level*0);
			if (level > 1) weights.put(NukeBomb.class, (int)(3+0.2*level));
			if (level > 2) weights.put(LeapBomb.class, 7+level*0);
			if (level > 3) weights.put(DiggerBomb.class, (int)(3+0.1*level));
			if (level > 4) weights.put(HomingBomb.class, 10+level*0);
			if (level > 5) weights.put(MineBomb.class, 4+level*0);
			if (level > 7) weights.put(StompBomb.class, 3+level*0);
			break;
		default:
			weights.put(HEBomb.class, Math.min(100, 30+6*level));
			weights.put(GrassBomb.class, 5+level*0);
			weights.put(ClusterBomb.class, 7+level*0);
			weights.put(NukeBomb.class, (int)(3+0.2*level));
			weights.put(LeapBomb.class, 7+level*0);
			weights.put(HomingBomb.class, 10+level*0);
		}  

		maxWeight = 0;
		for (int w : weights.values()) {
			maxWeight += w;
		}

		// Resetting first lets the next getRandomBomb call force the type this level introduces.
		first = true;
	}

	public static Bomb getRandomBomb(int level, float x, float y, float spdX, float spdY) {
		// The first bomb after initRandomizer is forced to the type its level unlocks, on easy
		// levels 2 to 7 and normal levels 4 and 8. Every other case falls through to the weighted
		// pick.
		if (first) {
			first = false;
			if (GameView.getInstance().getDifficulty() == GameView.DIFFICULTY_EASY) {
				switch (level) {
				case 2: return new ClusterBomb(level, x, y, spdX, spdY);
				case 3: return new GrassBomb(level, x, y, spdX, spdY);
				case 4: return new NukeBomb(level, x, y, spdX, spdY);
				case 5: return new LeapBomb(level, x, y, spdX, spdY);
				case 6: return new HomingBomb(level, x, y, spdX, spdY);
				case 7: return new MineBomb(level, x, y, spdX, spdY);
				}			
			} else if (GameView.getInstance().getDifficulty() == GameView.DIFFICULTY_NORMAL) {
				switch (level) {
				case 4: return new DiggerBomb(level, x, y, spdX, spdY);
				case 8: return new StompBomb(level, x, y, spdX, spdY);
				}
			}
		}

		// Subtracts each weight from r in the map's iteration order and takes the class that
		// brings r to zero or below. For example, with weights 100 then 7 and r = 103, 103-100 = 3
		// and 3-7 = -4 selects the second class.
		int r = rng.nextInt(maxWeight);
		int startR = r;
		try {
			for (Class<? extends Bomb> scan : weights.keySet()) {
				r -= weights.get(scan);

				if (r <= 0) {
					// Each class in the table must declare a public (int, float, float, float,
					// float) constructor; any reflection failure makes this method return null.
					Constructor<? extends Bomb> c = scan.getConstructor(
							Integer.TYPE,
							Float.TYPE,
							Float.TYPE,
							Float.TYPE,
							Float.TYPE);
					
					return c.newInstance(level, x, y, spdX, spdY);
				}
			}
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			return null;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			return null;
		} catch (InstantiationException e) {
			e.printStackTrace();
			return null;
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			return null;
		} catch (InvocationTargetException e) {
			e.printStackTrace();
			return null;
		}

		// Fallback when the scan ends without a pick: logs r and maxWeight and returns a plain
		// HEBomb.
		Log.e("", "Couldn't find a bomb type! r: "+startR+", maxWeight: "+maxWeight);
		return new HEBomb(level, x, y, spdX, spdY);
	}
}
