/*
 * Places a particle at a random point of a ring section: the angle in whole degrees from minAngle
 * to maxAngle, and the radius from minRadius to maxRadius.
 */
package particle.init;

import java.util.Random;

import particle.Particle;

public class PolarPositionInitializer implements ParticleInitializer {

	public PolarPositionInitializer(float min, float max, int angleMin, int angleMax) {
		super();
		this.minRadius = min;
		this.maxRadius = max;
		this.minAngle = angleMin;
		this.maxAngle = angleMax;	
	}

	private float minRadius;
	private float maxRadius;
	
	private int minAngle;
	private int maxAngle;
	
	@Override
	public void initialize(Particle particle, Random random) {
		int angle = minAngle;
		// nextInt rejects a zero bound, so equal angles skip the draw. The drawn angle never
		// reaches maxAngle: 0..90 gives 0 to 89.
		if(maxAngle != minAngle) {
			angle = random.nextInt(maxAngle - minAngle) + minAngle;
		}

		// Converts degrees to radians for Math.cos and Math.sin, so 90 becomes about 1.571.
		float arcAngle = (float)(angle * Math.PI / 180.0);
		
		float distance = random.nextFloat() * (maxRadius - minRadius) + minRadius; 

		particle.positionX = (float)(distance * Math.cos(arcAngle));
		particle.positionY = (float)(distance * Math.sin(arcAngle));
	}

}
