package app.semantics;

import java.util.List;
import java.util.Map;

/**
 * Walks a Flutter semantics tree, given as the decoded JSON map: each node holds its text, its
 * absolute position and size in dp under x, y, w and h, and its children under z. Nodes are
 * visited depth first, a parent before its children.
 */
public class TraversalVisitor {

	public enum Result {
		Continue,
		IgnoreChildren,
		Stop
	}

	public abstract static class Visitor {

		public abstract Result visit(String text, double x, double y, double width, double height,
									 Map<String, Object> node);
	}

	/**
	 * A null root visits nothing. A null node below the root is skipped by the instanceof check in
	 * walk.
	 */
	public void traverse(final Map<String, Object> root, final Visitor visitor) {
		if (root != null) {
			walk(root, visitor);
		}
	}

	/**
	 * @return false once the visitor asked to stop
	 */
	public final boolean walk(final Map<String, Object> node, final Visitor visitor) {
		// A missing text is passed as null, and any other value as its toString().
		final Object text = node.get("text");
		final Result result = visitor.visit(text != null ? text.toString() : null, number(node, "x"),
			number(node, "y"), number(node, "w"), number(node, "h"), node);
		if (result == Result.Stop) {
			return false;
		}
		// IgnoreChildren still visits this node but skips z. A z that is not a List counts as no
		// children.
		if (result == Result.Continue && node.get("z") instanceof List) {
			for (Object child : (List<?>) node.get("z")) {
				// Children that are not maps are skipped. A false from any child ends the whole
				// walk, not just this subtree.
				if (child instanceof Map && !walk((Map<String, Object>) child, visitor)) {
					return false;
				}
			}
		}
		return true;
	}

	public static double number(final Map<String, Object> node, final String key) {
		final Object value = node.get(key);
		// Missing or non-numeric values read as 0. Integer, Long and Double all pass through
		// doubleValue().
		return value instanceof Number ? ((Number) value).doubleValue() : 0;
	}
}
