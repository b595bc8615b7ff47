/*
 * Forwards view description and lookup requests to a handler resolved once from the
 * ServiceLocator, and fetches its rectangles. fetchRects is the only call that checks isAvailable
 * itself. It reports a missing handler or a null result as a "Handler Error" extra on the event.
 * The other forwarding methods call the handler directly, so callers check isAvailable first.
 */
package app.selector;

import android.graphics.Point;
import android.graphics.Rect;
import android.util.Pair;
import android.view.View;

import app.common.AsyncCallback;
import app.event2.EventInfo;
import app.settings.AppConfig;
import app.logging.Logger;
import app.logging.LoggerFactory;
import app.views.ViewUtils;
import flutter.elements.ServiceLocator;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public class HandlerBridge {

	public static final Logger log =
		LoggerFactory.getLogger(HandlerBridge.class);


	public final AppConfig handler;


	public HandlerBridge(final ServiceLocator sl) {
		this.handler = sl.getService(30);
	}


	public boolean isAvailable() {
		return this.handler != null;
	}

	public Map<String, Object> describe(final View target) {
		return this.handler.describe(target);
	}

	public Map<String, Object> describeAt(
		final Point point, final View reference) {
		return this.handler.describeAt(point, reference);
	}

	public View execute(final Map<String, Object> params) {
		return this.handler.execute(params);
	}

	/**
	 * For a dialog, the view is looked up by the top-left corner of its on-screen bounds, with the
	 * view itself as reference. Otherwise the handler searches from the view.
	 */
	public View locateView(final View view, final boolean dialog) {
		if (dialog) {
			final Rect visibleBounds =  ViewUtils.getBoundsOnScreen(view);
			return findViewAt(
				new Point(visibleBounds.left, visibleBounds.top), view);
		}
		return findView(view);
	}

	/**
	 * Returns null both when the handler is missing and when it yields no list. The elapsed time
	 * is logged only on success.
	 */
	public List<Rect> fetchRects(final EventInfo info) {
		if (!isAvailable()) {
			if (info != null) {
				info.putExtra("Handler Error", "External platform plugin engine was not set");
			}
			return null;
		}
		final long fetchStart = System.currentTimeMillis();
		final List<Rect> results = handler.getRects();
		if (results != null) {
			log.write('d',
				"Handler successfully retrieved rects. Time: %d ms",
				System.currentTimeMillis() - fetchStart);
			return results;
		} else {
			reportError("Handler returned List of Rect as NULL", info, null);
			return null;
		}
	}

	/**
	 * Either target may be null. The callback gets a null result, false and an exception carrying
	 * the message.
	 */
	public final void reportError(
		final String errorLog,
		final EventInfo event,
		final AsyncCallback<Pair<Boolean, Collection<Rect>>> callback) {
		if (event != null) {
			event.putExtra("Handler Error", errorLog);
		}
		if (callback != null) {
			callback.onResult(
				null, false, new Exception(errorLog));
		}
	}

	public View findViewAt(final Point point, final View rootView) {
		return handler.findViewAt(point, rootView);
	}

	public View findView(final View rootView) {
		return handler.findView(rootView);
	}
}
