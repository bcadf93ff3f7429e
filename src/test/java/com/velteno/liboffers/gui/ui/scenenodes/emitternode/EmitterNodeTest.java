/*
 * Drives the shared scene graph frame by frame to check how an emitter node shuts down. A stop
 * message with zero duration ends emission, and the node leaves the scene only after its particles
 * are gone. Nodes are created through createNode with a callback that hands the node back.
 * tearDown releases the singleton so each test starts with an empty graph.
 */
package com.velteno.liboffers.gui.ui.scenenodes.emitternode;

import static org.junit.Assert.assertEquals;

import android.graphics.PointF;

import com.velteno.SdkTestRunner;
import com.velteno.liboffers.gui.bubblegui.bubblenode.opengl.BubbleNodeOpenGLImpl;
import com.velteno.liboffers.gui.ui.scenegraph.SceneNode;
import com.velteno.liboffers.gui.ui.scenegraph.Scenegraph;

import java.util.HashMap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(SdkTestRunner.class)
public class EmitterNodeTest {

    private SceneNode emitter;

    @After
    public void tearDown() {
        Scenegraph.releaseInstance();
    }

    /**
     * Each call advances 1/60 s, so 60 calls make one simulated second.
     */
    private static void update(int frames) {
        for (int i = 0; i < frames; i++) {
            Scenegraph.getInstance().update(1.0 / 60.0, 1.0);
        }
    }

    private static int emitters() {
        return Scenegraph.getInstance().numberOfNodesInSceneOfType(EmitterNode.class);
    }

    /**
     * A message whose "duration" of 0 is what the tests send to stop an emitter.
     */
    private static HashMap<String, Object> stop() {
        HashMap<String, Object> stop = new HashMap<>();
        stop.put("duration", 0.0f);
        return stop;
    }

    /**
     * Only one object may be active, the emit rate is 0.2 per second and the emitter duration is
     * effectively unlimited. Within the tests' time spans only the particle emitted at the start
     * matters.
     */
    private void startEmitter(float particleDuration) {
        HashMap<String, Object> particle = new HashMap<>();
        particle.put("image", "bubble_highlight.png");
        particle.put("duration", particleDuration);
        HashMap<String, Object> data = new HashMap<>();
        data.put("objectProperties", particle);
        data.put("position", new PointF(100, 100));
        data.put("duration", Float.MAX_VALUE);
        data.put("numberOfObjectsToEmitPerSecond", 0.2f);
        data.put("maximumNumberOfObjectsActive", 1);
        data.put("maximumNumberOfObjectsToEmit", 1000);
        data.put("type", EmitterNode.EmitterType.ET_POINT);
        // The callback stores the created node in the field, so the test can call processMessage
        // on it afterwards.
        Scenegraph.getInstance().createNode(EmitterNode.class.getName(), true, data,
                RuntimeEnvironment.getApplication(), node -> emitter = node);
    }

    @Test
    public void stoppedEmitterLeavesTheSceneOnceItsLastParticleHasFaded() {
        startEmitter(1.0f);
        update(30);

        emitter.processMessage(stop());
        update(20);
        // The particle emitted at the start still fades
        assertEquals(1, emitters());
        // 62 frames in all is about 1.03 s, just past the 1.0 s particle duration. The first
        // particle has now expired, so the stopped emitter is removed.
        update(12);
        assertEquals(0, emitters());
    }

    @Test
    public void messageSentToNodesOfATypeReachesOnlyThoseNodes() {
        startEmitter(0.1f);
        update(1);
        // A stop sent to bubble nodes must leave the emitter running. Thirty frames (half a
        // second) is far past the 0.1 s particle life, so a stopped emitter would be gone by then.
        Scenegraph.getInstance().sendMessageToNodesOfType(BubbleNodeOpenGLImpl.class, stop());
        update(30);
        assertEquals(1, emitters());

        Scenegraph.getInstance().sendMessageToNodesOfType(EmitterNode.class, stop());
        update(30);
        assertEquals(0, emitters());
    }
}
