/*
 * Scenegraph keeps an ordered list of scene nodes and defers every structural change. createNode,
 * addNode, removeNode and sendMessageToNodesOfType only queue entries, and update applies them in
 * a fixed order. First it delivers queued messages to live nodes, then it builds queued nodes by
 * reflection, appends queued ready-made nodes and shuts down queued removals, and finally it
 * updates every live node. Drawing, hit testing and collision all walk the list in order. A lazily
 * created shared instance holds this state until releaseInstance shuts it down.
 */
package com.velteno.liboffers.gui.ui.scenegraph;

import android.content.Context;
import android.graphics.PointF;

import com.velteno.liboffers.utils.OffersLog;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class Scenegraph
{
    private static Scenegraph ourInstance = null;

    /**
     * The instance is created on the first call, and the same one is returned until
     * releaseInstance discards it.
     */
    public static Scenegraph getInstance()
    {
        if (ourInstance == null) {
            ourInstance = new Scenegraph();
        }

        return ourInstance;
    }

    /**
     * Every queued and live node is shut down before the reference is dropped, so the next
     * getInstance starts from an empty graph.
     */
    public static void releaseInstance()
    {
        if (ourInstance != null) {
            ourInstance.shutdown();
            ourInstance = null;
        }
    }

    public static boolean hasSharedInstance()
    {
        return (ourInstance != null);
    }

    // ----------------------------------------------------------------------------------
    // Types and constants

    private static final String LOG_TAG = "OffersScenegraph";
    private static final boolean ENABLE_SCENEGRAPH_LOG = false;

    public static final boolean ENABLE_SCENENODE_LOG = false;

    // ----------------------------------------------------------------------------------
    // Member data

    // The nodes currently in the scene graph
    private final ArrayList<SceneNode> nodes;

    // The data used to create nodes
    private final ArrayList<HashMap<String, Object>> createNodes;

    // The nodes to be added to the scene graph
    private final ArrayList<SceneNode> addNodes;

    // The nodes to be removed from the scene graph
    private final ArrayList<SceneNode> removeNodes;

    // A list of messages to send to nodes
    private final ArrayList<HashMap<String, Object>> messages;

    // ----------------------------------------------------------------------------------
    // Public methods

    Scenegraph()
    {
        OffersLog.d(LOG_TAG, "Constructor", ENABLE_SCENEGRAPH_LOG);

        nodes = new ArrayList<SceneNode>();
        createNodes = new ArrayList<HashMap<String, Object>>();
        addNodes = new ArrayList<SceneNode>();
        removeNodes = new ArrayList<SceneNode>();
        messages = new ArrayList<HashMap<String, Object>>();
    }

    public void shutdown()
    {
        OffersLog.d(LOG_TAG, "Scenegraph shutdown", ENABLE_SCENEGRAPH_LOG);

        // Removals run first, so a live node queued for removal is shut down and taken out of
        // nodes before removeAllNodes reaches the list. Pending adds are shut down because they
        // never joined the graph. Creation entries are only data, so they are dropped without any
        // shutdown.
        removeAllNodesToBeRemoved();
        removeAllNodesToBeAdded();
        removeAllNodesToBeCreated();
        removeAllNodes();
    }

    public void createNode(String className, Boolean top, HashMap<String, Object> data)
    {
        createNode(className, top, data, null, null);
    }

    public void createNode(String className, Boolean top, HashMap<String, Object> data, Context context)
    {
        createNode(className, top, data, context, null);
    }

    /**
     * Each entry is keyed "class" and "top", with "data", "context" and "delegate" present only
     * when non-null. updateGraphState reads these keys back, and an absent key yields null there.
     */
    public void createNode(String className, Boolean top, HashMap<String, Object> data,
                           Context context, ScenegraphDelegate delegate)
    {
        // Queue a scene node to be created and added to the scene on the next update
        OffersLog.d(LOG_TAG, "createNode", ENABLE_SCENEGRAPH_LOG);

        HashMap<String, Object> nodeAddData = new HashMap<String, Object>(3);

        nodeAddData.put("class", className);
        nodeAddData.put("top", top);

        if (data != null) {
            nodeAddData.put("data", data);
        }

        if (context != null) {
            nodeAddData.put("context", context);
        }

        if (delegate != null) {
            nodeAddData.put("delegate", delegate);
        }

        createNodes.add(nodeAddData);
    }

    /**
     * The node is taken as already constructed, so initialise is not called on it. It is appended
     * to the end of the list on the next update. A null node is rejected at once rather than
     * during update.
     */
    public void addNode(SceneNode node)
    {
        // Add a fully created entity to the scene

        if (node == null) {
            throw new IllegalArgumentException("Trying to add invalid node to scenegraph");
        }

        OffersLog.d(LOG_TAG, "addNode", ENABLE_SCENEGRAPH_LOG);

        addNodes.add(node);
    }

    /**
     * At the next update the node's shutdown is called and it is removed from nodes. shutdown is
     * called even if the node was never in the graph.
     */
    public void removeNode(SceneNode node)
    {
        // Add the node to the list to be removed from the scene

        if (node == null) {
            throw new IllegalArgumentException("Trying to remove invalid node from scenegraph");
        }

        OffersLog.d(LOG_TAG, "removeNode", ENABLE_SCENEGRAPH_LOG);

        removeNodes.add(node);
    }

    /**
     * Only live nodes are matched, and the match is on the exact class, so subclasses of type are
     * not queued for removal.
     */
    public void removeAllNodesOfType(Class type)
    {
        // put all nodes of the specified class into the list for deletion
        Iterator<SceneNode> iterator;

        iterator = nodes.iterator();
        while (iterator.hasNext()) {
            SceneNode node = iterator.next();

            if (node.getClass() == type) {
                removeNodes.add(node);
            }
        }
    }

    void removeAllNodes()
    {
        for (SceneNode node : nodes) {
            node.shutdown();
        }

        nodes.clear();
    }

    public Integer numberOfNodesInScene()
    {
        return nodes.size();
    }

    /**
     * For example, two live nodes of type plus one in addNodes gives 3. Entries still in
     * createNodes are not counted; numberOfNodesToBeCreatedOfType covers those.
     */
    public Integer numberOfNodesInSceneOfType(Class type)
    {
        // This also counts nodes that are due to be added to the scene!

        int result = 0;
        Iterator<SceneNode> iterator;

        iterator = nodes.iterator();
        while (iterator.hasNext()) {
            SceneNode node = iterator.next();

            if (node.getClass() == type) {
                result++;
            }
        }

        iterator = addNodes.iterator();
        while (iterator.hasNext()) {
            SceneNode node = iterator.next();

            if (node.getClass() == type) {
                result++;
            }
        }

        return result;
    }

    public void removeAllNodesToBeCreated()
    {
        createNodes.clear();
    }

    public Integer numberOfNodesToBeCreated()
    {
        return createNodes.size();
    }

    /**
     * Each entry's class name is resolved again with Class.forName. Names that cannot be resolved
     * are logged and not counted.
     */
    public Integer numberOfNodesToBeCreatedOfType(Class type)
    {
        int result = 0;

        for (HashMap<String, Object> map : createNodes) {
            String className = (String)(map.get("class"));
            if ((className != null) && (className.length() > 0)) {
                try {
                    Class nodeClass = Class.forName(className);
                    if ((nodeClass != null) && (nodeClass == type)) {
                        result++;
                    }
                }
                catch (ClassNotFoundException e) {
                    OffersLog.e(LOG_TAG, "Class not found when counting nodes to be created");
                }
            }
        }

        return result;
    }

    /**
     * These nodes are shut down because they were handed over fully built but never entered the
     * graph.
     */
    public void removeAllNodesToBeAdded()
    {
        for (SceneNode node : addNodes) {
            node.shutdown();
        }

        addNodes.clear();
    }

    public Integer numberOfNodesToBeAddedToScene()
    {
        return addNodes.size();
    }

    public Integer numberOfNodesToBeAddedToSceneOfType(Class type)
    {
        int result = 0;

        for (SceneNode node : addNodes) {
            if (node.getClass() == type) {
                result++;
            }
        }

        return result;
    }

    /**
     * nodes.remove drops only the first equal element. A node not in nodes is still shut down.
     */
    public void removeAllNodesToBeRemoved()
    {
        for (SceneNode node : removeNodes) {
            OffersLog.d(LOG_TAG, "Removing scene node from graph: " + node, ENABLE_SCENEGRAPH_LOG);
            node.shutdown();
            nodes.remove(node);
        }

        removeNodes.clear();
    }

    public Integer numberOfNodesToBeRemovedFromScene()
    {
        return removeNodes.size();
    }

    /**
     * Only live nodes are affected; nodes still waiting to be created or added are not.
     */
    public void recreateAssetsForAllNodes()
    {
        for (SceneNode node : nodes) {
            node.recreateAssets();
        }
    }

    /**
     * Only the class name is stored, and delivery later compares it with getName, so only nodes of
     * exactly this class receive the message. A null type throws NullPointerException here.
     */
    public void sendMessageToNodesOfType(Class type, HashMap<String, Object> message)
    {
        HashMap<String, Object> finalMessage = new HashMap<String, Object>(2);

        finalMessage.put("class", type.getName());
        finalMessage.put("message", message);

        messages.add(finalMessage);
    }

    private void processMessageQueue()
    {
    	// Messages are delivered before updateGraphState runs. Suppose sendMessageToNodesOfType(X)
    	// and createNode for class X are both queued before one update. Existing X nodes get the
    	// message, but the new X node is built afterwards and misses it.
    	for (HashMap<String, Object> data : messages) {
            String className = (String)(data.get("class"));

			if ((className != null) && (className.length() > 0)) {
                HashMap<String, Object> message = (HashMap<String, Object>)(data.get("message"));

                if (message != null) {
				    for (SceneNode node : nodes) {
					    if (node.getClass().getName().equals(className)) {
						    node.processMessage(message);
					    }
				    }
                }
			}
		}

        // The queue is cleared only after every delivery. An exception from processMessage
        // therefore leaves the whole queue in place for the next update.
        messages.clear();
    }

    /**
     * Each phase has its own catch, so a failure in message delivery does not stop graph changes.
     * A per-node catch lets the remaining nodes update when one throws. timestep and
     * nominalTimestepFactor are passed to every node unchanged.
     */
    public void update(double timestep, double nominalTimestepFactor)
    {
        try {
            processMessageQueue();
        }
        catch (Throwable e) {
            OffersLog.e(LOG_TAG, "Failed to process messages");
            e.printStackTrace();
        }

        try {
            updateGraphState();
        }
        catch (Throwable e) {
            OffersLog.e(LOG_TAG, "Failed to update graph state");
            e.printStackTrace();
        }

        for (SceneNode node : nodes) {
            try {
                node.update(timestep, nominalTimestepFactor);
            }
            catch (Throwable e) {
                OffersLog.e(LOG_TAG, "Failed to update node " + node);
                e.printStackTrace();
            }
        }
    }

    private void updateGraphState()
    {
        // add/remove nodes from graph

        for (HashMap<String, Object> nodeToAddData : createNodes) {
            SceneNode node = null;

            String className = (String)(nodeToAddData.get("class"));
            if ((className != null) && (className.length() > 0)) {
                OffersLog.d(LOG_TAG, "Creating node of class: " + className, ENABLE_SCENENODE_LOG);

                Boolean onTop = (Boolean)(nodeToAddData.get("top"));
                HashMap<String, Object> initialisationData = (HashMap<String, Object>) (nodeToAddData.get("data"));
                Context context = (Context)(nodeToAddData.get("context"));

                try {
                    Class nodeClass = Class.forName(className);
                    if (nodeClass != null) {
                        try {
                            OffersLog.d(LOG_TAG, "Constructing scene node", ENABLE_SCENEGRAPH_LOG);

                            // Having a context selects the public (Context) constructor; without
                            // one, the public no-argument constructor is used. If the chosen
                            // constructor is missing, NoSuchMethodException is logged and the
                            // entry is skipped.
                            if (context != null) {
                                Constructor ctor = nodeClass.getConstructor(Context.class);
                                // If the class is not a SceneNode, this cast throws
                                // ClassCastException, which the final Throwable catch logs.
                                node = (SceneNode) ctor.newInstance(context);
                            }
                            else {
                                Constructor ctor = nodeClass.getConstructor();
                                node = (SceneNode) ctor.newInstance();
                            }

                            if (node != null) {
                                try {
                                    OffersLog.d(LOG_TAG, "Initialising scene node", ENABLE_SCENEGRAPH_LOG);
                                    node.initialise(initialisationData);
                                }
                                catch (Throwable e) {
                                    OffersLog.e(LOG_TAG, "Exception occured when trying to initialise node");
                                    e.printStackTrace();

                                    // A node that fails to initialise is shut down and rethrown,
                                    // so it never reaches the list; the outer Throwable catch logs
                                    // it.
                                    node.shutdown();
                                    throw e;
                                }
                            }

                            OffersLog.d(LOG_TAG, "Adding scene node to graph: " + node, ENABLE_SCENEGRAPH_LOG);

                            // Drawing walks the list from index 0, so top nodes are drawn after
                            // the others. Hit testing also walks from index 0, so pointCollision
                            // checks bottom-inserted nodes first.
                            if (onTop) {
                                // Add to top of graph
                                nodes.add(node);
                            }
                            else {
                                // Add to bottom of graph
                                nodes.add(0, node);
                            }

                            // The delegate is told only after the node is in the list, so the
                            // delegate sees it as part of the graph.
                            if (nodeToAddData.containsKey("delegate")) {
                                ScenegraphDelegate delegate = (ScenegraphDelegate)(nodeToAddData.get("delegate"));
                                delegate.onNodeAdded(node);
                            }
                        }
                        catch (NoSuchMethodException e) {
                            OffersLog.e(LOG_TAG, "No such method when trying to add node");
                        }
                        catch (InstantiationException e) {
                            OffersLog.e(LOG_TAG, "Instantiation exception when trying to add node");
                        }
                        catch (Throwable e) {
                            OffersLog.e(LOG_TAG, "Exception when trying to add node");
                            e.printStackTrace();
                        }
                    }
                }
                catch (ClassNotFoundException e) {
                    OffersLog.e(LOG_TAG, "Class not found when trying to add node");
                }
            }
        }
        // The queue is cleared after every entry, failed ones included, so a failed creation is
        // not retried.
        createNodes.clear();

        // Ready-made nodes are appended after any nodes created in this same pass.
        for (SceneNode node : addNodes) {
            OffersLog.d(LOG_TAG, "Adding scene node to graph: " + node, ENABLE_SCENEGRAPH_LOG);
            nodes.add(node);
        }
        addNodes.clear();

        // Removals are applied last. A node queued for both adding and removal before one update
        // is added, then removed and shut down, without ever being updated.
        removeAllNodesToBeRemoved();
    }

    public void drawWithProjectionMatrix(float[] projectionMatrix, boolean projectionMatrixChanged)
    {
        for (SceneNode node : nodes) {
            node.draw(projectionMatrix, projectionMatrixChanged);
        }
    }

    /**
     * This returns the first node in list order whose hitTest accepts the point, or null when none
     * does.
     */
    public SceneNode pointCollision(PointF point)
    {
        SceneNode result = null;

        for (SceneNode node : nodes) {
            if (node.hitTest(point)) {
                result = node;
                break;
            }
        }

        return result;
    }

    /**
     * Only nodes with collision enabled are tested, using the queried node's position and radius.
     * The queried node itself is skipped by reference and need not be in the graph. A null node
     * throws NullPointerException.
     */
    public SceneNode nodeCollision(SceneNode node)
    {
        SceneNode result = null;

        PointF nodePosition = node.position();
        float radius = node.radius();

        for (SceneNode testNode : nodes) {
            if (testNode != node && testNode.collisionEnabled() && testNode.hitTest(nodePosition, radius)) {
                result = testNode;
                break;
            }
        }

        return result;
    }
}
