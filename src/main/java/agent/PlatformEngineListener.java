package agent;

/**
 * Receives the semantics tree of an external platform engine (Flutter) as JSON, with the local
 * tree when there is one.
 */
public interface PlatformEngineListener {
    void onExternalPlatformEngineCreated(String externalTreeJson, String localTreeJson);
}
