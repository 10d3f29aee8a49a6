/*
 * Fills a particle's weight with a uniformly drawn float, min inclusive and max exclusive; for min
 * 2 and max 6, a draw of 0.5 gives 4.
 */
package particle.init;

import java.util.Random;

import particle.Particle;

public class LinearRangeInitializer implements ParticleInitializer {

	public LinearRangeInitializer(float min, float max) {
		super();
		this.min = min;
		this.max = max;	
	}

	private float min;
	private float max;
	
	@Override
	public void initialize(Particle particle, Random random) {
		particle.weight = random.nextFloat() * (max - min) + min;
	}

}
