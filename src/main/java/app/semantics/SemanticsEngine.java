package app.semantics;

/**
 * Holds the walker of Flutter semantics trees.
 */
public class SemanticsEngine {

	/**
	 * TraversalVisitor has no fields, so this one instance serves every caller.
	 */
	public static final SemanticsEngine INSTANCE = new SemanticsEngine();

	public final TraversalVisitor traverser = new TraversalVisitor();

	public static SemanticsEngine getInstance() {
		return INSTANCE;
	}

	public TraversalVisitor getTraverser() {
		return traverser;
	}
}
