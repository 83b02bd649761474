/*
 * Stand-in for the platform's database behind its data services: one in-memory store, entity id to
 * rows by primary key, single user. The data helpers, the query helpers and the host read and
 * write it; loads hand out copies.
 */
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;

public final class Store {
    private static final Map<String, Map<Object, DynamicObject>> TABLES = new LinkedHashMap<>();
    private static final AtomicLong NEXT_ID = new AtomicLong(100000);

    private Store() {
    }

    public static Collection<DynamicObject> rows(String entity) {
        return TABLES.computeIfAbsent(entity, k -> new LinkedHashMap<>()).values();
    }

    public static DynamicObject get(String entity, Object pk) {
        return TABLES.computeIfAbsent(entity, k -> new LinkedHashMap<>()).get(key(pk));
    }

    /** The entities that have rows. */
    public static List<String> entities() {
        return new ArrayList<>(TABLES.keySet());
    }

    /** Stores the row; it and its entry rows get new ids where they have none. */
    public static void put(String entity, DynamicObject row) {
        giveId(row);
        TABLES.computeIfAbsent(entity, k -> new LinkedHashMap<>()).put(key(row.getPkValue()), row);
    }

    private static void giveId(DynamicObject row) {
        if (row.getPkValue() == null || Long.valueOf(0L).equals(key(row.getPkValue()))) {
            row.set("id", genId());
        }
        for (DynamicProperty prop : row.getDataEntityType().getProperties().values()) {
            if (prop.getEntryType() != null) {
                row.getDynamicObjectCollection(prop.getName()).forEach(Store::giveId);
            }
        }
    }

    public static void remove(String entity, Object pk) {
        TABLES.computeIfAbsent(entity, k -> new LinkedHashMap<>()).remove(key(pk));
    }

    public static long genId() {
        return NEXT_ID.incrementAndGet();
    }

    /** The stored row a base data field points at; a row holding only the pk when it is not stored. */
    public static DynamicObject reference(String entity, Object pk) {
        DynamicObject row = get(entity, pk);
        if (row == null) {
            row = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
            row.set("id", pk);
        }
        return row;
    }

    public static void clear() {
        TABLES.clear();
        NEXT_ID.set(100000);
    }

    /** A pk as the store keys it: numbers, and ids given as digit text, as a long. */
    private static Object key(Object pk) {
        if (pk instanceof String && ((String)pk).matches("\\d{1,18}")) {
            return Long.valueOf((String)pk);
        }
        return pk instanceof Number ? (Object)((Number)pk).longValue() : pk;
    }
}
