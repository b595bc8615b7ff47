/*
 * Joins seven listener interfaces so one object can receive all their events.
 */
package app.masking;

public interface CompositeListener extends ActivityListener, ViewListener, FragmentListener, WindowHookListener, AgentLifecycleListener,WindowListener, ScreenListener {
}
