/*
 * Stand-in for the platform's data entity: values by property name. A base data field holds the
 * referenced row's pk and is read back as that row of the store (of the entity its type field names,
 * for an itemclass field); get("a.b") follows references
 * (and also finds a flat key of that name, as query rows have). Undeclared names are untyped; an
 * unset declared field reads as its type's default ("" for text, 0, false).
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.Store;

public class DynamicObject extends DataEntityBase {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    @Override
    public Object getPkValue() {
        return values.get("id");
    }

    public Object get(String name) {
        DynamicProperty prop = type.getProperty(name);
        if (prop == null && !values.containsKey(name) && name.contains(".")) {
            int dot = name.indexOf('.');
            Object ref = get(name.substring(0, dot));
            return ref instanceof DynamicObject ? ((DynamicObject)ref).get(name.substring(dot + 1)) : null;
        }
        Object value = values.get(name);
        if (prop != null && prop.getEntryType() != null && value == null) {
            value = new DynamicObjectCollection(prop.getEntryType());
            values.put(name, value);
        } else if (prop != null && prop.getRefEntity() != null && value != null && !(value instanceof DynamicObject)) {
            value = Store.reference(prop.getRefEntity(), value);
        } else if (prop != null && prop.getTypeField() != null && value != null && !(value instanceof DynamicObject)
                && !getString(prop.getTypeField()).isEmpty()) {
            value = Store.reference(getString(prop.getTypeField()), value);
        } else if (prop != null && value == null) {
            value = prop.getDefault();
        }
        return value;
    }

    /** The value of the property at that position in the type (as multi base data rows are read). */
    public Object get(int index) {
        return get(new ArrayList<>(type.getProperties().keySet()).get(index));
    }

    public void set(String name, Object value) {
        DynamicProperty prop = type.getProperty(name);
        values.put(name, prop == null ? value : prop.convert(value));
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject)get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection)get(name);
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject)value).getPkValue();
        }
        return value == null || "".equals(value) ? 0L : value instanceof Number ? ((Number)value).longValue() : Long.parseLong(value.toString());
    }

    public int getInt(String name) {
        return (int)getLong(name);
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        return value instanceof Boolean ? (Boolean)value : value != null && ("1".equals(value.toString()) || "true".equals(value.toString()));
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        return value == null || "".equals(value) ? BigDecimal.ZERO : value instanceof BigDecimal ? (BigDecimal)value : new BigDecimal(value.toString());
    }

    public Date getDate(String name) {
        return (Date)get(name);
    }

    /** A deep copy: entry rows are copied, referenced rows are shared. */
    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(type);
        values.forEach((name, value) -> {
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = new DynamicObjectCollection(((DynamicObjectCollection)value).getDynamicObjectType());
                ((DynamicObjectCollection)value).forEach(row -> rows.add(row.copy()));
                copy.values.put(name, rows);
            } else {
                copy.values.put(name, value);
            }
        });
        return copy;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
