/*
 * Sets the particle's value field to a uniform float, min inclusive and max exclusive, in the same
 * way weight is set elsewhere.
 */
package particle.init;

import java.util.Random;

import particle.Particle;

public class ValueRangeInitializer implements ParticleInitializer {

	public ValueRangeInitializer(float min, float max) {
		super();
		this.min = min;
		this.max = max;	
	}

	private float min;
	private float max;
	
	@Override
	public void initialize(Particle particle, Random random) {
		particle.value = random.nextFloat() * (max - min) + min;
	}

}
