package flutter.elements;

/**
 * Gives the agent's services by numeric id.
 */
public interface ServiceLocator {
    /**
     * Returns the service registered under the id, or null; the caller's type is not checked.
     */
    <T> T getService(int id);
}
