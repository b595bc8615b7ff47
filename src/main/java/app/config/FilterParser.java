package app.config;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

/**
 * Builds the device filter from the config's "device" map. All entries of a map must match. An
 * "and" or "or" entry holds a list of maps, each a filter of its own, joined by that operator; any
 * other entry is a query on the device property of that name, e.g.
 * {"manufacturer": ["samsung", "google"], "or": [{"ram": {"min": 2048}}, {"osVersion": {"min": "10"}}]}.
 */
public class FilterParser {

    public FilterParser() {
    }

    @SuppressWarnings("unchecked")
    public Filter parseFilter(Map<String, Object> map) {
        Collection<Filter> queries = new ArrayList<>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            QueryParser.LogicalOperator operator = operatorOf(e.getKey());
            // An "and" or "or" whose value is not a collection is read as a query on a property of
            // that name.
            if (operator != null && e.getValue() instanceof Collection) {
                Collection<Filter> operands = new ArrayList<>();
                for (Object o : (Collection<Object>) e.getValue()) {
                    // Operands that are not maps are dropped.
                    if (o instanceof Map) {
                        operands.add(parseFilter((Map<String, Object>) o));
                    }
                }
                queries.add(new NestedQuery(operator, operands));
            } else {
                queries.add(new QueryParser.PropertyQuery(e.getKey(), e.getValue()));
            }
        }
        // The entries of one map are joined with "and".
        return new NestedQuery(QueryParser.LogicalOperator.and, queries);
    }

    public static QueryParser.LogicalOperator operatorOf(String key) {
        for (QueryParser.LogicalOperator op : QueryParser.LogicalOperator.values()) {
            // The match is exact and case-sensitive, so "AND" is taken as a property name.
            if (op.name().equals(key)) {
                return op;
            }
        }
        return null;
    }
}
