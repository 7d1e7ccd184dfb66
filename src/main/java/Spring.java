/**
 * Spring
 * A link that compresses and stretches between two softbody particles in 2d. 
 *
 */
public final class Spring 
{
	// Fast 2d ints only
	
	private int damping;

	/**
	 * Endpoints whose positions relax edits in place.
	 */
	Particle first, second;
	
	// Length
	private int restLength;
	/**
	 * Difference first minus second, recomputed on every relax.
	 */
	private int dx, dy;
	private int length;

	/**
	 * Tilt torque that LevelData carries on the axle spring; relax does not read it.
	 */
	public int torque;

	/**
	 * Create a spring
	 */
	public Spring(Particle first, Particle second, int damping) 
	{
		this.damping = damping;
		this.first = first;
		this.second = second;
		this.dx = first.x - second.x;
		this.dy = first.y - second.y;
		this.length = GameScreen.vectorLength(this.dx, this.dy);
		// Rest length is the distance at construction, so a new spring exerts nothing.
		this.restLength = this.length;
	}
	
	/**
	 * Solve a correction for the softbody spring
	 */
	public final void relax() 
	{		
		// With both ends pinned, or of inverse mass 0 (a mass above 256), neither can move, so no
		// correction.
		if (this.first.inverseMass + this.second.inverseMass == 0) return;
		
		this.dx = this.first.x - this.second.x;
		this.dy = this.first.y - this.second.y;
		this.length = GameScreen.vectorLength(this.dx, this.dy);
		
		// Calculate the distance that the points are off;
		// if it's tightening, then dampen the rate of tightening
		
		int stretch = (this.length - this.restLength << 8) / this.length;
		// Stretch is (length - rest) * 256 / length, e.g. 120 against 100 gives 42; compression is
		// scaled by damping / 256, and a zero length throws ArithmeticException.
		if (stretch < 0) stretch = (stretch * damping) >> 8;
		
		// Calculate the distance that the points should
		// move; each point moves a share given by its inverse mass
		
		int distanceX = (dx * stretch) >> 8;
		// Correction vector: dx 120 with stretch 42 gives 19.
		int distanceY = (dy * stretch) >> 8;
		
		int firstMass = first.inverseMass;
		int secondMass = second.inverseMass;
		// Each end takes its inverse-mass share, so a pinned end (0) leaves the whole correction
		// to the other.
		int totalMass = firstMass + secondMass;
		
		// Adding velocity to correct for new position
		if (!this.first.pinned) {
			int subtractX = distanceX * firstMass / totalMass;
			int subtractY = distanceY * firstMass / totalMass;
			this.first.x -= subtractX; this.first.y -= subtractY;
			if (stretch > 0) {
				// When stretched, prev moves by frictionScale / 256 of the shift, so only the rest
				// of the correction becomes velocity.
				this.first.prevX -= (subtractX * Config.frictionScale) >> 8;
				this.first.prevY -= (subtractY * Config.frictionScale) >> 8;
			}
		}
		
		if (!this.second.pinned) {
			int subtractX = distanceX * secondMass / totalMass;
			int subtractY = distanceY * secondMass / totalMass;
			// The second end moves the opposite way, since dx points from second to first.
			this.second.x += subtractX; this.second.y += subtractY;
			if (stretch > 0) {
				this.second.prevX += (subtractX * Config.frictionScale) >> 8;
				this.second.prevY += (subtractY * Config.frictionScale) >> 8;
			}
		}
	}
}
