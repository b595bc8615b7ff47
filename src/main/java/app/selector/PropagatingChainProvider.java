/*
 * Wraps another provider, returning its chains unchanged while listening for every config source.
 * On configure it walks each of the delegate's four chains. It hands the config to each node that
 * is a ConfigListener and lists the config's source id among its required ids.
 */
package app.selector;

import app.config.Config;
import app.config.ConfigListener;

import java.util.Collection;

public class PropagatingChainProvider implements ConfigListener, ChainProvider {

	public final ChainProvider delegate;



	/**
	 * Create a new instance.
	 *
	 * @param delegate Main provider to hook for config changes
	 */
	public PropagatingChainProvider(
		final ChainProvider delegate) {

		this.delegate = delegate;
	}



	/**
	 * A node linked into more than one chain is configured once per chain walked; a null head does
	 * nothing.
	 */
	public final void applyToChain(
		ChainNode node,
		final Config config) {

		while (node != null) {
			if (node instanceof ConfigListener) {
				final ConfigListener listener = (ConfigListener)node;
				if (listener.getRequiredIds().contains(config.getSourceId())) {
					listener.configure(config);
				}
			}
			node = node.getNext();
		}
	}

	@Override
	public ChainNode getCaptureChain() {
		return this.delegate.getCaptureChain();
	}

	@Override
	public ChainNode getCustomEventChain() {
		return this.delegate.getCustomEventChain();
	}

	@Override
	public ChainNode getPrimaryChain() {
		return this.delegate.getPrimaryChain();
	}

	@Override
	public ChainNode getCrashChain() {
		return this.delegate.getCrashChain();
	}

	@Override
	public Collection<Integer> getRequiredIds() {
		// Filtering by source id happens per node in applyToChain.
		return Config.ALL_SOURCE_IDS;
	}

	@Override
	public void configure(final Config config) {
		// The primary, crash, capture and custom event chains are notified in this order.
		applyToChain(this.delegate.getPrimaryChain(), config);
		applyToChain(this.delegate.getCrashChain(), config);
		applyToChain(this.delegate.getCaptureChain(), config);
		applyToChain(this.delegate.getCustomEventChain(), config);
	}
}
