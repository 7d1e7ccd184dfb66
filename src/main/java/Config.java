/**
 * Tuning values of the soft-body physics, read by Particle and Spring.
 */
final class Config
{
	/**
	 * Share (0..256) of a stretched spring's correction that does not become velocity.
	 * frictionScale and altMaxSpeed are not held anywhere in the code; both were chosen by
	 * driving the race.
	 */
	static int frictionScale = 128;

	/**
	 * Speed cap per integration step, in 1/256 px: the "max speed" tuning value LevelData keeps.
	 */
	static int maxSpeed = LevelData.trackLength;

	static int altMaxSpeed = 1792;

	/**
	 * Picks altMaxSpeed instead of maxSpeed; nothing sets it.
	 */
	static boolean useAltLimit = false;
}
