package app.selector;

/**
 * Supplies the heads of four processor chains.
 */
public interface ChainProvider {

	ChainNode getFirstChain();

	ChainNode getSecondChain();

	ChainNode getPrimaryChain();

	ChainNode getQuaternaryChain();
}
