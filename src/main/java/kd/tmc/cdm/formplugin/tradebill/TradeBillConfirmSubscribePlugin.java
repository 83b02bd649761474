/*
 * Reacts to a business event on trade bills by running the "drawbillsave" operation for each
 * affected bill that qualifies. handleEvent turns the event's business keys into ids and loads the
 * bills with their entries. It skips any bill that already has an entry in "success" state. For
 * each remaining bill it decides whether to call callDrawSave from the trade type, two
 * company-level app parameters and the billmedium of each entry's draft bill. callDrawSave runs
 * the operation and, if it fails, throws an exception whose text getErrorStr builds from the
 * operation result.
 */
package kd.tmc.cdm.formplugin.tradebill;

import java.util.List;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.cdm.common.enums.DraftTradeTypeEnum;
import kd.tmc.cdm.common.enums.DraftTranStatusEnum;
import kd.tmc.fbp.common.helper.TmcParameterHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class TradeBillConfirmSubscribePlugin implements IEventServicePlugin {

    private static final Log logger = LogFactory.getLog(TradeBillConfirmSubscribePlugin.class);

    @Override
    public Object handleEvent(KDBizEvent evt) {
        // The cast assumes the event is an EntityEvent; any other KDBizEvent raises a
        // ClassCastException here.
        EntityEvent entityEvent = (EntityEvent) evt;
        String entityNumber = entityEvent.getEntityNumber();
        String operation = entityEvent.getOperation();
        List<String> businessKeys = entityEvent.getBusinesskeys();

        // Each business key must parse as a long, for example "1001" becomes 1001L; a non-numeric
        // key throws NumberFormatException before anything is loaded.
        List<Long> idList = businessKeys.stream().map(bk -> Long.valueOf(bk)).collect(Collectors.toList());

        String key = entityNumber + "_" + operation;
        logger.info("TradeBillConfirmSubscribePlugin_handleEvent_" + key);

        //load trade bills
        DynamicObject[] tradeBills = BusinessDataServiceHelper.load(entityNumber, "id,billno,company.id,draftbill.id,entrys,entrys.transtatus,tradetype,isgenbysplit",
                new QFilter[]{new QFilter("id", "in", idList)});
        for (DynamicObject tradeBill : tradeBills) {
            //已经成功的不在分发
            DynamicObjectCollection entries = tradeBill.getDynamicObjectCollection("entrys");
            // Collects the distinct transtatus values of all entries, so a single entry in
            // "success" is enough to skip the whole bill.
            Set<String> transtatus = entries.stream().map(entry -> entry.getString("transtatus")).collect(Collectors.toSet());
            if (transtatus.contains(DraftTranStatusEnum.SUCCESS.getValue())) {
                logger.warn("TradeBillConfirmSubscribePlugin tradeBill has succeed: " + tradeBill.getString("billno"));
                continue;
            }

            // Gathers the draft bill id referenced by every entry so that all their draft types
            // can be queried in one call.
            Object[] pkValues = entries.stream().map(entry -> {
                return entry.getDynamicObject("draftbill").getPkValue();
            }).toArray();
            DynamicObjectCollection draftBills = QueryServiceHelper.query("cdm_draftbillf7", "id,draftbilltype.billmedium",
                    new QFilter[]{new QFilter("id", "in", pkValues)});
            // Counts only those queried draft bills whose draft type has billmedium "1"; the count
            // is compared with the entry count below.
            long draftBillCounts = draftBills.stream().filter(draftBill -> {
                return draftBill.getString("draftbilltype.billmedium").equals("1");
            }).count();
            String appId = AppMetadataCache.getAppInfo("cdm").getId();
            // Both parameters are read for each bill's own company, so bills of different
            // companies in one event can take different paths.
            boolean isElectronicBill = (boolean) TmcParameterHelper.getAppParameter(appId, tradeBill.getLong("company.id"),"iselectronicbill");
            OperateOption option = OperateOption.create();
            // This option variable is passed unchanged into the drawbillsave operation.
            option.setVariableValue("ishasright", "true");
            String tradetype = tradeBill.getString("tradetype");
            boolean isAllowmodifydate = (boolean) TmcParameterHelper.getAppParameter(appId, tradeBill.getLong("company.id"),"isallowmodifydate");
            //允许修改日期并且为背书时，不自动生票
            if(isAllowmodifydate && DraftTradeTypeEnum.ENDORSE.getValue().equals(tradetype))
                continue;

            //是退票的也不需要生票
            if(DraftTradeTypeEnum.REFUND.getValue().equals(tradetype))
                isElectronicBill = false;
            // True when every entry's draft bill has billmedium "1", for example three entries
            // whose three draft bills all have medium "1".
            boolean isSameCounts = draftBillCounts == entries.size();
            boolean isEqualdiffere = DraftTradeTypeEnum.BILLSPLIT.getValue().equals(tradetype) && tradeBill.getBoolean("isgenbysplit");
            logger.info("TradeBillConfirmSubscribePlugin isElectronicBill: " + isElectronicBill + ", draftBillCounts: " + draftBillCounts + ", isSameCounts: " + isSameCounts
                + ", isEqualdiffere: " + isEqualdiffere + ", tradetype: " + tradetype);
            // The operation runs when the parameter is off or the bill is a refund, when all
            // drafts match the medium, or for a split-generated bill; otherwise the bill is only
            // logged.
            if (!isElectronicBill || isSameCounts || isEqualdiffere)
                callDrawSave(tradeBill, option);
        }

        return IEventServicePlugin.super.handleEvent(evt);
    }

    /**
     * Runs drawbillsave on cdm_drafttradebill for the bill's id. A failed result becomes a
     * KDBizException, which leaves handleEvent and stops processing of the remaining bills in this
     * event.
     */
    private void callDrawSave(DynamicObject dataEntity, OperateOption option) {
        logger.info("TradeBillConfirmSubscribePlugin_callDrawSave_" + dataEntity.getPkValue());

        OperationResult opResult =
                OperationServiceHelper.executeOperate("drawbillsave", "cdm_drafttradebill",
                        new Object[]{dataEntity.getPkValue()}, option);
        if (!opResult.isSuccess()) {
            String errorStr = getErrorStr(opResult);
            throw new KDBizException(errorStr);
        }
    }

    /**
     * Joins the result message and every validation error message with CRLF; any exception while
     * collecting is logged, and the text gathered so far is returned.
     */
    private String getErrorStr(OperationResult opResult) {
        StringJoiner errorStr = new StringJoiner("\r\n");
        try {
            errorStr.add(opResult.getMessage());
            ValidateResultCollection validateResult = opResult.getValidateResult();
            if(EmptyUtil.isNoEmpty(validateResult)){
                List<ValidateResult> validateErrors = validateResult.getValidateErrors();
                for (ValidateResult validateError : validateErrors) {
                    List<OperateErrorInfo> allErrorInfos = validateError.getAllErrorInfo();
                    for (OperateErrorInfo allErrorInfo : allErrorInfos) {
                        errorStr.add(allErrorInfo.getMessage());
                    }
                }
            }

        }catch (Exception e){
            logger.error("getErrorStr has error:",e);
        }
        return errorStr.toString();

    }
}
