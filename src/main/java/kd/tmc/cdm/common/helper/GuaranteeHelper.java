/*
 * Checks before a guarantee trade on drafts: a guarantee (guarantee, accepterguarantee) needs
 * audited drafts that do not have it yet, its cancel (unguarantee, unaccepterguarantee) drafts
 * that have it. Whether a draft has it is its flag "is" + the guarantee key.
 */
package kd.tmc.cdm.common.helper;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.common.enums.ReceivePayTypeEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;

public class GuaranteeHelper {
    /** Why the drafts may not take this guarantee operation, or null when they may. */
    public static String validatedGuaranteeTrade(Set<Object> billIds, String rpType, String opKey) {
        boolean cancel = opKey.startsWith("un");
        String flag = "is" + (cancel ? opKey.substring(2) : opKey);
        String entity = ReceivePayTypeEnum.PAYBILL.getValue().equals(rpType) ? "cdm_payablebill" : "cdm_receivablebill";
        String notAudited = billnos(entity, new QFilter("id", "in", billIds)
                .and(new QFilter("billstatus", "!=", BillStatusEnum.AUDIT.getValue())));
        if (!notAudited.isEmpty()) {
            return String.format(ResManager.loadKDString("票据“%s”未审核，不能办理保证。", "GuaranteeHelper_0",
                    "tmc-cdm-common"), notAudited);
        }
        String wrong = billnos(entity, new QFilter("id", "in", billIds).and(new QFilter(flag, cancel ? "!=" : "=", "1")));
        if (wrong.isEmpty()) {
            return null;
        }
        return cancel ? String.format(ResManager.loadKDString("票据“%s”未办理该保证，不能取消。", "GuaranteeHelper_1",
                "tmc-cdm-common"), wrong)
                : String.format(ResManager.loadKDString("票据“%s”已办理该保证。", "GuaranteeHelper_2", "tmc-cdm-common"), wrong);
    }

    private static String billnos(String entity, QFilter filter) {
        return QueryServiceHelper.query(entity, "billno", filter.toArray()).stream()
                .map(row -> row.getString("billno")).sorted().collect(Collectors.joining("、"));
    }
}
