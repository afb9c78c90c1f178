package se.privitec.android.bombs.mobs;

import se.privitec.android.bombs.Entity;

/**
 * An entity that thinks for itself and shoots back
 */
public abstract class Mob extends Entity {

	/**
	 * Current number of lives/hit points the mob has
	 */
	protected int lives;

	/**
	 * Get the current maximum number of lives/hitpoints for this mob
	 * @return maximum lifepoints/hitpoints for new mob
	 */
	abstract public int getMaxLives();

	/**
	 * Get the rotation of the mob bitmap
	 * @return the rotation in radians
	 */
	abstract public float getRotation();

	/**
	 * Called to indicate the mob was hit by a bomb or other damaging thing.
	 * Should cause the mob to lose lifepoints/hitpoints and potentially perform
	 * some other action
	 */
	abstract public void hitByBomb();

	/**
	 * Create a mob
	 * @param level mob level
	 * @param x initial x coordinate in game units
	 * @param y initial y coordinate in game units
	 */
	public Mob(int level, float x, float y) {
		super(level, x, y);

		// Runs before subclass field initialisers, so getMaxLives() must not read subclass
		// instance fields; StomperBoss returns the constant 16.
		lives = getMaxLives();
	}

	public int getLives() {
		return lives;
	}
}
