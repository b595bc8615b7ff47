package app.masking;

import app.event.EventData;

/**
 * Listens for the fragment lifecycle of hooked activities. The fragment is named by its screen
 * name; once it has a view, the EventData carries it (getView, getContentView) and the
 * "isSystemComponent" property.
 */
public interface FragmentListener {
    /**
     * Attached and created carry only the name: the fragment has no view yet, so there is no
     * EventData to pass.
     */
    void onFragmentAttached(String fragmentName);

    void onFragmentCreated(String fragmentName);

    void onFragmentResumed(String fragmentName, EventData data);

    void onFragmentPaused(String fragmentName, EventData data);

    void onFragmentStopped(String fragmentName, EventData data);
}
