/*
 * Combines child filters with one logical operator: matches asks each operand in iteration order
 * and folds the answers by that operator, stopping as soon as the outcome is fixed. The last
 * operand's answer is kept in the result field, and matches returns it once the loop ends.
 */
package app.config;

import app.payload.DeviceInfo;

import app.logging.Logger;
import app.logging.LoggerFactory;

import java.util.Collection;
import java.util.Locale;

/**
 * Query used to loop through and execute multiple (each operand is a query) nested queries (operands)
 * using a logical operator like and, or (each operand results are the operand to the logical operator).
 *
 */
public class NestedQuery implements Filter {
    public static final Logger LOG = LoggerFactory.getLogger(NestedQuery.class);

    public Collection<Filter> operands;

    public QueryParser.LogicalOperator operator;

    /**
     * Holds the answer of the most recently run operand and persists across calls, so with no
     * operands matches returns the value left by the previous call, or false on a new instance.
     */
    public boolean result = false;

    public NestedQuery(QueryParser.LogicalOperator filterOperator, Collection<Filter> queries) {
        if (filterOperator == null || queries == null) {
            throw new NullPointerException("filterOperand and queryOperands can't be null");
        }

        this.operator = filterOperator;
        this.operands = queries;
    }

    @Override
    public boolean matches(DeviceInfo deviceInfo, Collection<String> ids) {
        for (Filter f : operands) {
            result = f.matches(deviceInfo, ids);

            LOG.log('d', "Executed query %s. result %b, number of operans=%d, filterOperand=%s", f, result, operands.size(), operator
                    );

            // For and, the first false returns false and skips the rest; for or, the first true
            // returns true. Any other operator throws here, but only after an operand has run.
            switch (operator) {
                case and:
                    if (!result) {
                        return false;
                    }
                    break;
                case or:
                    if (result) {
                        return true;
                    }
                    break;
                default:
                    throw new UnsupportedOperationException(String.format("Operation %s not supported", operator));
            }
        }

        LOG.log('d', "return %b", result);

        return result;
    }

    @Override
    public String toString() {
        return String.format(Locale.getDefault(), "Nested query with %d operands", operands.size());
    }
}
