/* Stand-in for the platform's save service: writes copies of the objects to the store. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.Store;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] objects) {
        for (DynamicObject obj : objects) {
            DynamicObject copy = obj.copy();
            Store.put(obj.getDataEntityType().getName(), copy);
            obj.set("id", copy.getPkValue());
        }
        return objects;
    }
}
