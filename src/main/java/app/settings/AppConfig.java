package app.settings;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

import java.util.List;
import java.util.Map;

/**
 * Handed in by the Compose plugin: describes and finds the composables inside a view.
 */
public interface AppConfig {
    /**
     * The keys of the returned maps are up to the plugin; this interface fixes none.
     */
    Map<String, Object> describe(View view);

    Map<String, Object> describeAt(Point point, View view);

    View execute(Map<String, Object> params);

    List<Rect> getRects();

    View findViewAt(Point point, View rootView);

    View findView(View rootView);
}
