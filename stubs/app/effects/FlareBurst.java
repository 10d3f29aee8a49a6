package app.effects;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import particle.Particle;
import particle.init.LinearRangeInitializer;
import particle.init.ParticleInitializer;
import particle.init.PolarSpeedInitializer;
import particle.init.ValueRangeInitializer;

/**
 * Stand-in for the Leonids particle system (ParticleSystem, not served), under the names the code
 * uses: a small emitter of one drawable that draws its particles in an overlay view added over the
 * activity's content and removed when the last particle has lived its time (or on cancel).
 * Particles start at the emitter view's centre; the particle/init initializers give each one its
 * speed and direction, scale (weight) and rotation speed (value).
 */
public class FlareBurst {
    private final Activity activity;
    private final int maxParticles;
    private final Drawable drawable;
    private final long timeToLive;
    private final float density;
    private final List<ParticleInitializer> initializers = new ArrayList<>();
    private final List<Particle> particles = new ArrayList<>();
    private final Random random = new Random();
    private long fadeOutDuration;
    private Interpolator fadeOutInterpolator = new LinearInterpolator();
    private float accelerationX, accelerationY;
    private float emitterX, emitterY;
    private ValueAnimator animator;

    public FlareBurst(Activity activity, int maxParticles, int drawableResId, long timeToLive) {
        this.activity = activity;
        this.maxParticles = maxParticles;
        this.drawable = activity.getResources().getDrawable(drawableResId, activity.getTheme()).mutate();
        this.timeToLive = timeToLive;
        this.density = activity.getResources().getDisplayMetrics().density;
    }

    /** Scale of each particle, between min and max. */
    public FlareBurst setScale(float min, float max) {
        initializers.add(new LinearRangeInitializer(min, max));
        return this;
    }

    /** Speed in dp per ms, between min and max, in any direction. */
    public FlareBurst setSpeed(float min, float max) {
        initializers.add(new PolarSpeedInitializer(min, max, 0, 360));
        return this;
    }

    /** Speed in dp per ms, between min and max, in a direction between the angles (degrees). */
    public FlareBurst setOffset(float minSpeed, float maxSpeed, int minAngle, int maxAngle) {
        initializers.add(new PolarSpeedInitializer(minSpeed, maxSpeed, minAngle, maxAngle));
        return this;
    }

    /** Rotation speed in degrees per second, between min and max. */
    public FlareBurst setRotation(float min, float max) {
        initializers.add(new ValueRangeInitializer(min, max));
        return this;
    }

    /** Particles fade out during the last milliseconds of their life. */
    public FlareBurst setTiming(long fadeOutMillis, Interpolator interpolator) {
        fadeOutDuration = fadeOutMillis;
        fadeOutInterpolator = interpolator;
        return this;
    }

    /** Constant acceleration in dp per ms², towards the angle (degrees). */
    public FlareBurst setFade(float acceleration, int angle) {
        accelerationX = (float) (acceleration * Math.cos(Math.toRadians(angle)));
        accelerationY = (float) (acceleration * Math.sin(Math.toRadians(angle)));
        return this;
    }

    /** Sends out the given number of particles at once. */
    public void launchAt(View emitter, int count) {
        start(emitter, Math.min(count, maxParticles), 0);
    }

    /** Sends out particles at the given rate for emittingTime ms. */
    public void launch(View emitter, int particlesPerSecond, int emittingTime) {
        int count = (int) Math.ceil(emittingTime * particlesPerSecond / 1000.0);
        start(emitter, Math.min(Math.max(count, 1), maxParticles), particlesPerSecond > 0 ? 1000 / particlesPerSecond : 0);
    }

    public void cancel() {
        if (animator != null) {
            animator.cancel();
        }
    }

    private void start(View emitter, int count, long interval) {
        final ViewGroup content = activity.findViewById(android.R.id.content);
        int[] contentLocation = new int[2];
        int[] emitterLocation = new int[2];
        content.getLocationInWindow(contentLocation);
        emitter.getLocationInWindow(emitterLocation);
        emitterX = emitterLocation[0] - contentLocation[0] + emitter.getWidth() / 2f;
        emitterY = emitterLocation[1] - contentLocation[1] + emitter.getHeight() / 2f;

        for (int i = 0; i < count; i++) {
            Particle particle = new Particle();
            for (ParticleInitializer initializer : initializers) {
                initializer.initialize(particle, random);
            }
            particle.startTime = i * interval;
            particles.add(particle);
        }

        final ParticleField field = new ParticleField(activity);
        content.addView(field, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(Math.max(count - 1, 0) * interval + timeToLive);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                field.invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                content.removeView(field);
                particles.clear();
            }
        });
        animator.start();
    }

    /** The overlay the particles are drawn in. */
    private class ParticleField extends View {
        ParticleField(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            long now = animator.getCurrentPlayTime();
            int halfWidth = drawable.getIntrinsicWidth() / 2;
            int halfHeight = drawable.getIntrinsicHeight() / 2;
            drawable.setBounds(-halfWidth, -halfHeight, halfWidth, halfHeight);
            for (Particle particle : particles) {
                long age = now - particle.startTime;
                if (age < 0 || age > timeToLive) {
                    continue;
                }
                float x = emitterX + (particle.positionX + particle.speedX * age + accelerationX * age * age / 2) * density;
                float y = emitterY + (particle.positionY + particle.speedY * age + accelerationY * age * age / 2) * density;
                float alpha = 1f;
                if (fadeOutDuration > 0 && age > timeToLive - fadeOutDuration) {
                    alpha = 1f - fadeOutInterpolator.getInterpolation((age - (timeToLive - fadeOutDuration)) / (float) fadeOutDuration);
                }
                canvas.save();
                canvas.translate(x, y);
                canvas.rotate(particle.value * age / 1000f);
                canvas.scale(particle.weight, particle.weight);
                drawable.setAlpha(Math.round(255 * Math.max(0f, Math.min(1f, alpha))));
                drawable.draw(canvas);
                canvas.restore();
            }
        }
    }
}
