/*
 * Stand-in for the platform's grouping of a data set: one row per distinct key, in first-seen
 * order, with the aggregates asked for (each column named after its field).
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

public class GroupbyDataSet {
    private final Map<List<Object>, List<Row>> groups = new LinkedHashMap<>();
    private final List<String> keys;
    private final Map<String, Function<List<Row>, Object>> aggregates = new LinkedHashMap<>();

    GroupbyDataSet(List<Row> rows, List<String> keys) {
        this.keys = keys;
        for (Row row : rows) {
            List<Object> key = new ArrayList<>();
            keys.forEach(k -> key.add(row.get(k)));
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(row);
        }
    }

    /** The number of the group's rows with a value in the field. */
    public GroupbyDataSet count(String field) {
        aggregates.put(field, rows -> (int)rows.stream().map(r -> r.get(field)).filter(Objects::nonNull).count());
        return this;
    }

    public GroupbyDataSet min(String field) {
        aggregates.put(field, rows -> rows.stream().map(r -> r.get(field)).filter(Objects::nonNull)
                .reduce((a, b) -> compare(a, b) <= 0 ? a : b).orElse(null));
        return this;
    }

    public DataSet finish() {
        List<Row> result = new ArrayList<>();
        groups.forEach((key, rows) -> {
            Map<String, Object> values = new LinkedHashMap<>();
            for (int i = 0; i < keys.size(); i++) {
                values.put(keys.get(i), key.get(i));
            }
            aggregates.forEach((field, aggregate) -> values.put(field, aggregate.apply(rows)));
            result.add(new Row(values));
        });
        return new DataSet(result);
    }

    private static BigDecimal decimal(Object o) {
        return o instanceof BigDecimal ? (BigDecimal)o : new BigDecimal(o.toString());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        return a instanceof Number && b instanceof Number ? decimal(a).compareTo(decimal(b)) : ((Comparable)a).compareTo(b);
    }
}
