package app.time;

import app.accessibility.AccessibilityLabelProvider;
import viewtree.ViewTreeHelper;

/**
 * The agent's view helper, handed out as service 16: it knows the touch targets the app tagged
 * and the accessibility labels of views.
 */
public interface TouchTargetHelper extends ViewTreeHelper, AccessibilityLabelProvider {
}
