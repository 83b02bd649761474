/*
 * Stand-in for the platform's entity property: a field or an entry of an entity, built from the
 * metadata type word (text, combo, multilang, decimal, amount, integer, long, boolean, date,
 * basedata:ENTITY, mulbasedata:ENTITY, itemclass:TYPEFIELD, entry). convert turns a value given by a script or a caller
 * into the field's type; getDefault is what an unset field reads as.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;

public class DynamicProperty {
    private final String name;
    private final String type;
    private final DynamicObjectType entryType;

    public DynamicProperty(String name, String type, DynamicObjectType entryType) {
        this.name = name;
        this.type = type;
        this.entryType = entryType;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    /** The entity a base data field refers to, or null for other fields. */
    public String getRefEntity() {
        return type.startsWith("basedata:") ? type.substring(9) : null;
    }

    /** The row type of an entry, or null for a field. */
    public DynamicObjectType getEntryType() {
        return entryType;
    }

    /** The field holding the entity id of a base data field whose entity varies (itemclass), or null. */
    public String getTypeField() {
        return type.startsWith("itemclass:") ? type.substring(10) : null;
    }

    /** The entity a multi base data field refers to, or null for other properties. */
    public String getMulRefEntity() {
        return type.startsWith("mulbasedata:") ? type.substring(12) : null;
    }

    /** What an unset field reads as: "" for text, 0 for numbers, false for booleans, else null. */
    public Object getDefault() {
        switch (type) {
            case "text": case "combo": return "";
            case "decimal": case "amount": return BigDecimal.ZERO;
            case "integer": return 0;
            case "long": return 0L;
            case "boolean": return false;
            default: return null;
        }
    }

    public Object convert(Object value) {
        if (value == null || value instanceof DynamicObject || value instanceof DynamicObjectCollection
                || entryType != null && getMulRefEntity() == null) {
            return value;
        }
        if (getMulRefEntity() != null) {
            DynamicObjectCollection rows = new DynamicObjectCollection(entryType);
            Collection<?> ids = value instanceof Object[] ? Arrays.asList((Object[])value)
                    : value instanceof String ? Arrays.asList(((String)value).split(",")) : (Collection<?>)value;
            ids.forEach(id -> rows.addNew().set("fbasedataid", id));
            return rows;
        }
        String text = value.toString();
        if (getRefEntity() != null || getTypeField() != null) {
            Object pk = text.isEmpty() ? null : value instanceof Number ? (Object)((Number)value).longValue() : parsePk(text);
            return Long.valueOf(0L).equals(pk) ? null : pk;
        }
        switch (type) {
            case "multilang":
                return value instanceof OrmLocaleValue ? value : new OrmLocaleValue(text);
            case "decimal": case "amount":
                return value instanceof BigDecimal ? value : text.isEmpty() ? null : new BigDecimal(text);
            case "long":
                return text.isEmpty() ? null : Long.valueOf(text);
            case "integer":
                return text.isEmpty() ? null : Integer.valueOf(text);
            case "boolean":
                return value instanceof Boolean ? value : Boolean.valueOf(text) || "1".equals(text);
            case "date": case "datetime":
                return value instanceof Date ? value : text.isEmpty() ? null : parseDate(text);
            default:
                return text;
        }
    }

    private static Object parsePk(String text) {
        try {
            return Long.valueOf(text);
        } catch (NumberFormatException e) {
            return text;
        }
    }

    private static Date parseDate(String text) {
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + text, e);
        }
    }
}
