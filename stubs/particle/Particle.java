package particle;

/**
 * Stand-in for the Leonids particle system's particle (not served), as the initializers in
 * particle/init fill it: start offset from the emitter and speed (dp, dp per ms), value (rotation
 * speed, degrees per second) and weight (scale). startTime is when it leaves the emitter (ms after
 * launch).
 */
public class Particle {
    public float positionX;
    public float positionY;
    public float speedX;
    public float speedY;
    public float value;
    public float weight = 1f;
    public long startTime;
}
