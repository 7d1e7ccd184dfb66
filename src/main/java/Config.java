/**
 * Tuning values of the soft-body physics, read by Particle and Spring.
 */
final class Config
{
	/**
	 * Share (0..256) of a stretched spring's correction that does not become velocity. The code
	 * holds no value for frictionScale or altMaxSpeed: half was chosen by driving the race, where
	 * the vehicle lands and rolls on without bouncing apart; altMaxSpeed takes the speed at which
	 * the camera's look-ahead stops growing.
	 */
	static int frictionScale = 128;

	/**
	 * Speed cap per integration step, in 1/256 px: the "max speed" tuning value LevelData keeps.
	 */
	static int maxSpeed = LevelData.maxSpeed;

	static int altMaxSpeed = 1792;

	/**
	 * Picks altMaxSpeed instead of maxSpeed; nothing sets it.
	 */
	static boolean useAltLimit = false;
}
