package app.selector;

import app.config.Config;
import app.config.ConfigListener;

import java.util.Collection;

/**
 * Wraps a chain provider and forwards config changes to every listening node of its four chains.
 */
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



	public final void applyToChain(
		ChainNode node,
		final Config config) {

		// Walks the linked nodes to the end; a node is notified only when it listens to the
		// changed config's section.
		while (node != null) {
			if (node instanceof ConfigListener) {
				final ConfigListener listener = (ConfigListener)node;
				if (listener.getRequiredIds().contains(config.getSectionId())) {
					listener.configure(config);
				}
			}
			node = node.getNext();
		}
	}

	@Override
	public ChainNode getFirstChain() {
		return this.delegate.getFirstChain();
	}

	@Override
	public ChainNode getSecondChain() {
		return this.delegate.getSecondChain();
	}

	@Override
	public ChainNode getPrimaryChain() {
		return this.delegate.getPrimaryChain();
	}

	@Override
	public ChainNode getQuaternaryChain() {
		return this.delegate.getQuaternaryChain();
	}

	@Override
	public Collection<Integer> getRequiredIds() {
		return Config.SECTION_IDS;
	}

	@Override
	public void configure(final Config config) {
		// The primary, quaternary, first and second chains are notified in this order.
		applyToChain(this.delegate.getPrimaryChain(), config);
		applyToChain(this.delegate.getQuaternaryChain(), config);
		applyToChain(this.delegate.getFirstChain(), config);
		applyToChain(this.delegate.getSecondChain(), config);
	}
}
