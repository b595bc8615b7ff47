/*
 * Hands out the head nodes of four distinct processing chains.
 */
package app.selector;

public interface ChainProvider {

	ChainNode getCaptureChain();

	ChainNode getCustomEventChain();

	ChainNode getPrimaryChain();

	ChainNode getCrashChain();
}
