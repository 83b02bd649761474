/*
 * Stand-in for the platform's query service: reads the in-memory store and returns flat rows keyed
 * by the selected field strings ("a.b" follows the reference, "a as b" renames; a base data field
 * gives its pk). Selecting an entry field gives one row per entry row, and filters then apply to
 * that row. Unset fields read as their type's default, as a database column would.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;

/**
 * Queries the in-memory store: each stored row, or each of its entry rows when the fields name an
 * entry, passes through QFilter.match, is sorted and cut to top, and is flattened into a row keyed
 * by each field's alias; when the fields name more than one entry, only the first one named is
 * expanded.
 */
public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        return query(entity, fields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy) {
        return query(entity, fields, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
        List<String[]> columns = new ArrayList<>();
        DynamicObjectType rowType = new DynamicObjectType(entity);
        for (String field : fields.split(",")) {
            String[] parts = field.trim().split("\\s+(?i:as)\\s+");
            columns.add(new String[]{parts[0], parts[parts.length - 1]});
            String kind = kind(type, parts[0]);
            if (kind != null) {
                rowType.getProperties().put(parts[parts.length - 1], new DynamicProperty(parts[parts.length - 1], kind, null));
            }
        }
        String entry = columns.stream().map(c -> c[0].split("\\.")[0]).filter(name -> type.getProperty(name) != null
                && type.getProperty(name).getEntryType() != null && type.getProperty(name).getMulRefEntity() == null)
                .findFirst().orElse(null);
        List<DynamicObject> views = new ArrayList<>();
        for (DynamicObject row : Store.rows(entity)) {
            for (DynamicObject view : views(row, entry)) {
                if (filters == null || Arrays.stream(filters).allMatch(f -> f == null || f.match(view))) {
                    views.add(view);
                }
            }
        }
        if (orderBy != null && !orderBy.isBlank()) {
            views.sort(order(orderBy));
        }
        DynamicObjectCollection result = new DynamicObjectCollection(rowType);
        for (DynamicObject view : top < 0 ? views : views.subList(0, Math.min(top, views.size()))) {
            DynamicObject flat = result.addNew();
            columns.forEach(c -> flat.set(c[1], value(view, c[0])));
        }
        return result;
    }

    public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, fields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !query(entity, "id", filters, null, 1).isEmpty();
    }

    /**
     * The algoKey is ignored, and the data set is built at once from the same flat rows that query
     * returns.
     */
    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy) {
        List<Row> rows = new ArrayList<>();
        for (DynamicObject flat : query(entity, fields, filters, orderBy, -1)) {
            Map<String, Object> values = new LinkedHashMap<>();
            for (String field : fields.split(",")) {
                String[] parts = field.trim().split("\\s+(?i:as)\\s+");
                values.put(parts[parts.length - 1], flat.get(parts[parts.length - 1]));
            }
            rows.add(new Row(values));
        }
        return new DataSet(rows);
    }

    /** The header row once, or once per entry row with only that row in the entry. */
    private static List<DynamicObject> views(DynamicObject row, String entry) {
        if (entry == null || row.getDynamicObjectCollection(entry).isEmpty()) {
            return List.of(row);
        }
        List<DynamicObject> views = new ArrayList<>();
        for (DynamicObject entryRow : row.getDynamicObjectCollection(entry)) {
            DynamicObject view = row.copy();
            view.getDynamicObjectCollection(entry).clear();
            view.getDynamicObjectCollection(entry).add(entryRow);
            views.add(view);
        }
        return views;
    }

    /** The value at a dotted path: references are followed, an entry gives its (only) row. */
    private static Object value(Object node, String path) {
        for (String name : path.split("\\.")) {
            if (node instanceof Collection) {
                node = ((Collection<?>)node).isEmpty() ? null : ((Collection<?>)node).iterator().next();
            }
            node = node == null ? null : ((DynamicObject)node).get(name);
        }
        if (node instanceof Collection) {
            node = ((Collection<?>)node).isEmpty() ? null : ((Collection<?>)node).iterator().next();
        }
        if (node instanceof DynamicObject) {
            return ((DynamicObject)node).getPkValue();
        }
        return node instanceof LocaleString ? node.toString() : node;
    }

    /** The column type of a path: base data and entries give their pk (long); null when unknown. */
    private static String kind(DynamicObjectType type, String path) {
        DynamicProperty prop = null;
        for (String name : path.split("\\.")) {
            if (type == null || (prop = type.getProperty(name)) == null) {
                return null;
            }
            String ref = prop.getRefEntity();
            type = prop.getEntryType() != null ? prop.getEntryType() : ref == null ? null : EntityMetadataCache.findDataEntityType(ref);
        }
        if (prop.getRefEntity() != null || prop.getEntryType() != null) {
            return "long";
        }
        return "multilang".equals(prop.getType()) ? "text" : prop.getType();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Comparator<DynamicObject> order(String orderBy) {
        Comparator<DynamicObject> order = (a, b) -> 0;
        for (String item : orderBy.split(",")) {
            String[] parts = item.trim().split("\\s+");
            Comparator<DynamicObject> next = Comparator.comparing(view -> (Comparable)value(view, parts[0]),
                    Comparator.nullsFirst(Comparator.naturalOrder()));
            order = order.thenComparing(parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? next.reversed() : next);
        }
        return order;
    }
}
