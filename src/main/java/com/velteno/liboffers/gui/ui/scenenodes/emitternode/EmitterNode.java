/*
 * Runs a small particle system as a scene node. update counts down the emitter's time, emits at
 * most one particle per call, ages every particle and drops the expired ones, and removes the node
 * from the Scenegraph once time is up and no particle is left. Each particle owns its own
 * SpriteOpenGLImpl, whose model matrix is rebuilt on every update from the emitter's current
 * position and the particle's scale and rotation; draw only sends those sprites to GL. Speed,
 * direction and collisions do not move particles, so every particle sits at the emitter's
 * position.
 */
package com.velteno.liboffers.gui.ui.scenenodes.emitternode;

import android.content.Context;
import android.graphics.PointF;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.velteno.liboffers.gui.renderer.Sprite;
import com.velteno.liboffers.gui.renderer.opengl.SpriteOpenGLImpl;
import com.velteno.liboffers.gui.ui.scenegraph.SceneNode;
import com.velteno.liboffers.gui.ui.scenegraph.Scenegraph;
import com.velteno.liboffers.utils.OffersLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Emits sprite particles from a point ("position"; ET_POINT is the one type) for "duration"
 * seconds: "numberOfObjectsToEmitPerSecond", the first at once, no more than
 * "maximumNumberOfObjectsActive" at once and "maximumNumberOfObjectsToEmit" in all. Each particle ("objectProperties") lives its own "duration", turns at "rotateZ" radians a
 * second, grows by "scaleFactor" a frame from "scaleX" by "scaleY" and fades to
 * "targetAlphaMult". The message "duration" sets the time left; once it has run out and the last
 * particle has faded, the emitter leaves the scene.
 */
public class EmitterNode implements SceneNode {

    private static final String LOG_TAG = "OffersEmitterNode";

    public enum EmitterType {
        ET_POINT
    }

    /**
     * Per-particle state: scale and rotation build up over updates, and age is seconds since
     * emission.
     */
    private static class Particle {
        Sprite sprite;
        PointF scale;
        float rotation;
        float age;
    }

    private final Context context;
    private final List<Particle> particles = new ArrayList<Particle>();

    private PointF position = new PointF();
    private PointF rotation = new PointF();
    private PointF scale = new PointF(1.0f, 1.0f);
    private PointF direction = new PointF();
    private float speed;
    private float alphaMultiplier = 1.0f;

    /**
     * Seconds of emitting left; it goes negative because update subtracts every step.
     */
    private float duration;
    /**
     * Seconds between emissions, 1 / numberOfObjectsToEmitPerSecond.
     */
    private float emitInterval;
    private float timeSinceEmit;
    private int maximumNumberOfObjectsActive = 1;
    private int maximumNumberOfObjectsToEmit = 1;
    private int numberOfObjectsEmitted;
    /**
     * Keeps removeNode to one call even if update runs again afterwards.
     */
    private boolean removed;

    private String imageName;
    private String identifier = "emitter";
    private float objectDuration = 1.0f;
    private PointF objectScale = new PointF(1.0f, 1.0f);
    /**
     * Alpha a particle reaches at the end of its life; it is 0 unless set, so by default particles
     * fade out.
     */
    private float objectTargetAlpha;
    /**
     * Multiplied into the scale once per nominal frame; 1 keeps the size fixed.
     */
    private float objectScaleFactor = 1.0f;
    private float objectRotateZ;

    public EmitterNode(Context context) {
        this.context = context;
    }

    @Override
    public void initialise(HashMap<String, Object> initialisationData) {
        OffersLog.d(LOG_TAG, "initialise", false);

        if (initialisationData.containsKey("position")) {
            // The PointF is kept by reference, not copied, so later changes the caller makes to it
            // move every particle.
            position = (PointF) initialisationData.get("position");
        }
        if (initialisationData.containsKey("duration")) {
            duration = (Float) initialisationData.get("duration");
        }

        float objectsPerSecond = 1.0f;
        if (initialisationData.containsKey("numberOfObjectsToEmitPerSecond")) {
            objectsPerSecond = (Float) initialisationData.get("numberOfObjectsToEmitPerSecond");
        }
        // The first particle leaves at once
        emitInterval = 1.0f / objectsPerSecond;
        // Zero per second gives an infinite interval: the first particle is still emitted, as
        // Infinity >= Infinity holds, but no other ever is.
        timeSinceEmit = emitInterval;

        if (initialisationData.containsKey("maximumNumberOfObjectsActive")) {
            maximumNumberOfObjectsActive = (Integer) initialisationData.get("maximumNumberOfObjectsActive");
        }
        if (initialisationData.containsKey("maximumNumberOfObjectsToEmit")) {
            maximumNumberOfObjectsToEmit = (Integer) initialisationData.get("maximumNumberOfObjectsToEmit");
        }

        // Without objectProperties, imageName stays null and update never emits.
        HashMap<String, Object> objectProperties = (HashMap<String, Object>) initialisationData.get("objectProperties");
        if (objectProperties != null) {
            imageName = (String) objectProperties.get("image");

            if (objectProperties.containsKey("identifier")) {
                identifier = (String) objectProperties.get("identifier");
            }
            if (objectProperties.containsKey("duration")) {
                objectDuration = (Float) objectProperties.get("duration");
            }
            // Both scales are needed; one alone leaves the default of 1 by 1.
            if (objectProperties.containsKey("scaleX") && objectProperties.containsKey("scaleY")) {
                objectScale = new PointF((Float) objectProperties.get("scaleX"), (Float) objectProperties.get("scaleY"));
            }
            if (objectProperties.containsKey("targetAlphaMult")) {
                objectTargetAlpha = (Float) objectProperties.get("targetAlphaMult");
            }
            if (objectProperties.containsKey("scaleFactor")) {
                objectScaleFactor = (Float) objectProperties.get("scaleFactor");
            }
            if (objectProperties.containsKey("rotateZ")) {
                objectRotateZ = (Float) objectProperties.get("rotateZ");
            }
        }
    }

    @Override
    public void shutdown() {
        // Each sprite gives back its use of the shared texture before the list is emptied.
        for (Particle particle : particles) {
            particle.sprite.shutdown();
        }
        particles.clear();
    }

    /**
     * "duration" sets the emitter's time left; 0 stops it.
     */
    @Override
    public void processMessage(HashMap<String, Object> message) {
        if (message.containsKey("duration")) {
            // Setting 0 stops emitting at the next update; live particles still finish their lives
            // before the node is removed.
            duration = (Float) message.get("duration");
        }
    }

    @Override
    public void update(double timestep, double nominalTimestepFactor) {
        // Time is counted down before the checks, so with 0.5 s left and a 0.6 s step nothing is
        // emitted in that frame.
        duration -= (float) timestep;
        timeSinceEmit += (float) timestep;

        // All five must hold: time left, interval passed, room under both caps and an image to
        // draw; e.g. 4 per second gives 0.25 s, so at 60 updates a second one particle leaves
        // about every 15 frames.
        if (duration > 0.0f && timeSinceEmit >= emitInterval && particles.size() < maximumNumberOfObjectsActive
                && numberOfObjectsEmitted < maximumNumberOfObjectsToEmit && imageName != null) {
            emit();
            // Reset to 0 rather than reduced by the interval, so leftover time is dropped and the
            // real rate never exceeds the requested one.
            timeSinceEmit = 0.0f;
        }

        // A particle emitted above is aged by this same step, so it is already timestep old at its
        // first draw.
        Iterator<Particle> iterator = particles.iterator();
        while (iterator.hasNext()) {
            Particle particle = iterator.next();
            particle.age += (float) timestep;

            // Expired particles release their sprite's texture before leaving the list; removing
            // through the iterator keeps the loop valid.
            if (particle.age >= objectDuration) {
                particle.sprite.shutdown();
                iterator.remove();
            } else {
                updateParticle(particle, timestep, nominalTimestepFactor);
            }
        }

        // Both the emitter's time and every particle must be gone.
        if (duration <= 0.0f && particles.isEmpty() && !removed) {
            removed = true;
            Scenegraph.getInstance().removeNode(this);
        }
    }

    private void emit() {
        Particle particle = new Particle();
        // Uses the theme-image constructor, so the particles of all emitters that share an
        // identifier and image share one texture.
        particle.sprite = new SpriteOpenGLImpl(context, identifier, imageName, null);
        particle.scale = new PointF(objectScale.x, objectScale.y);
        particles.add(particle);
        numberOfObjectsEmitted++;

        // A factor of 0 gives a growth of 1 and a timestep of 0 gives no turn, so this only places
        // the new particle and sets its starting alpha before its first draw.
        updateParticle(particle, 0.0, 0.0);
    }

    private void updateParticle(Particle particle, double timestep, double nominalTimestepFactor) {
        // Raising to nominalTimestepFactor keeps growth independent of frame rate: a factor of
        // 1.02 over a step of 2 nominal frames gives 1.0404, the same as two single frames.
        float growth = (float) Math.pow(objectScaleFactor, nominalTimestepFactor);
        // The scale compounds from objectScale, with a new PointF each time.
        particle.scale = new PointF(particle.scale.x * growth, particle.scale.y * growth);
        // rotateZ is radians per second, scaled by the step in seconds.
        particle.rotation += objectRotateZ * (float) timestep;

        // The particle fades linearly from full alpha to the target over its life
        float life = particle.age / objectDuration;
        // Example: a target of 0, an age of 0.25 in a 1 s life and an emitter alpha of 1 give 1 +
        // (0 - 1) * 0.25 = 0.75.
        particle.sprite.setAlphaMultiplier((1.0f + (objectTargetAlpha - 1.0f) * life) * alphaMultiplier);

        // A fresh matrix on each update; setMatrix copies it into the sprite.
        float[] modelMatrix = new float[16];
        Matrix.setIdentityM(modelMatrix, 0);
        // These calls post-multiply, so vertices are scaled first, then rotated about z, then
        // moved to the emitter's position; the -1..1 quad ends up 2 * scale units wide.
        Matrix.translateM(modelMatrix, 0, position.x, position.y, 0.0f);
        // rotateM takes degrees, hence the conversion from the stored radians.
        Matrix.rotateM(modelMatrix, 0, (float) Math.toDegrees(particle.rotation), 0.0f, 0.0f, 1.0f);
        Matrix.scaleM(modelMatrix, 0, particle.scale.x, particle.scale.y, 1.0f);
        particle.sprite.setMatrix(modelMatrix);
    }

    @Override
    public void draw(float[] projectionMatrix, boolean projectionMatrixChanged) {
        // Blend factors for non-premultiplied alpha, set before any particle is drawn.
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        for (Particle particle : particles) {
            // Each sprite rebuilds its MVP from projectionMatrix on every draw, whatever the flag
            // says.
            particle.sprite.drawWithProjectionMatrix(projectionMatrix, projectionMatrixChanged);
        }
    }

    /**
     * Particles are not touched or collided with.
     */
    @Override
    public boolean hitTest(PointF point) {
        return false;
    }

    @Override
    public boolean hitTest(PointF testPoint, float testRadius) {
        return false;
    }

    @Override
    public PointF velocity() {
        // e.g. direction (0, 1) at speed 50 gives (0, 50).
        return new PointF(direction.x * speed, direction.y * speed);
    }

    @Override
    public void setScale(PointF scale) {
        // Stored and reported, but particle size comes only from objectProperties.
        this.scale = scale;
    }

    @Override
    public PointF scale() {
        return scale;
    }

    @Override
    public void setRotation(PointF rotation) {
        this.rotation = rotation;
    }

    @Override
    public PointF rotation() {
        return rotation;
    }

    @Override
    public float radius() {
        // Zero, in line with the collision methods below, which always report false.
        return 0.0f;
    }

    @Override
    public void setCollisionEnabled(boolean enabled) {
    }

    @Override
    public boolean collisionEnabled() {
        return false;
    }

    @Override
    public void setAllowCollisionChanges(boolean enabled) {
    }

    @Override
    public boolean allowCollisionChanges() {
        return false;
    }

    @Override
    public void setAlphaMultiplier(float alpha) {
        alphaMultiplier = alpha;
    }

    @Override
    public float alphaMultiplier() {
        return alphaMultiplier;
    }

    @Override
    public void setPosition(PointF position) {
        // Kept by reference like the initial position; particles follow it at the next update.
        this.position = position;
    }

    @Override
    public PointF position() {
        return position;
    }

    @Override
    public void setSpeed(float speed) {
        this.speed = speed;
    }

    @Override
    public float speed() {
        return speed;
    }

    @Override
    public void setDirection(PointF direction) {
        this.direction = direction;
    }

    @Override
    public PointF direction() {
        return direction;
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public void recreateAssets() {
        // Only clears the load flags; each sprite loads its texture again at its next draw.
        for (Particle particle : particles) {
            particle.sprite.recreate();
        }
    }
}
