/*
 * Stand-in for the platform's metadata cache. Reads metadata/<id>.json from the class path: the
 * entity's fields and entries (its data type, combo items included), and for a form its plugins and controls.
 */
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.ComboProp;

public class EntityMetadataCache {
    private static final Map<String, JSONObject> METAS = new ConcurrentHashMap<>();
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String id) {
        return TYPES.computeIfAbsent(id, k -> {
            JSONObject meta = getMeta(k);
            MainEntityType type = new MainEntityType(k);
            addFields(type, meta.getJSONObject("fields"), meta.getJSONObject("combos"));
            JSONObject entries = meta.getJSONObject("entries");
            if (entries != null) {
                entries.forEach((name, fields) -> {
                    DynamicObjectType entryType = new DynamicObjectType(name);
                    addFields(entryType, (JSONObject)fields, meta.getJSONObject("combos"));
                    type.getProperties().put(name, new DynamicProperty(name, "entry", entryType));
                });
            }
            return type;
        });
    }

    /** The entity's type, or null when it has no metadata. */
    public static MainEntityType findDataEntityType(String id) {
        return EntityMetadataCache.class.getResource("/metadata/" + id + ".json") == null ? null : getDataEntityType(id);
    }

    /** The whole metadata file of a form or entity. */
    public static JSONObject getMeta(String id) {
        return METAS.computeIfAbsent(id, k -> {
            try (InputStream in = EntityMetadataCache.class.getResourceAsStream("/metadata/" + k + ".json")) {
                if (in == null) {
                    throw new IllegalArgumentException("no metadata for " + k);
                }
                return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** The row type of a multi base data field: its id and the referenced row (fbasedataid). */
    private static DynamicObjectType mulType(String name, String kind) {
        if (!kind.startsWith("mulbasedata:")) {
            return null;
        }
        DynamicObjectType rowType = new DynamicObjectType(name);
        rowType.getProperties().put("id", new DynamicProperty("id", "long", null));
        rowType.getProperties().put("fbasedataid", new DynamicProperty("fbasedataid", "basedata:" + kind.substring(12), null));
        return rowType;
    }

    /** A combo field whose items the metadata lists under "combos" (value: name) is a ComboProp. */
    private static void addFields(DynamicObjectType type, JSONObject fields, JSONObject combos) {
        type.getProperties().put("id", new DynamicProperty("id", "long", null));
        if (fields != null) {
            fields.forEach((name, kind) -> type.getProperties().put(name, combos != null && combos.containsKey(name)
                    ? new ComboProp(name, combos.getJSONObject(name).entrySet().stream()
                            .map(item -> new ValueMapItem(item.getKey(), new LocaleString((String)item.getValue()))).collect(Collectors.toList()))
                    : new DynamicProperty(name, (String)kind, mulType(name, (String)kind))));
        }
    }
}
