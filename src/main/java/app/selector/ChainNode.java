/*
 * A singly linked processing-chain node that keeps its successor and executes typed events.
 */
package app.selector;

import app.exception.ChainException;
import app.event2.EventInfo;
import app.event2.EventTypes;

public interface ChainNode {

	void setNext(ChainNode next);

	ChainNode getNext();

	void execute(EventTypes.EventType type, EventInfo eventInfo) throws ChainException;

}
