/*
 * Stand-in for the platform's query filter: property, compare word and value, with and/or nests
 * that mutate the filter and return it. match evaluates it on a stored row, following dotted paths
 * through references and entry rows (a path through an entry, or an entry field's bare name,
 * matches when any row does). An "expr" filter's value is its condition's text (FIELD CP VALUE).
 */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * Holds a property, compare word and value with and/or nests, and match evaluates them in memory
 * against stored rows, where the platform's filter becomes an SQL condition of the query; nests
 * fold into the result strictly from left to right.
 */
public class QFilter {
    private final String property;
    private final String cp;
    private Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, "is null", null);
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{"and", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{"or", filter});
        return this;
    }

    /** A copy with copies of the nested filters. */
    public QFilter copy() {
        QFilter copy = new QFilter(property, cp, value);
        nests.forEach(nest -> copy.nests.add(new Object[]{nest[0], ((QFilter)nest[1]).copy()}));
        return copy;
    }

    public String getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }

    public void __setValue(Object value) {
        this.value = value;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public boolean match(DynamicObject row) {
        QFilter own = "expr".equals(cp) ? condition() : this;
        List<Object> found = new ArrayList<>();
        values(row, own.property, found);
        if (found.isEmpty()) {
            found.add(null);
        }
        boolean result = found.stream().anyMatch(own::test);
        for (Object[] nest : nests) {
            boolean next = ((QFilter)nest[1]).match(row);
            result = "and".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    /** An expression filter's condition, read from its value text: FIELD CP VALUE. */
    private QFilter condition() {
        String[] words = value.toString().split(" ", 3);
        return new QFilter(words[0], words[1], words[2]);
    }

    private static void values(Object node, String path, List<Object> out) {
        if (node instanceof Collection) {
            ((Collection<?>)node).forEach(row -> values(row, path, out));
            return;
        }
        DynamicObject obj = (DynamicObject)node;
        DynamicProperty entry = obj.getDataEntityType().getEntryOf(path.split("\\.")[0]);
        if (entry != null) {
            values(obj.get(entry.getName()), path, out);
            return;
        }
        int dot = path.indexOf('.');
        Object child = dot < 0 ? null : obj.get(path.substring(0, dot));
        if (child instanceof DynamicObject || child instanceof Collection) {
            values(child, path.substring(dot + 1), out);
        } else {
            Object value = obj.get(path);
            out.add(value instanceof DynamicObject ? ((DynamicObject)value).getPkValue() : value);
        }
    }

    private boolean test(Object actual) {
        switch (cp) {
            case "=": return same(actual, value);
            case "!=": case "<>": return !same(actual, value);
            case ">": return actual != null && compare(actual, value) > 0;
            case ">=": return actual != null && compare(actual, value) >= 0;
            case "<": return actual != null && compare(actual, value) < 0;
            case "<=": return actual != null && compare(actual, value) <= 0;
            case "in": return items().stream().anyMatch(item -> same(actual, item));
            case "not in": return items().stream().noneMatch(item -> same(actual, item));
            case "like": return actual != null && like(actual.toString());
            case "ftlike": return actual != null && actual.toString().contains(value.toString());
            case "not like": return actual == null || !like(actual.toString());
            case "is null": return actual == null || "".equals(actual);
            case "is not null": return actual != null && !"".equals(actual);
            default: throw new IllegalArgumentException("unknown compare " + cp);
        }
    }

    private Collection<?> items() {
        if (value instanceof Collection) {
            return (Collection<?>)value;
        }
        return value instanceof Object[] ? Arrays.asList((Object[])value) : Collections.singletonList(value);
    }

    /**
     * Only % is a wildcard here, and every other character, _ included, must match itself; in an
     * SQL LIKE, _ stands for any one character, so "a_c" matches "abc" there but only the text
     * "a_c" here.
     */
    private boolean like(String text) {
        String regex = Arrays.stream(value.toString().split("%", -1))
                .map(java.util.regex.Pattern::quote).collect(Collectors.joining(".*"));
        return text.matches(regex);
    }

    private static boolean same(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        return compare(a, b) == 0;
    }

    private static int compare(Object a, Object b) {
        // Any two values that both read as numbers compare as numbers, strings included, so the
        // text "010" equals "10" and "9" is less than "10"; a database comparing text columns
        // compares characters, where "010" and "10" differ and "9" sorts after "10".
        BigDecimal x = decimal(a);
        BigDecimal y = decimal(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date)a).compareTo((Date)b);
        }
        return plain(a).compareTo(plain(b));
    }

    private static BigDecimal decimal(Object o) {
        if (o instanceof Boolean) {
            return (Boolean)o ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        try {
            return o instanceof BigDecimal ? (BigDecimal)o : o instanceof Number || o instanceof String ? new BigDecimal(o.toString()) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String plain(Object o) {
        return o instanceof DynamicObject ? String.valueOf(((DynamicObject)o).getPkValue()) : String.valueOf(o);
    }

    @Override
    public String toString() {
        Object shown = value instanceof Object[] ? Arrays.asList((Object[])value) : value;
        if (value instanceof Collection && ((Collection<?>)value).stream().allMatch(v -> v instanceof Number)) {
            shown = ((Collection<?>)value).stream().map(v -> (Number)v).sorted((p, q) -> Long.compare(p.longValue(), q.longValue()))
                    .collect(Collectors.toList());
        }
        StringBuilder text = new StringBuilder(property + " " + cp + (cp.startsWith("is") ? "" : " " + shown));
        nests.forEach(nest -> text.append(' ').append(nest[0]).append(" (").append(nest[1]).append(')'));
        return text.toString();
    }
}
