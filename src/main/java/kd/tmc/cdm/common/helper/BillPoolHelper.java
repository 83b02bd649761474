/* Bill pools: the pools of authorised companies, and their combo items for a filter column. */
package kd.tmc.cdm.common.helper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BillPoolHelper {

    /** The pools (id -> name) whose company is one of the orgs. */
    public static Map<Long, String> getAuthorizedBillPool(List<Long> orgIds) {
        Map<Long, String> pools = new LinkedHashMap<>();
        for (DynamicObject pool : QueryServiceHelper.query("cdm_billpool", "id,name", new QFilter("company", "in", orgIds).toArray())) {
            pools.put(pool.getLong("id"), pool.getString("name"));
        }
        return pools;
    }

    /** One combo item per pool: its name shown, its id as the value. */
    public static List<ComboItem> initBillPoolList(Map<Long, String> pools) {
        List<ComboItem> items = new ArrayList<>(pools.size());
        pools.forEach((id, name) -> {
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(name));
            item.setValue(String.valueOf(id));
            items.add(item);
        });
        return items;
    }
}
