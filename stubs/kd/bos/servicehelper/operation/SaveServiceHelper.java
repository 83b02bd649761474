/* Stand-in for the platform's save service: gives the objects and their entry rows ids, stores copies. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.Store;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] objects) {
        for (DynamicObject obj : objects) {
            Store.put(obj.getDataEntityType().getName(), obj);
            Store.put(obj.getDataEntityType().getName(), obj.copy());
        }
        return objects;
    }
}
