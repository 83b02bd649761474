/*
 * Completes payable bills produced by converting payment applications, after field mapping has
 * run. For each target bill it computes the gamount of every entry_gcontract row from the bill
 * amount and the row's ratio. For a bill without an issue date, it sets the date to today and
 * derives the expiry date through DraftHelper. All bills are then passed together to
 * DraftHelper.batchSetSubBillInfo.
 */
package kd.tmc.cdm.formplugin.payablebill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.cdm.common.helper.DraftHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

public class PayApplyToPayableConvertPlugin extends AbstractConvertPlugIn {

    private static Log logger = LogFactory.getLog(PayApplyToPayableConvertPlugin.class);

    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        super.afterFieldMapping(e);
        String targetEntityNumber = this.getTgtMainType().getName();
        // The target main type's name is the entity key that selects the generated bills from the
        // converted set.
        ExtendedDataEntity[] billDataEntities = e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);
        logger.info("PayApplyToPayableConvertPlugin is start");
        List<DynamicObject> payableBillList = new ArrayList<>(billDataEntities.length);
        for (ExtendedDataEntity billDataEntity : billDataEntities) {
            DynamicObject payablebill = billDataEntity.getDataEntity();
            DynamicObjectCollection entry_gcontract = payablebill.getDynamicObjectCollection("entry_gcontract");
            if (EmptyUtil.isNoEmpty(entry_gcontract)) {
                logger.info("is will update gamount");
                BigDecimal amount = payablebill.getBigDecimal("amount");
                for (DynamicObject entry : entry_gcontract) {
                    BigDecimal gratio = entry.getBigDecimal("gratio");
                    if (null != gratio) {
                        // gratio is treated as a percentage: an amount of 50000 with gratio 20
                        // gives 50000 × 0.01 × 20 = 10000. Rows with a null gratio keep their
                        // mapped gamount.
                        BigDecimal gamount = amount.multiply(new BigDecimal("0.01")).multiply(gratio);
                        entry.set("gamount", gamount);
                    }
                }
            }
            payableBillList.add(payablebill);

            Date issueDate = payablebill.getDate("issuedate");
            // Only when mapping left issuedate empty; bills that already have a date keep it and
            // their mapped expiry date.
            if (EmptyUtil.isEmpty(issueDate)) {
                Date currentDate = DateUtils.getCurrentDate();
                payablebill.set("issuedate", currentDate);
                DynamicObject draftBillType = payablebill.getDynamicObject("draftbilltype");
                // The expiry date is derived from the draft type and the new issue date; when null
                // comes back, draftbillexpiredate keeps its mapped value.
                Date expireDate = DraftHelper.dealDateByImport(draftBillType, currentDate);
                if (EmptyUtil.isNoEmpty(expireDate)) {
                    payablebill.set("draftbillexpiredate", expireDate);
                }
            }

        }
        // Called once for all bills after the loop, including bills whose rows were not changed.
        DraftHelper.batchSetSubBillInfo(payableBillList);
    }
}
