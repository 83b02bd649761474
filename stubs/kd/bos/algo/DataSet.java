/*
 * Stand-in for the platform's data set: rows of named columns read once from the front (isEmpty
 * does not read). select, groupBy, union and copy make new data sets of the rows not yet read.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {
    private final List<Row> rows;
    private int next;

    public DataSet(List<Row> rows) {
        this.rows = rows;
    }

    private List<Row> rest() {
        List<Row> rest = new ArrayList<>(rows.subList(next, rows.size()));
        next = rows.size();
        return rest;
    }

    public boolean isEmpty() {
        return next >= rows.size();
    }

    @Override
    public boolean hasNext() {
        return next < rows.size();
    }

    @Override
    public Row next() {
        return rows.get(next++);
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    /** Columns "field" or "field as alias", given one by one or comma separated. */
    public DataSet select(String... fields) {
        List<String[]> columns = new ArrayList<>();
        for (String field : String.join(",", fields).split(",")) {
            String[] parts = field.trim().split("\\s+(?i:as)\\s+");
            columns.add(new String[]{parts[0], parts[parts.length - 1]});
        }
        List<Row> selected = new ArrayList<>();
        for (Row row : rest()) {
            Map<String, Object> values = new LinkedHashMap<>();
            columns.forEach(c -> values.put(c[1], row.get(c[0])));
            selected.add(new Row(values));
        }
        return new DataSet(selected);
    }

    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(rest(), Arrays.asList(fields));
    }

    public DataSet union(DataSet other) {
        List<Row> all = rest();
        all.addAll(other.rest());
        return new DataSet(all);
    }

    /** A second data set of the rows not yet read; this one still reads them too. */
    public DataSet copy() {
        return new DataSet(new ArrayList<>(rows.subList(next, rows.size())));
    }

    /** Releases what the platform holds for the query; in memory there is nothing to release. */
    @Override
    public void close() {
    }
}
