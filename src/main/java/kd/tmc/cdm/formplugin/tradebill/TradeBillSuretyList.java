/*
 * List plugin for trade bills that builds on SuretyBizListPlugin. It limits the viewsurety
 * operation to a single selected row. It also supplies, as debit ids, the draft bills referenced
 * by the selected trade bills' entry rows.
 */
package kd.tmc.cdm.formplugin.tradebill;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.common.resource.CdmBizResource;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.common.surety.SuretyBizListPlugin;

/**
 * 描述：交易票据单据保证金列表
 */
public class TradeBillSuretyList extends SuretyBizListPlugin {
    private static Log logger = LogFactory.getLog(TradeBillSuretyList.class);

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // The base class checks run first, and this override only adds the single-selection rule.
        super.beforeDoOperation(args);
        IListView listview = (IListView) this.getView();
        ListSelectedRowCollection selectedRows = listview.getSelectedRows();
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            case "viewsurety":
                //查看保证金只能勾选一张
                if (selectedRows.size() > 1) {
                    this.getView().showErrorNotification(new CdmBizResource().getViewSuretyCheck());
                    args.setCancel(true);
                }
                break;
        }
    }

    /**
     * Resolves the selected trade bill ids into the draft bill ids held on their entry rows.
     */
    protected List<Long> getDebitIds() {
        List<Long> draftBillIdList = new ArrayList<>();
        QFilter filter = new QFilter("id", "in", this.getSelectedIdList());
        // Selecting the entrys.draftbill field returns one result row per entry, so a bill with
        // three entries can contribute three ids, and repeats are kept.
        DynamicObjectCollection draftTradeBills = QueryServiceHelper.query("cdm_drafttradebill", "id,entrys,entrys.draftbill", new QFilter[]{filter});
        for (DynamicObject draftTradeBill : draftTradeBills) {
            Long draftBillId = draftTradeBill.getLong("entrys.draftbill");
            // Entries with no draft bill are skipped.
            if (!EmptyUtil.isEmpty(draftBillId)) {
                draftBillIdList.add(draftBillId);
            }
        }
        return draftBillIdList;
    }

}
