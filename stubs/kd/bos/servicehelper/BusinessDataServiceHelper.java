/* Stand-in for the platform's business data service: loads full copies of stored rows. */
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.Store;

public class BusinessDataServiceHelper {
    public static DynamicObject loadSingle(Object pk, String entity) {
        DynamicObject row = Store.get(entity, pk);
        return row == null ? null : row.copy();
    }
}
