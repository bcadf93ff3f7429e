package com.velteno.liboffers.gui.bubblegui.ui.opengl;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.velteno.liboffers.gui.bubblegui.ui.BubbleView;
import com.velteno.liboffers.gui.interaction.TouchEvents;
import com.velteno.liboffers.gui.interaction.gestures.GestureEvents;
import com.velteno.liboffers.gui.interaction.gestures.GestureRecognizer;
import com.velteno.liboffers.gui.interaction.gestures.PanGestureRecognizer;
import com.velteno.liboffers.gui.interaction.gestures.TapGestureRecognizer;
import com.velteno.liboffers.gui.renderer.opengl.OpenGLView;
import com.velteno.liboffers.gui.ui.scenegraph.SceneNode;
import com.velteno.liboffers.gui.ui.scenegraph.Scenegraph;

import java.util.ArrayList;
import java.util.List;

/**
 * The OpenGL view the bubbles are drawn in. A touch that goes down on a node is taken: the node
 * and a tap and a pan recogniser for it get every touch of that gesture. Other touches pass to the
 * game.
 */
public class BubbleViewOpenGLImpl extends OpenGLView implements BubbleView {

    private SceneNode touchedNode;
    private final List<GestureRecognizer> recognizers = new ArrayList<GestureRecognizer>(2);

    public BubbleViewOpenGLImpl(Context context) {
        super(context);
    }

    public BubbleViewOpenGLImpl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();

        if (action == MotionEvent.ACTION_DOWN) {
            touchedNode = Scenegraph.getInstance().pointCollision(new PointF(event.getX(), event.getY()));
            recognizers.clear();

            if (touchedNode instanceof GestureEvents) {
                recognizers.add(new TapGestureRecognizer((GestureEvents) touchedNode));
                recognizers.add(new PanGestureRecognizer((GestureEvents) touchedNode));
            }
        }

        SceneNode node = touchedNode;

        if (node == null) {
            return false;
        }

        List<TouchEvents> receivers = new ArrayList<TouchEvents>(3);

        if (node instanceof TouchEvents) {
            receivers.add((TouchEvents) node);
        }
        receivers.addAll(recognizers);

        for (TouchEvents receiver : receivers) {
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    receiver.touchesBegan(event, this);
                    break;
                case MotionEvent.ACTION_MOVE:
                    receiver.touchesMoved(event, this);
                    break;
                case MotionEvent.ACTION_UP:
                    receiver.touchesEnded(event, this);
                    break;
                case MotionEvent.ACTION_CANCEL:
                    receiver.touchesCancelled(event, this);
                    break;
                default:
                    break;
            }
        }

        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            touchedNode = null;
            recognizers.clear();
        }

        return true;
    }
}
