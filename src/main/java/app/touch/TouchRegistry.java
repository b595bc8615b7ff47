package app.touch;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import app.common.FilterPredicate;
import app.core.AgentCore;
import app.time.TouchTargetHelper;
import app.traversal.ViewMatcherFactory;

/**
 * Service 16. A view the app tagged with a name of its own (a String tag other than the masking
 * tags MASK and UNMASK) is a touch target: a tap inside it is reported on it. The accessibility
 * label of a view is the text of the TextView that declares itself its label (labelFor).
 */
public class TouchRegistry implements TouchTargetHelper {

	@Override
	public boolean matches(final View view) {
		final Object tag = view.getTag();
		// MASK and UNMASK compare case-insensitively, so "mask" is no target either. Empty and
		// non-String tags never match.
		return tag instanceof String && !TextUtils.isEmpty((String) tag)
			&& !"MASK".equalsIgnoreCase((String) tag) && !"UNMASK".equalsIgnoreCase((String) tag);
	}

	@Override
	public String resolve(final View view) {
		final int id = view.getId();
		// Without an id, no TextView can name this view through labelFor.
		if (id == View.NO_ID) {
			return null;
		}
		final ViewMatcherFactory.ViewMatcher matcher = ViewMatcherFactory.create().withFilter(new FilterPredicate<View>() {
			@Override
			public boolean apply(final View candidate) {
				return candidate instanceof TextView && candidate.getLabelFor() == id;
			}
		});
		// Searches the whole window from the root view, not just this view's subtree. The first
		// TextView found in walk order wins.
		AgentCore.getInstance().getSubtreeTraverser().traverse(view.getRootView(), matcher);
		if (!matcher.hasMatches()) {
			return null;
		}
		final CharSequence label = ((TextView) matcher.match).getText();
		// An empty label counts as none.
		return TextUtils.isEmpty(label) ? null : label.toString();
	}
}
