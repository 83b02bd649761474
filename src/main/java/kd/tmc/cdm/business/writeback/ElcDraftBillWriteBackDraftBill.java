/*
 * Writes the deal state of electronic drafts back to the receivable bill they came from: the
 * bill's transaction status follows its sign deals (cdm_electronic_sign_deal whose sourceid is the
 * bill): failing when one of them failed at the bank, success when all succeeded, else unchanged.
 */
package kd.tmc.cdm.business.writeback;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.common.enums.BankReturnStatusEnum;
import kd.tmc.cdm.common.enums.DraftTranStatusEnum;
import kd.tmc.fbp.webapi.ebentity.biz.status.EbStatus;

public class ElcDraftBillWriteBackDraftBill {
    /** Returns false when there is no such receivable bill. */
    public static boolean validateAndWriteBack(long receivableBillId) {
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(receivableBillId, "cdm_receivablebill");
        if (bill == null) {
            return false;
        }
        List<String> ebStatuses = QueryServiceHelper.query("cdm_electronic_sign_deal", "ebstatus",
                new QFilter[]{new QFilter("sourceid", "=", receivableBillId)}).stream()
                .map(deal -> deal.getString("ebstatus")).collect(Collectors.toList());
        if (ebStatuses.contains(EbStatus.BANK_FAIL.getName())) {
            bill.set("draftbilltranstatus", DraftTranStatusEnum.FAILING.getValue());
        } else if (!ebStatuses.isEmpty() && ebStatuses.stream().allMatch(BankReturnStatusEnum.BANK_SUCCESS.getValue()::equals)) {
            bill.set("draftbilltranstatus", DraftTranStatusEnum.SUCCESS.getValue());
        } else {
            return true;
        }
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return true;
    }
}
