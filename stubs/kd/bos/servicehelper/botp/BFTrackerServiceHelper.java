/*
 * Stand-in for the platform's conversion tracker: the links from source bills to the bills
 * converted from them, rows of the stand-in entity botp_link (sourceentity, sourceid,
 * targetentity, targetid).
 */
package kd.bos.servicehelper.botp;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BFTrackerServiceHelper {
    /** Source entity -> ids of the source bills of the given target bills. */
    public static Map<String, HashSet<Long>> findSourceBills(String entity, Long[] ids) {
        Map<String, HashSet<Long>> sources = new HashMap<>();
        QFilter filter = new QFilter("targetentity", "=", entity).and(new QFilter("targetid", "in", ids));
        for (DynamicObject link : QueryServiceHelper.query("botp_link", "sourceentity,sourceid", filter.toArray())) {
            sources.computeIfAbsent(link.getString("sourceentity"), k -> new HashSet<>()).add(link.getLong("sourceid"));
        }
        return sources;
    }
}
