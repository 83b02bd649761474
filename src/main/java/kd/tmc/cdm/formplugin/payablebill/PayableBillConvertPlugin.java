/*
 * Fills in a payable-bill target after field mapping, working from the source payable bill record,
 * which it loads by sourcebillid. For each target it sets the draft number, the company found from
 * the payee, bank and account references found through cached lookups by number or name, a bill
 * type chosen by settlement type, a fallback acceptor name, drawer account details, and a fixed
 * electronic draft status. If any target's payee resolves to no company, the whole conversion
 * aborts.
 */
package kd.tmc.cdm.formplugin.payablebill;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cdm.common.constant.CdmBizConstant;
import kd.tmc.cdm.common.enums.EleDraftNoteStatusEnum;
import kd.tmc.cdm.common.enums.SettleMentTypeEnum;
import kd.tmc.cdm.common.helper.PayableBillHelp;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 应付票据生单插件
 *
 */
public class PayableBillConvertPlugin extends AbstractConvertPlugIn {

    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        String targetEntityNumber = getTgtMainType().getName();
        // Only target entities of the target main type are handled; each entity's data object is
        // changed in place.
        ExtendedDataEntity[] billDataEntities = e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);
        // The draftbillnobydraw variable comes from the conversion options and is null when the
        // caller does not pass it.
        Map<String, String> variables = getOption().getVariables();
        String draftbillnobydraw = variables.get("draftbillnobydraw");
        for (ExtendedDataEntity entity : billDataEntities) {
            // 目标单据 B
            DynamicObject recBill = entity.getDataEntity();
            // 目标单据 对应的源单据 A
            DynamicObject sourceBill = BusinessDataServiceHelper.loadSingle(recBill.getLong("sourcebillid"), "cdm_payablebill");
            //收款人公司内码
            Object companyId = PayableBillHelp.getCompanyIdByRec(sourceBill);
            // The exception stops the conversion at the first target with no payee company, so no
            // later target is filled.
            if (EmptyUtil.isEmpty(companyId)) {
                throw new KDBizException(ResManager.loadKDString("收款人不存在",
                    "TradeBillTplEdit_22_2", "tmc-cdm-formplugin", new Object[0]));
            }
            String payBillDraftbillno = sourceBill.getString("draftbillno");
            String recBillDraftbillno = recBill.getString("draftbillno");
            // When a number was supplied and differs from the mapped one, the supplied number
            // wins; otherwise the source's number is copied. Example: supplied "A1" with mapped
            // "B2" gives "A1", but supplied "A1" with mapped "a1" gives the source's number,
            // because the match ignores case.
            if (EmptyUtil.isNoEmpty(draftbillnobydraw) && !recBillDraftbillno.equalsIgnoreCase(draftbillnobydraw)) {
                recBill.set("draftbillno", draftbillnobydraw);
            } else {
                recBill.set("draftbillno", payBillDraftbillno);
            }
            // 公司
            DynamicObject companyObj = TmcDataServiceHelper.loadSingle(companyId, "bos_org");
            recBill.set("company", companyObj);
            // 是否超大票据
            recBill.set("issplit", sourceBill.getBoolean("issplit"));
            // 超大票据总金额
            recBill.set("supperbillamount", sourceBill.getBigDecimal("supperbillamount"));

            // 出票人开户银行
            String drawerBankNo = recBill.getString("drawerbankno");
            // The drawer bank is matched by the mapped drawerbankno against union_number, and only
            // id is loaded; with no match the field keeps its mapped value.
            QFilter filter = new QFilter("union_number", "=", drawerBankNo);
            DynamicObject drawerBeBank = BusinessDataServiceHelper.loadSingleFromCache("bd_bebank", "id", new QFilter[] {filter});
            if (EmptyUtil.isNoEmpty(drawerBeBank)) {
                recBill.set("drawerbank", drawerBeBank);
            }
            // 收款账号
            String receiverAccount = recBill.getString("receiveraccount");
            // The receiver account is matched on bankaccountnumber in the same way and is left
            // unchanged when nothing matches.
            DynamicObject accountBank = BusinessDataServiceHelper.loadSingleFromCache("bd_accountbanks", "id", new QFilter[] {new QFilter("bankaccountnumber", "=", receiverAccount)});
            if(EmptyUtil.isNoEmpty(accountBank)) {
                recBill.set("bankaccount",accountBank);
            }
            // 单据类型
            DynamicObject draftBillType = recBill.getDynamicObject("draftbilltype");
            // The id stays 0 when the settlement type matches none of the four branches, so the
            // bill type load below then uses id 0.
            Long billtype_id = 0L;
            String settlementType = draftBillType.getString("settlementtype");
            //银行承兑汇票
            if (StringUtils.equals(settlementType, SettleMentTypeEnum.BANK.getValue())) {
                billtype_id = CdmBizConstant.RECEIVABLEBILL_BANK;
                // For bank acceptance only, the accepter bank is taken from the source
                // accepterfinorg's bebank; either level may be empty, and then it is skipped.
                DynamicObject accepterfinorgDyn = sourceBill.getDynamicObject("accepterfinorg");
                if (EmptyUtil.isNoEmpty(accepterfinorgDyn)) {
                    DynamicObject bebankDny = accepterfinorgDyn.getDynamicObject("bebank");
                    if (EmptyUtil.isNoEmpty(bebankDny)) {
                        recBill.set("accepterbebank", bebankDny);
                    }
                }
            } else if (StringUtils.equals(settlementType, SettleMentTypeEnum.BUSINESS.getValue())) {
            //商业承兑汇票
                billtype_id = CdmBizConstant.RECEIVABLEBILL_BUSINESS;
            } else if (StringUtils.equals(settlementType, SettleMentTypeEnum.CHECK.getValue())) {
            //支票
                billtype_id = CdmBizConstant.RECEIVABLEBILL_CHECK;
            } else if (StringUtils.equals(settlementType, SettleMentTypeEnum.PROMISSORY.getValue())) {
            //本票
                billtype_id = CdmBizConstant.RECEIVABLEBILL_PROMISSORY;
            }
            DynamicObject billTypeObj = TmcDataServiceHelper.loadSingle(billtype_id, "bos_billtype");
            recBill.set("billtype", billTypeObj);

            // The acceptor name falls back in order: keep the mapped name, else use the source
            // accepterfinorg's name, else use the source acceptercompany's name.
            Object accepterName = recBill.get("acceptername");
            if (EmptyUtil.isEmpty(accepterName)) {
                DynamicObject accepterFinOrg = sourceBill.getDynamicObject("accepterfinorg");
                if(EmptyUtil.isNoEmpty(accepterFinOrg)) {
                    recBill.set("acceptername", accepterFinOrg.get("name"));
                }
                if(EmptyUtil.isEmpty(recBill.get("acceptername"))) {
                    DynamicObject accepterCompany = sourceBill.getDynamicObject("acceptercompany");
                    if(EmptyUtil.isNoEmpty(accepterCompany)) {
                        recBill.set("acceptername", accepterCompany.get("name"));
                    }
                }
            }
            DynamicObject draweraccount = sourceBill.getDynamicObject("draweraccount");

            // 支票出票人签章
            if (StringUtils.equals(settlementType, SettleMentTypeEnum.CHECK.getValue())) {
                // For checks, both account fields first get the source's draweraccountname; the
                // draweraccount block below overwrites them when that account exists.
                String draweraccountname = sourceBill.getString("draweraccountname");
                recBill.set("deliveraccounttext", draweraccountname);
                recBill.set("deliveraccountbase", draweraccountname);

                //支票回写出票人
                DynamicObject drawerorg = sourceBill.getDynamicObject("drawerorg");
                // The drawer and its name are set only when the drawer org and its bebank both
                // exist.
                if(EmptyUtil.isNoEmpty(drawerorg)){
                    DynamicObject bebank = drawerorg.getDynamicObject("bebank");
                    if (EmptyUtil.isNoEmpty(bebank)){
                        recBill.set("drawer",bebank);
                        recBill.set("drawername",bebank.getString("name"));
                    }
                }
            }
            // 对应出票方账号
            if(EmptyUtil.isNoEmpty(draweraccount)) {
                // This runs after the check branch on purpose, so a present drawer account number
                // always replaces the name set there.
                recBill.set("deliveraccounttext", draweraccount.getString("bankaccountnumber"));
                recBill.set("deliveraccountbase", draweraccount.getString("bankaccountnumber"));
            }
            String drawerbankname = sourceBill.getString("drawerbankname");
            // 出票开户行 缓存进行查询
            DynamicObject beBank = BusinessDataServiceHelper.loadSingleFromCache("bd_bebank", "id", new QFilter[] {new QFilter("name", "=", drawerbankname)});
            if(EmptyUtil.isNoEmpty(beBank)) {
                recBill.set("deliveropenbank",beBank);
            }
            // （新）电票状态
            recBill.set("eledraftstatusnew", EleDraftNoteStatusEnum.CS03.getValue());

        }
    }
}
