/* Stand-in for the platform's main entity type: the type of a bill, base data or form entity. */
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
    public MainEntityType(String name) {
        super(name);
    }

    /** The app the entity belongs to: the prefix of its id (cdm_billpool is in cdm). */
    public String getAppId() {
        return getName().split("_")[0];
    }

    /** The entity's table. */
    public String getAlias() {
        return "t_" + getName();
    }
}
