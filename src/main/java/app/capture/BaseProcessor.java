package app.capture;

import app.event2.EventInfo;
import app.event2.EventTypes;
import app.exception.AbortedEventException;
import app.exception.ChainException;
import app.exception.EventProcessingException;
import app.logging.Logger;
import app.logging.LoggerFactory;
import app.selector.ChainNode;
import flutter.elements.ServiceLocator;

/**
 * A node of a processor chain. It runs process() and hands a processed event to the next node; a
 * discarded event stops the chain with an AbortedEventException, and any other failure of
 * process() stops it with an EventProcessingException, so the event is not queued.
 */
public abstract class BaseProcessor implements ChainNode {

    public static final Logger LOG = LoggerFactory.getLogger(BaseProcessor.class);

    /**
     * Services of the agent. Some subclasses set it in their own constructors.
     */
    public ServiceLocator context;

    public final ServiceLocator locator;

    public ChainNode next;

    /**
     * Set on the head of a chain: its execute then logs how long the whole chain took.
     */
    public boolean debug;

    public BaseProcessor() {
        // Leaves locator null. Subclasses built this way set context themselves.
        this.locator = null;
    }

    public BaseProcessor(final ServiceLocator serviceLocator) {
        this.locator = serviceLocator;
        this.context = serviceLocator;
    }

    public abstract ProcessResult process(EventInfo eventInfo, EventTypes.EventType type) throws Exception;

    public void enableDebug() {
        this.debug = true;
    }

    @Override
    public void setNext(final ChainNode next) {
        this.next = next;
    }

    @Override
    public ChainNode getNext() {
        return this.next;
    }

    @Override
    public void execute(final EventTypes.EventType type, final EventInfo eventInfo) throws ChainException {
        // Taken before process(), so a debug time also covers every later node.
        final long start = System.currentTimeMillis();
        final ProcessResult result;
        try {
            result = process(eventInfo, type);
        } catch (ChainException e) {
            // A ChainException from process() passes through unwrapped and keeps its type.
            throw e;
        } catch (Exception e) {
            // Any other exception is wrapped, naming this node and the event type.
            throw new EventProcessingException(String.format("%s failed on %s event: %s", this, type, e), e);
        }
        // A discarded event stops here, and later nodes never see it.
        if (result == ProcessResult.Discard) {
            throw new AbortedEventException(String.format("%s discarded %s event", this, type));
        }
        if (next != null) {
            // Runs the rest of the chain recursively. An exception there skips this node's debug
            // log.
            next.execute(type, eventInfo);
        }
        // Logged after the rest of the chain returns, so the head's time spans all nodes.
        if (debug) {
            LOG.log('d', "Chain of %s processed %s event in %d ms", this, type, System.currentTimeMillis() - start);
        }
    }
}
