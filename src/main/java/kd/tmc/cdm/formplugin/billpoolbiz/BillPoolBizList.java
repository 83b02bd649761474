/*
 * List plugin for bill-pool business registers (cdm_billpoolbiz). Company filter columns offer
 * only companies that already appear in t_cdm_billpoolbiz rows. The join and out operations open a
 * new register in a new main tab, tagged with the matching business type. A hyperlink click opens
 * the clicked register in edit mode, with a bill state mapped from its billstatus and a business
 * type taken from its businesstype field. Both paths share showBill, which builds the form
 * parameters.
 */
package kd.tmc.cdm.formplugin.billpoolbiz;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cdm.common.constant.DBRouteConst;
import kd.tmc.cdm.common.enums.BizBusinessTypeEnum;

/**
 * @Description: 票据池业务登记-列表
 */
public class BillPoolBizList extends AbstractListPlugin {

    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
        CommonFilterColumn filterCol = (CommonFilterColumn) args.getSource();
        // Only filter columns on company fields get the extra restriction; other columns keep
        // their default filter.
        if (StringUtils.startsWith(filterCol.getFieldName(), "company.")) {
            args.getQFilters().addAll(this.getFilter());
        }

    }

    private List<QFilter> getFilter() {
        // Reads each distinct company id used by a register, skipping rows with company id 0.
        String allCompanyIdQuerySql = "select distinct fcompanyid  from t_cdm_billpoolbiz where fcompanyid != 0";
        DataSet allCompanyIdDataSet = DB.queryDataSet("CdmDataSetHelper.getAllCompany", DBRouteConst.TMC, allCompanyIdQuerySql);
        // A set removes duplicate ids; when the query returns nothing it stays empty, and the
        // filter becomes "id in" an empty set.
        Set<Long> companyIds = new HashSet<>(16);
        if (!allCompanyIdDataSet.isEmpty()) {
            // 赋值到集合中
            while (allCompanyIdDataSet.hasNext()) {
                // Each row's fcompanyid becomes a candidate company id for the filter column.
                companyIds.add(allCompanyIdDataSet.next().getLong("fcompanyid"));
            }
        }
        allCompanyIdDataSet.close();
        // 返回
        return Collections.singletonList(new QFilter("id", "in", companyIds));
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);

        // The join and out operations only open a blank register after they run; the business type
        // travels as a custom parameter.
        if (Objects.equals("join", evt.getOperateKey())) {
            this.showBill(BizBusinessTypeEnum.JOIN, OperationStatus.ADDNEW, null, BillOperationStatus.ADDNEW);
        }
        else if (Objects.equals("out", evt.getOperateKey())) {
            this.showBill(BizBusinessTypeEnum.OUT, OperationStatus.ADDNEW, null, BillOperationStatus.ADDNEW);
        }
    }

    /**
     * 打开票据池业务单据
     *
     * @param bizBusinessTypeEnum 票据池入池出池业务类型
     * @param operationStatus     状态
     * @param pkId                PKID
     */
    private void showBill(BizBusinessTypeEnum bizBusinessTypeEnum, OperationStatus operationStatus, Object pkId, BillOperationStatus billOperationStatus) {
        // pkId is null for a new register and the clicked row's key when editing an existing one.
        BillShowParameter parameter = new BillShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setAppId("cdm");
        parameter.setStatus(operationStatus);
        parameter.setBillStatus(billOperationStatus);
        parameter.setFormId("cdm_billpoolbiz");
        // The enum value goes to the form as "businesstype" and the enum name becomes the tab
        // caption.
        parameter.setCustomParam("businesstype", bizBusinessTypeEnum.getValue());
        parameter.setCaption(bizBusinessTypeEnum.getName());
        parameter.setPkId(pkId);
        this.getView().showForm(parameter);
    }

    /**
     * 点击超链接，根据业务类型打开对应详情页
     *
     * @param args
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Cancels the default hyperlink action so that only the register form opened below is
        // shown.
        args.setCancel(true);
        BillList billList = this.getControl("billlistap");
        Object primaryKeyValue = billList.getCurrentSelectedRowInfo().getPrimaryKeyValue();
        // Only businesstype and billstatus are loaded, since those two fields decide how the form
        // opens.
        DynamicObject billPoolBiz = BusinessDataServiceHelper.loadSingle(primaryKeyValue,
                "cdm_billpoolbiz","businesstype,billstatus");
        String billStatus = billPoolBiz.getString("billstatus");
        // Bill status maps to form state: "B" gives SUBMIT, "C" gives AUDIT, and any other value,
        // such as "A", stays EDIT.
        BillOperationStatus billOperationStatus = BillOperationStatus.EDIT;
        if ("B".equals(billStatus)){
            billOperationStatus = BillOperationStatus.SUBMIT;
        } else if ("C".equals(billStatus)) {
            billOperationStatus = BillOperationStatus.AUDIT;
        }
        // Any business type other than the JOIN value opens as OUT.
        if (Objects.equals(BizBusinessTypeEnum.JOIN.getValue(), billPoolBiz.getString("businesstype"))){
            this.showBill(BizBusinessTypeEnum.JOIN, OperationStatus.EDIT, primaryKeyValue,billOperationStatus);
        } else {
            this.showBill(BizBusinessTypeEnum.OUT, OperationStatus.EDIT, primaryKeyValue, billOperationStatus);
        }
    }
}
