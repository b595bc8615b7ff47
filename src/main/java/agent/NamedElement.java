package agent;

/**
 * Implemented by an activity, fragment or other object that gives its own name.
 */
public interface NamedElement {
    /**
     * The name this element gives for itself.
     */
    String getName();
}
