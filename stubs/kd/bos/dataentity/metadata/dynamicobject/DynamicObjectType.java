/*
 * Stand-in for the platform's data entity type: the name of an entity (or entry) and its
 * properties in metadata order. A type with no properties holds untyped values (query rows).
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

public class DynamicObjectType {
    private final String name;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The app the entity belongs to: the prefix of its id (cdm_billpool is in cdm). */
    public String getAppId() {
        return name.split("_")[0];
    }

    /** The entity's table. */
    public String getAlias() {
        return "t_" + name;
    }

    public Map<String, DynamicProperty> getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String name) {
        return properties.get(name);
    }

    /** The entry that declares this field, or null when it is a header field or in no entry. */
    public DynamicProperty getEntryOf(String field) {
        if (properties.containsKey(field)) {
            return null;
        }
        for (DynamicProperty prop : properties.values()) {
            if (prop.getEntryType() != null && prop.getEntryType().getProperty(field) != null) {
                return prop;
            }
        }
        return null;
    }
}
