package app.settings;

import android.view.View;

import agent.PlatformEngineListener;

/**
 * Handed in by the Flutter plugin: the engine's platform view and its semantics tree.
 */
public interface ExperimentSettings {
    /**
     * The listener receives the engine's semantics tree once it is built.
     */
    void setExternalPlatformEngine(PlatformEngineListener listener);

    /**
     * The engine's view. The semantics tree arrives separately through the listener.
     */
    View getPlatformView();
}
