/**
 * Particle
 * A simple unit in a 2d soft-body simulation.
 *
 */
public final class Particle 
{
	// Fast 2d ints only

	// Particle mass must be > 0
	
	// Position
	public int x, y;
	
	// Last position (to infer velocity)
	public int prevX, prevY;
	
	// Forces to apply in next simulation step
	private int forceX, forceY;
	
	// Position at the start of a simulation step
	private int startX, startY;
	
	// Settings
	private int size;
	/**
	 * Mass is read only by collide, where the two masses set how much of the push this particle
	 * takes; a pinned particle gets the large fixed mass set below.
	 */
	private int mass;
	/**
	 * 256 / mass in 8-bit fixed point, so mass 2 gives 128; integer division gives 0 for any mass
	 * above 256, and such a particle then ignores addForce, like a pinned one.
	 */
	public int inverseMass;
	public int friction;
	public boolean pinned;
	
	// Collision Stuff
	private int normalX, normalY;
	private int tangentX, tangentY;
	public int weight;
	/**
	 * Drive torque in 8.8 fixed point; only LevelData writes and reads it, on the left wheel.
	 */
	public int spin;
	

	/**
	 * Construct a particle 
	 */
	public Particle(int x, int y, boolean pinned, int mass, int size, int friction) 
	{ 
		this.x = x; this.y = y;
		// Previous position equals position, so the particle starts at rest, since velocity is
		// read as x - prevX.
		this.prevX = x; this.prevY = y;
		this.pinned = pinned;
		this.forceX = 0; this.forceY = 0;
		this.normalX = 0; this.normalY = 0;
		this.tangentX = 0; this.tangentY = 0;

		// A pinned particle ignores the mass argument, and its inverseMass of 0 makes springs put
		// the whole correction on the other end.
		if (pinned) 
		{
			this.mass = 100000;
			this.inverseMass = 0;
		} 
		else 
		{
			this.mass = mass;
			// A mass of 0 throws ArithmeticException here.
			this.inverseMass = 256 / mass;
		}

		this.size = size;
		this.friction = friction;
	}
	
	/**
	 * Teleport in space
	 */
	public final void setPosition(int x, int y) 
	{
		// Cut velocity
		this.x = x; this.y = y;
		this.prevX = x; this.prevY = y;
	}
	
	/**
	 * Get velocity from start to end of simulation
	 */
	public final int getVelocityX() 
	{
		return x - prevX;
	}
	
	/**
	 * Get velocity from start to end of simulation
	 */
	public final int getVelocityY() 
	{
		return y - prevY;
	}
	
	/**
	 * Manually set velocity (change from start to end of simulation)
	 */
	public final void setVelocity(int x, int y) 
	{
		// Choosing prevX so that x - prevX equals the given value sets the velocity without moving
		// the particle.
		this.prevX = this.x - x;
		this.prevY = this.y - y;
	}
	
	/**
	 * Add a force to be applied during the next simulation step
	 */
	public final void addForce(int x, int y) 
	{
		// Force becomes acceleration through the fixed-point inverse mass, e.g. x 512 with
		// inverseMass 128 adds 256.
		this.forceX += (x * this.inverseMass) >> 8;
		this.forceY += (y * this.inverseMass) >> 8;
	}
	
	/**
	 * Add gravity
	 */
	public final void addGravity(int x, int y) 
	{
		this.forceX = this.forceX + x;
		// Gravity is added without the inverseMass scaling, so every particle gets the same
		// acceleration whatever its mass.
		this.forceY = this.forceY + y;
	}
	
	/**
	 * Integrate forces to change the particle's position
	 */
	public final void step(int stepSeconds) 
	{
		if (this.pinned) return;
		
		// For verlet
		this.startX = this.x;
		this.startY = this.y;
		
		// Update velocity
		int tempVelocityX = this.getVelocityX();
		int tempVelocityY = this.getVelocityY();
		
		// Adjust for time step
	
		tempVelocityX += ((forceX * 3) >> 8) * 3 >> 8;
		// Force is scaled by 3/256 twice with flooring shifts, so small forces vanish: forceY
		// 25600 gives 76800 >> 8 = 300, then 900 >> 8 = 3.
		tempVelocityY += ((forceY * 3) >> 8) * 3 >> 8;
	
		// Apply the velocity max (2d) at a time
		if (Config.useAltLimit) 
		{
			// Squared speed and squared limit are both shifted down 8 bits before comparing; at or
			// over the limit the velocity is rescaled by max << 8 / length, e.g. length 1000 and
			// max 500 gives ratio 128, halving both components.
			if (((tempVelocityX * tempVelocityX) >> 8) + ((tempVelocityY * tempVelocityY) >> 8) >= (Config.altMaxSpeed * Config.altMaxSpeed) >> 8) 
			{
				int velDist = GameScreen.vectorLength(tempVelocityX, tempVelocityY);
				int speedRatio = (Config.altMaxSpeed << 8) / velDist;
				tempVelocityX = (tempVelocityX * speedRatio) >> 8; 
				tempVelocityY = (tempVelocityY * speedRatio) >> 8;		
			}
		} 
		else
		{
			if (((tempVelocityX * tempVelocityX) >> 8) + ((tempVelocityY * tempVelocityY) >> 8) >= (Config.maxSpeed * Config.maxSpeed) >> 8) 
			{
				int velDist = GameScreen.vectorLength(tempVelocityX, tempVelocityY);
				int speedRatio = (Config.maxSpeed << 8) / velDist;
				tempVelocityX = (tempVelocityX * speedRatio) >> 8; 
				tempVelocityY = (tempVelocityY * speedRatio) >> 8;		
			}
		}

		// Apply velocity
		this.x += tempVelocityX;
		// Last displacement plus the force term is Verlet integration, with no stored velocity.
		this.y += tempVelocityY;
		
		// Save for future velocity
		this.prevX = this.startX;
		// Previous becomes the start-of-step position, so the next velocity read is this step's
		// displacement.
		this.prevY = this.startY;
		
		// Reset force
		this.forceY = 0;
		// Cleared so each addForce affects exactly one step.
		this.forceX = 0;
	}
	
	
	/**
	 * Collide with another particle... the normal is between the particles, and 
	 * collisionImpulse scales how far this particle is pushed along it.
	 */
	public final void collide(Particle particle, int normalX, int normalY, int collisionImpulse) 
	{
		int frictionFactor = 0;

		// Bounce is scaled by the collision impulse
		int impulseX = (normalX * collisionImpulse) >> 8;
		int impulseY = (normalY * collisionImpulse) >> 8;

		// Combine friction

		frictionFactor = 256 - (this.friction + particle.friction);
		// Both frictions are subtracted from 256 and clamped to 0..256, e.g. 40 and 60 give 156,
		// keeping 156/256 of the sliding velocity.
		if (frictionFactor > 256) frictionFactor = 256;
		else if (frictionFactor < 0) frictionFactor = 0;

		// Opposing direction
		
		boolean isApproaching = false;
		
		int u1 = this.mass, u2 = particle.mass, u = u1 + u2;
		
		int n1 = normalX, n2 = normalY;
		
		int v1 = this.getVelocityX(), v2 = this.getVelocityY();
	    // Fixed-point dot product of the normal with this particle's own velocity; only a negative
	    // value, moving against the normal, counts as approaching.
	    int c = (n1 * v1 >> 8) + (n2 * v2 >> 8);

		if (c >= 0) 
		{
			isApproaching = false;
		} 
		else 
		{
			// Velocity splits into its part along the normal and the tangential remainder, both
			// kept in fields.
			this.normalX = n1 * c >> 8;
			this.normalY = n2 * c >> 8;
			this.tangentX = v1 - this.normalX;
			this.tangentY = v2 - this.normalY;
			isApproaching = true;
		}
		
		// If moving away from each other don't bother
		
		if (!isApproaching) 
		{
			return;
		}
		
		// Do the collision response and set the new velocity;
		// friction causes "sticky" collisions
		
		int dx = impulseX * u2 / u;
		// The push is weighted by the other particle's share of total mass: a mass 1 particle
		// against a pinned one (100000) takes almost the whole impulse.
		int dy = impulseY * u2 / u;
		
		tangentX = (tangentX * frictionFactor) >> 8; tangentY = (tangentY * frictionFactor) >> 8;
		int bx = 0; bx += tangentX;
		int by = 0; by += tangentY;
		
		// Set new velocity
		if (!this.pinned) 
		{
			this.x = this.x + dx;
			this.y = this.y + dy;
			// The new velocity is the damped tangent alone, so the normal part is dropped and
			// nothing bounces; position moves first so setVelocity bases prevX on the new
			// position.
			this.setVelocity(bx, by);
		}
	}
}
