/*
 * Supplies the fee-detail tab base class with the header fields that hold the bill amount and
 * currency, and keeps the tab's org field tied to the header company. The amount field and caption
 * depend on the entity: cdm_drafttradebill reads amount as a total, cdm_payablebill_ap_manual
 * reads amounttotal as a total, and any other entity reads amount as the face value. Before
 * binding, stale fee rows are dropped. After binding, and whenever company changes, org is
 * rewritten from company with the model's changed flag cleared first.
 */
package kd.tmc.cdm.formplugin.bill;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.common.feedetail.AbstractBizBillFeeTabEdit;

import org.apache.commons.lang3.tuple.Pair;

public class ApplyBizBillFeeTabEdit  extends AbstractBizBillFeeTabEdit {
    @Override
    public Pair<String, String> getBizBillFeeAmtFieldProp() {
        // The entity name picks the branch. For example, cdm_payablebill_ap_manual returns the
        // pair (amounttotal, localized total-amount caption).
        String entityName = getModel().getDataEntityType().getName();
        if ("cdm_drafttradebill".equals(entityName)) {
            return Pair.of("amount",ResManager.loadKDString("合计金额","ApplyBizBillFeeTabEdit_2","tmc-cdm-formplugin",new Object[0]));
        } else if ("cdm_payablebill_ap_manual".equals(entityName)) {
            return Pair.of("amounttotal",ResManager.loadKDString("合计金额","ApplyBizBillFeeTabEdit_2","tmc-cdm-formplugin",new Object[0]));
        }else {
            return Pair.of("amount",ResManager.loadKDString("票面金额","ApplyBizBillFeeTabEdit_0","tmc-cdm-formplugin",new Object[0]));
        }
    }

    @Override
    public Pair<String, String> getBizBillCurrencyFieldProp() {
        return Pair.of("currency", ResManager.loadKDString("币种","ApplyBizBillFeeTabEdit_1","tmc-cdm-formplugin",new Object[0]));
    }


    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Only row 0 is tested: if its feeproducttype is empty, the whole feedetail entry is
        // deleted, not just that row.
        DynamicObjectCollection feeEntryCol = getModel().getEntryEntity("feedetail");
        if(feeEntryCol != null && feeEntryCol.size() > 0
                && EmptyUtil.isEmpty(feeEntryCol.get(0).getString("feeproducttype"))){
            getModel().deleteEntryData("feedetail");
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        Object value = e.getChangeSet()[0].getNewValue();
        //主体字段改变后，手续费明细页签财务组织字段值变更
        if ("company".equals(key) && value instanceof DynamicObject && value != null) {
           this.setValWithoutDataChanged(getModel(), "org", ((DynamicObject) value).getPkValue());
        }
    }
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.setValWithoutDataChanged(getModel(), "org", getModel().getValue("company"));
    }

    /**
     * Clears the changed flag on the model, then has the helper write the header company's current
     * value into org.
     */
    private void setValWithoutDataChanged(IDataModel model, String headOrg, Object value) {
        model.setDataChanged(false);
        TmcViewInputHelper.setValWithoutDataChanged(getModel(), "org", getModel().getValue("company"));
    }
}
