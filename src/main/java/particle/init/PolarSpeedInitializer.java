package particle.init;

import java.util.Random;

import particle.Particle;

public class PolarSpeedInitializer implements ParticleInitializer {

	public PolarSpeedInitializer(float min, float max, int angleMin, int angleMax) {
		super();
		this.minSpeed = min;
		this.maxSpeed = max;
		this.minAngle = angleMin;
		this.maxAngle = angleMax;	
		
		// make both angles non-negative and keep minAngle <= maxAngle
		while(this.minAngle < 0) {
			this.minAngle += 360;
		}

		while(this.maxAngle < 0) {
			this.maxAngle += 360;
		}
		
		// After wrapping, the order can flip, e.g. -90 and 0 become 270 and 0; maxAngle is then
		// moved up one turn to 270..360, so the nextInt bound is positive.
		if(this.minAngle > this.maxAngle) {
			this.maxAngle += 360;		}
		
	}

	private float minSpeed;
	private float maxSpeed;
	
	private int minAngle;
	private int maxAngle;
	
	@Override
	public void initialize(Particle particle, Random random) {
		float distance = random.nextFloat() * (maxSpeed - minSpeed) + minSpeed; 

		int angle = minAngle;
		// Skipped when equal, since nextInt rejects a zero bound.
		if(maxAngle != minAngle) {
			angle = random.nextInt(maxAngle - minAngle) + minAngle;
		}

		float arcAngle = (float)(angle * Math.PI / 180.0);
		
		// The chosen speed is split into x and y along the chosen direction.
		particle.speedX = (float)(distance * Math.cos(arcAngle));
		particle.speedY = (float)(distance * Math.sin(arcAngle));
	}

}
