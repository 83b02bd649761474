/* Stand-in for the platform's list data provider: the stored rows of the listed entity that pass the list's filters. */
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;

/**
 * getData keeps the stored entityId rows passing every filter, skips start, takes limit, and
 * returns copies.
 */
public class ListDataProvider {
    private String entityId;
    private List<QFilter> qFilters = new ArrayList<>();

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection rows = new DynamicObjectCollection(EntityMetadataCache.getDataEntityType(entityId));
        Store.rows(entityId).stream().filter(row -> qFilters.stream().allMatch(f -> f.match(row)))
                .skip(start).limit(limit).forEach(row -> rows.add(row.copy()));
        return rows;
    }
}
