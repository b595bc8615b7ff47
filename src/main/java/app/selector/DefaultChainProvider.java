/*
 * Assembles four processing chains from capture processors and hands out their heads. createFull
 * resolves services from the ServiceLocator and builds the primary, capture, crash and custom
 * event chains, sharing one SensitiveViewScanner and one PerformanceMonitor instance between them.
 * createBasic builds a reduced set and fills the capture slot with a single NoOpProcessor.
 * ChainBuilder links nodes in append order through setNext, so the first processor given becomes
 * the head that the getters return.
 */
package app.selector;

import agent.HybridBridge;
import agent2.KeyValueSink;
import app.capture.BaseProcessor;
import app.capture.ClickTargetStrategy;
import app.capture.ClickmapProcessor;
import app.capture.ContentCaptureStrategy;
import app.capture.CrashEventProcessor;
import app.capture.CustomEventProcessor;
import app.capture.DataCaptureProcessor;
import app.capture.EditTextProcessor;
import app.capture.ExplorerPlugin;
import app.capture.FlutterSnapshotProcessor;
import app.capture.FlutterTreeProcessor;
import app.capture.HybridModeProcessor;
import app.capture.MetadataProcessor;
import app.capture.NoOpProcessor;
import app.capture.PerformanceMonitor;
import app.capture.RawCaptureHandler;
import app.capture.ScreenMasker;
import app.capture.SessionEventProcessor;
import app.capture.StruggleDetector;
import app.capture.TouchAdjustProcessor;
import app.capture.ViewDescriptionProcessor;
import app.capture.ViewEventTracker;
import app.capture.ViewInfoProcessor;
import app.capture.ViewTreeCapture;
import app.config.PixelConfigProvider;
import app.core.AgentCore;
import app.event2.RecentEventBuffer;
import app.masking.ViewMasker;
import app.perf.CpuProfilerFactory;
import app.reporting.ServiceConfig;
import app.service.MainLooperChecker;
import app.service.UiExecutor;
import app.touch.TouchRegistry;
import flutter.elements.ServiceLocator;
import flutter.elements.SessionState;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class DefaultChainProvider implements ChainProvider {

	public final ChainNode primaryChain;

	public final ChainNode captureChain;

	public final ChainNode crashChain;

	public final ChainNode customEventChain;


	/**
	 * The arguments are stored as given, so createFull passes the capture chain second and the
	 * custom record chain last.
	 */
	public DefaultChainProvider(final ChainNode primaryChain, final ChainNode captureChain,
								 final ChainNode crashChain,  final ChainNode customEventChain) {
		this.primaryChain = primaryChain;
		this.captureChain = captureChain;
		this.crashChain = crashChain;
		this.customEventChain = customEventChain;
	}

	/**
	 * The two flags reach ViewInfoProcessor in both the primary and capture chains, and
	 * includeParentView also reaches TouchAdjustProcessor. screenMasker and pixelConfigProvider
	 * are used only by FlutterSnapshotProcessor.
	 */
	public static ChainProvider createFull(final ServiceLocator sl, final PixelConfigProvider pixelConfigProvider,
										   final ScreenMasker screenMasker, final boolean searchAncestors,
										   final boolean includeParentView) {
		final ViewMasker viewMasker = sl.getService(7);
		final HybridBridge hybridBridge = sl.getService(21);
		final KeyValueSink diagnostics = sl.getService(32);
		final CpuProfilerFactory cpuProfilerFactory = new CpuProfilerFactory();
		// One scanner, built over a fresh empty map, is shared by the snapshot, view info and
		// content capture processors of the primary chain and by the capture chain's view info
		// processor.
		final SensitiveViewScanner sensitiveViewScanner = new SensitiveViewScanner(
			AgentCore.getInstance().getSubtreeTraverser(), viewMasker,
			new HashMap<>(), diagnostics);
		final SessionState sessionState = sl.getService(2);
		final TouchRegistry touchRegistry = sl.getService(16);
		final RecentEventBuffer recentEventBuffer = sl.getService(19);
		final ServiceConfig serviceConfig = sl.getService(3);
		final ViewTreeCapture viewTreeCapture = sl.getService(33);
		final UiExecutor uiExecutor = sl.getService(9);
		// This single monitor object is appended to all four chains, each time directly before
		// that chain's MetadataProcessor.
		final PerformanceMonitor performanceMonitor = new PerformanceMonitor(sl, cpuProfilerFactory.newProfiler());


		// Processors are linked in the order written. To insert a node, place its append call at
		// the matching position.
		ChainBuilder primaryChain =
			new ChainBuilder(
				new SessionEventProcessor(sl)).append(
				new FlutterSnapshotProcessor(screenMasker, pixelConfigProvider, sl, sensitiveViewScanner, new MainLooperChecker())).append(
				new HybridModeProcessor(serviceConfig, viewTreeCapture, uiExecutor, AgentCore.getInstance().getSubtreeTraverser())).append(
				new FlutterTreeProcessor(viewTreeCapture, uiExecutor)).append(
				new ClickTargetStrategy(
					sl,
					hybridBridge,
					AgentCore.getInstance().getSubtreeTraverser(),
					touchRegistry)).append(
				new StruggleDetector(sl)).append(
				new TouchAdjustProcessor(sl,
										 includeParentView)).append(
				new ViewInfoProcessor(sl, AgentCore.getInstance().getAncestorTraverser(),
									  AgentCore.getInstance().getSubtreeTraverser(), sensitiveViewScanner,
									  searchAncestors, includeParentView)).append(
				new ClickmapProcessor(sl, AgentCore.getInstance().getSubtreeTraverser())).append(
				new EditTextProcessor(sl, sessionState)).append(
				new ContentCaptureStrategy(
					sensitiveViewScanner,
					AgentCore.getInstance().getSubtreeTraverser(),
					sl)).append(
				new ViewDescriptionProcessor(new AtomicBoolean())).append(
				new ExplorerPlugin()).append(
				new RawCaptureHandler()).append(
				new DataCaptureProcessor(recentEventBuffer)).append(performanceMonitor).append(
				new MetadataProcessor(sl));

		// Handed to the constructor third, so this becomes the crash chain.
		ChainBuilder recordFlowChain =
			new ChainBuilder(
				new SessionEventProcessor(sl)).append(new CrashEventProcessor(sl)).append(
				new DataCaptureProcessor(recentEventBuffer)).append(performanceMonitor).append(
				new MetadataProcessor(sl));

		// Reuses the click target and view info steps with the same arguments as the primary chain
		// and adds ViewEventTracker.
		ChainBuilder captureChain = new ChainBuilder(
			new SessionEventProcessor(sl)).append(
			new ClickTargetStrategy(sl, hybridBridge,
									AgentCore.getInstance().getSubtreeTraverser(),
									touchRegistry)).append(
			new ViewInfoProcessor(sl, AgentCore.getInstance().getAncestorTraverser(),
								  AgentCore.getInstance().getSubtreeTraverser(), sensitiveViewScanner,
								  searchAncestors, includeParentView)).append(
			new ViewEventTracker()).append(performanceMonitor).append(
			new MetadataProcessor(sl));

		// DataCaptureProcessor runs before CustomEventProcessor, which receives the same
		// diagnostics sink as the scanner.
		ChainBuilder customRecordChain = new ChainBuilder(new SessionEventProcessor(sl)).append(
			new DataCaptureProcessor(recentEventBuffer)).append(new CustomEventProcessor(diagnostics)).append(performanceMonitor).append(new MetadataProcessor(sl));

		return new DefaultChainProvider(primaryChain.getHead(),
									 captureChain.getHead(),
									 recordFlowChain.getHead(),
									 customRecordChain.getHead());
	}

	/**
	 * Builds only three working chains: the description chain goes in the primary slot, and the
	 * crash chain holds only CrashEventProcessor and a monitor. The capture slot is a lone
	 * NoOpProcessor that is not built through ChainBuilder, so enableDebug is never called on it.
	 */
	public static ChainProvider createBasic(final ServiceLocator sl) {

		// The description processor's activity-change flag.
		final AtomicBoolean activityChanged = new AtomicBoolean();

		// This monitor serves only the custom event chain; flowMonitor gets its own profiler from
		// the same factory.
		final CpuProfilerFactory cpuProfilerFactory = new CpuProfilerFactory();
		final PerformanceMonitor performanceMonitor = new PerformanceMonitor(sl, cpuProfilerFactory.newProfiler());
		final KeyValueSink diagnostics = sl.getService(32);

		final ChainBuilder customCaptureChain =
				new ChainBuilder(new SessionEventProcessor(sl)).append(new CustomEventProcessor(diagnostics)).append(
						performanceMonitor).append(new MetadataProcessor(sl));

		// The remaining chains share a monitor of their own.
		final PerformanceMonitor flowMonitor = new PerformanceMonitor(sl, cpuProfilerFactory.newProfiler());

		final ChainBuilder recordFlowChain =
			new ChainBuilder(
				new CrashEventProcessor(sl))
				.append(flowMonitor);

		final ChainBuilder directCaptureChain =
				new ChainBuilder(
						new ViewDescriptionProcessor(activityChanged)).append(
						flowMonitor);


		// Argument order is primary, capture, crash, custom event, so directCaptureChain becomes
		// the primary chain.
		return new DefaultChainProvider(
				directCaptureChain.getHead(),
				new NoOpProcessor(),
				recordFlowChain.getHead(),
				customCaptureChain.getHead());
	}



	@Override
	public ChainNode getCaptureChain() {
		return this.captureChain;
	}

	@Override
	public ChainNode getCustomEventChain() {
		return this.customEventChain;
	}

	@Override
	public ChainNode getPrimaryChain() {
		return this.primaryChain;
	}

	@Override
	public ChainNode getCrashChain() {
		return this.crashChain;
	}

	/**
	 * Tracks both ends of the chain being built, so each append links one node in constant time
	 * and returns the builder for chained calls. Example: new ChainBuilder(a).append(b).append(c)
	 * leaves head a and tail c, and links a to b to c.
	 */
	public static class ChainBuilder {

		public ChainNode head;
		public ChainNode tail;

		/**
		 * The processor must not be null, since enableDebug is called on it. Only this head
		 * processor gets enableDebug.
		 */
		public ChainBuilder(final BaseProcessor processor) {
			setHead(processor);
			processor.enableDebug();
		}

		public ChainNode getHead() {
			return this.head;
		}

		/**
		 * The head is null only if it was cleared after construction, and then the node starts the
		 * chain. Otherwise the current tail's next is set to the node and the tail moves to it.
		 */
		public ChainBuilder append(final ChainNode node) {
			if (this.head == null) {
				setHead(node);
				return this;
			}
			this.tail.setNext(node);
			this.tail = node;
			return this;
		}

		/**
		 * Sets the tail as well, so later appends link after the new head.
		 */
		public final void setHead(final ChainNode head) {
			this.head = head;
			this.tail = head;
		}
	}
}
