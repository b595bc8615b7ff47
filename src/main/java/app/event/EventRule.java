package app.event;

/**
 * One custom-event trigger rule from the "custom_events" config: a text that a screen's content
 * must contain (rule code 1) or start with (rule code 2), fired "once" per session or on every
 * match ("multiple").
 */
public class EventRule {
    public final String name;
    public final String fireRate;
    public final int ruleCode;
    public final String value;
    public final int labelCode;
    /**
     * Set once a "once" rule has fired and cleared by reset.
     */
    public boolean fired;

    public EventRule(String name, String fireRate, int ruleCode, String value, int labelCode) {
        this.name = name;
        this.fireRate = fireRate;
        this.ruleCode = ruleCode;
        this.value = value;
        this.labelCode = labelCode;
    }

    /**
     * Lets a "once" rule fire again.
     */
    public synchronized void reset() {
        fired = false;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof EventRule)) {
            return false;
        }
        EventRule other = (EventRule) o;
        // The fired flag is left out, so a rule compares equal and keeps its hash before and after
        // firing.
        return ruleCode == other.ruleCode && labelCode == other.labelCode && name.equals(other.name)
                && fireRate.equals(other.fireRate) && value.equals(other.value);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals. The name, fire rate and value must be non-null here and
        // there.
        int h = name.hashCode();
        h = 31 * h + fireRate.hashCode();
        h = 31 * h + ruleCode;
        h = 31 * h + value.hashCode();
        return 31 * h + labelCode;
    }

    @Override
    public String toString() {
        return "EventRule{" + name + ", " + fireRate + ", rule " + ruleCode + " '" + value + "', label " + labelCode + "}";
    }
}
