/* Drafts and the bills that carry them. */
package kd.tmc.cdm.common.helper;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class DraftHelper {

    /**
     * The ids of the bills of an entity that carry the draft, in a multi-select draft field
     * ("draftbill.fbasedataid") when isMulDraft, else in a plain "draftbill" field.
     */
    public static Collection<Long> getBillIds(Long draftId, boolean isMulDraft, String entity) {
        String field = isMulDraft ? "draftbill.fbasedataid" : "draftbill";
        return QueryServiceHelper.query(entity, "id", new QFilter[]{new QFilter(field, "=", draftId)}).stream()
                .map(row -> row.getLong("id")).distinct().collect(Collectors.toList());
    }

    /**
     * The error for received drafts that must first be taken in by a cashier's receipt
     * (cas_recbill) but were not: their bill numbers, or empty when all were.
     */
    public static String getNeedPreRecButNotErrorMsg(Map<Long, String> draftIdAndBillno, Set<Long> draftIds) {
        StringJoiner billnos = new StringJoiner(",");
        for (Long draftId : draftIds) {
            if (getBillIds(draftId, true, "cas_recbill").isEmpty()) {
                billnos.add(draftIdAndBillno.get(draftId));
            }
        }
        if (billnos.length() == 0) {
            return "";
        }
        return ResManager.loadKDString("票据%s未完成收款，不允许后续操作。", "DraftHelper_0", "tmc-cdm-common", billnos.toString());
    }

    /** An extra filter on the drafts offered for a trade; none is configured. */
    public static QFilter getSelectDraftExt() {
        return null;
    }
}
