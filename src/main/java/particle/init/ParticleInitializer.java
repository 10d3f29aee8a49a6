/*
 * Strategy contract: each initializer writes some fields of one particle, using the given random
 * source.
 */
package particle.init;

import java.util.Random;

import particle.Particle;

public interface ParticleInitializer {

	void initialize(Particle particle, Random random);

}
