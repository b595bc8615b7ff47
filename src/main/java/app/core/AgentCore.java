package app.core;

import android.view.View;

import app.traversal.ViewTraverser;

/**
 * Holds the view traversers shared by every processor.
 */
public class AgentCore {

	/**
	 * Created eagerly, so getInstance needs no locking and always returns this same instance.
	 */
	public static final AgentCore INSTANCE = new AgentCore();

	/** Walks the subtree below a view, parents first. */
	public final ViewTraverser<View> subtreeTraverser = new ViewTraverser<>(false);

	/** Walks from a view up through its parents. */
	public final ViewTraverser<View> ancestorTraverser = new ViewTraverser<>(true);

	public static AgentCore getInstance() {
		return INSTANCE;
	}

	/** The top-down traverser; it keeps no state between walks, so it is shared. */
	public ViewTraverser<View> getSubtreeTraverser() {
		return subtreeTraverser;
	}

	public ViewTraverser<View> getAncestorTraverser() {
		return ancestorTraverser;
	}
}
