package app.masking;

import app.event2.SessionEvent;

import java.util.List;

public interface MaskProvider {

    /**
     * Mask applied when no rules select another.
     */
    TerminationListener defaultMask();

    /**
     * Mask chosen by the own flag.
     */
    TerminationListener maskFor(boolean own);

    TerminationListener buildMask(List<SessionEvent> maskRules, boolean own);

}
