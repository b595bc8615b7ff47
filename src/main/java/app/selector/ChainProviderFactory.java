package app.selector;

import app.capture.ScreenMasker;
import app.config.PixelConfigProvider;
import app.reporting.ServiceConfig;
import app.tracking.DevicePerformanceMonitor;
import flutter.elements.ServiceLocator;

/**
 * Builds the processor chains of the agent. In the app's own process they capture views and
 * screenshots; in an external process, which has no UI, only the basic chains are built.
 */
public final class ChainProviderFactory {

	/**
	 * Service settings: look up a touched view's description in its ancestors when it has none
	 * of its own, and include the parent (decor) view when a target view alone tells too little.
	 */
	public static final String SEARCH_ANCESTORS = "searchAncestors";

	public static final String INCLUDE_PARENT_VIEW = "includeParentView";

	public static ChainProvider create(final ServiceLocator sl) {
		final ServiceConfig serviceConfig = sl.getService(3);
		// This check must come first. An external process has no UI, so no masker or pixel config
		// is built there.
		if (serviceConfig.isExternalProcess()) {
			return DefaultChainProvider.createBasic(sl);
		}
		// Service 25 is cast to DevicePerformanceMonitor, and the cast fails if it is anything
		// else.
		final ScreenMasker screenMasker = new ScreenMasker((DevicePerformanceMonitor) sl.getService(25));
		// Both flags default to false when the service settings lack them.
		return DefaultChainProvider.createFull(sl, new PixelConfigProvider(), screenMasker,
			serviceConfig.getOrDefault(SEARCH_ANCESTORS, Boolean.FALSE),
			serviceConfig.getOrDefault(INCLUDE_PARENT_VIEW, Boolean.FALSE));
	}
}
