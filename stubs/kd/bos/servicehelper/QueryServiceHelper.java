/*
 * Stand-in for the platform's query service: reads the in-memory store and returns flat rows keyed
 * by the selected field strings (a base data field gives its pk, "a.b" follows the reference).
 */
package kd.bos.servicehelper;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        DynamicObjectType rowType = new DynamicObjectType(entity);
        DynamicObjectCollection result = new DynamicObjectCollection(rowType);
        for (DynamicObject row : Store.rows(entity)) {
            if (filters == null || Arrays.stream(filters).allMatch(f -> f == null || f.match(row))) {
                DynamicObject flat = result.addNew();
                for (String field : fields.split(",")) {
                    Object value = row.get(field.trim());
                    flat.set(field.trim(), value instanceof DynamicObject ? ((DynamicObject)value).getPkValue() : value);
                }
            }
        }
        return result;
    }
}
