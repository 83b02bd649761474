/*
 * Stand-in for the platform's business data service: loads full copies of stored rows (all
 * fields, whatever the field list asks for), by pk or by filters.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;

/**
 * Loads rows by pk or by filters from the in-memory store, and each call returns fresh copies; a
 * load by filters finds the pks through the query helper and then loads each pk in turn.
 */
public class BusinessDataServiceHelper {
    public static DynamicObject loadSingle(Object pk, String entity) {
        DynamicObject row = Store.get(entity, pk);
        return row == null ? null : row.copy();
    }

    public static DynamicObject loadSingle(Object pk, String entity, String fields) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingle(String entity, String fields, QFilter[] filters) {
        DynamicObject[] rows = load(entity, fields, filters);
        return rows.length == 0 ? null : rows[0];
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> rows = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject row = loadSingle(pk, type.getName());
            if (row != null) {
                rows.add(row);
            }
        }
        return rows.toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return load(entity, fields, filters, null);
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters, String orderBy) {
        Object[] pks = QueryServiceHelper.query(entity, "id", filters, orderBy).stream().map(row -> row.get("id")).distinct().toArray();
        return load(pks, EntityMetadataCache.getDataEntityType(entity));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String fields, QFilter[] filters) {
        Map<Object, DynamicObject> rows = new LinkedHashMap<>();
        for (DynamicObject row : load(entity, fields, filters)) {
            rows.put(row.getPkValue(), row);
        }
        return rows;
    }

    /**
     * No cache is kept, so the FromCache methods read the store like the others and see a write at
     * once, where the platform's versions may answer from a cache.
     */
    public static DynamicObject loadSingleFromCache(Object pk, DynamicObjectType type) {
        return loadSingle(pk, type.getName());
    }

    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        return loadSingle(entity, "id", filters);
    }

    public static DynamicObject loadSingleFromCache(String entity, String fields, QFilter[] filters) {
        return loadSingle(entity, fields, filters);
    }
}
