/*
 * Configures the list of electronic drafts on the receiving side. Rows are limited to records
 * whose rptype is the receive-bill value and whose ticketstatus lies in a fixed set that includes
 * blank values. While the filter panel's common columns are walked, company ids found on a company
 * column go into a local list, and a later draftaccount column uses that list to load default
 * accounts from cdm_electicdirconset, so column order matters. After list operations it opens the
 * status-change bill, the modify-record view or downstream tracking. On a confirm callback it
 * opens the cached change bills and refreshes the list.
 */
package kd.tmc.cdm.formplugin.elcDraft;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.filter.ControlFilter;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cdm.common.enums.EleDraftBillStatusEnum;
import kd.tmc.cdm.common.enums.ReceivePayTypeEnum;
import kd.tmc.cdm.common.helper.CdmCommonHelper;
import kd.tmc.cdm.common.helper.DraftHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcBillBaseList;

import org.apache.commons.lang3.StringUtils;

public class EleDraftRecList extends AbstractTmcBillBaseList {

    /**
     * Both conditions are added to the list's query filters, so every row shown must match rptype
     * and one of the listed ticketstatus values. The empty string and a single space are included
     * so rows with no status, or a blank one, still appear. The status combo built by
     * buildComboItems offers neither blank nor INIT.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        // 加过滤条件，属性rptype为收票
        e.getQFilters().add(new QFilter("rptype", "=", ReceivePayTypeEnum.RECEIVEBILL.getValue()));
        // 过滤未签收列表对应的状态
        e.getQFilters()
                .add(new QFilter("ticketstatus", "in", Arrays.asList(EleDraftBillStatusEnum.INIT.getValue(),"", " ",
                        EleDraftBillStatusEnum.INVOICESIGNED.getValue(),
                        EleDraftBillStatusEnum.RECITE.getValue(), EleDraftBillStatusEnum.RECITESIGNED.getValue(),
                        EleDraftBillStatusEnum.NOTEDISCOUNT.getValue(), EleDraftBillStatusEnum.NOTEDISCOUNTSIGNED.getValue(),
                        EleDraftBillStatusEnum.PLEDGE.getValue(), EleDraftBillStatusEnum.RELEASEPLEDGE.getValue(), EleDraftBillStatusEnum.RELEASEOFPLEDGESIGNED.getValue(),
                        EleDraftBillStatusEnum.PAYMENT.getValue(), EleDraftBillStatusEnum.PAYMENTSIGNED.getValue(),
                        EleDraftBillStatusEnum.ENSURE.getValue(), EleDraftBillStatusEnum.PAYMENTREFUSED.getValue(),
                        EleDraftBillStatusEnum.SEARCHFOR.getValue(),EleDraftBillStatusEnum.PROMISESEARCHFOR.getValue(),
                        EleDraftBillStatusEnum.CLOSEDACCOUNT.getValue(),EleDraftBillStatusEnum.PROMISESEARCHFORSIGNED.getValue())));
    }



    /**
     * Runs when the filter panel is built, after the base class has set up its columns. Each
     * common column is checked by field name, and one column can match more than one branch if its
     * name contains both substrings.
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // Starts empty with capacity 10. If no company column comes before the draft-account
        // column, the draft-account combo is built from an empty id list.
        List<Object> companyObjectIds = new ArrayList<>(10);
        for (FilterColumn filterColumn : args.getFilterContainerInitEvent().getCommonFilterColumns()) {
            // The cast assumes every common filter column is a CommonFilterColumn; any other
            // subtype throws ClassCastException.
            CommonFilterColumn commonFilterColumn =  (CommonFilterColumn)filterColumn;
            // 对电子商业汇票状态字段做下拉项控制
            String fieldName = commonFilterColumn.getFieldName();
            if ("ticketstatus".equals(fieldName)) {
                commonFilterColumn.setComboItems(buildComboItems());
            }
            // 获取所属组织的id集合
            if (fieldName.contains("company.")) {
                // Prefers the control filter keyed company.id, which holds the organizations the
                // panel is already limited to. The column's own default values are used only when
                // that filter is missing or empty, and if both are empty the earlier list is kept.
                ControlFilter controlFilter =
                        commonFilterColumn.getContext().getControlFiltersMap().get(String.join(".", "company", "id"));
                if (
                        controlFilter != null
                                && controlFilter.getValue() != null
                                && controlFilter.getValue().size() > 0
                ) {
                    companyObjectIds = controlFilter.getValue();
                } else {
                    List<Object> defaultValues = commonFilterColumn.getDefaultValues();
                    if (defaultValues.size() > 0) {
                        companyObjectIds = defaultValues;
                    }
                }
            }
            // 根据公司id查默认专户区分，并控制专户带出
            if (fieldName.contains("draftaccount.")) {
                // 默认专户信息：查默认专户分配中默认专户字段非空的所有id集合
                List<Long> companyIds =
                        companyObjectIds.stream()
                                .filter(companyId -> !ObjectUtils.isEmpty(companyId))
                                .map(companyId -> ObjectUtils.isEmpty(companyId) ? null : Long.valueOf(Long.parseLong(companyId.toString())))
                                .collect(Collectors.toList());
                // The ids are the company values collected so far in this same loop. Empty entries
                // are dropped and each remaining value is parsed from its string form, so a
                // non-numeric value throws NumberFormatException; for example ["100", 200L]
                // becomes [100, 200].
                commonFilterColumn.setComboItems(buildDraftAccountComboItems(companyIds));
            }
        }
    }

    /**
     * Loads cdm_electicdirconset rows, reading only the defaultaccount field. Each row that has
     * both a default-account id and a name becomes a combo item, with the name as caption and the
     * id string as value.
     */
    public List<ComboItem> buildDraftAccountComboItems(List<Long> companyIds) {
        QFilter qFilter = null;
        // With an empty company list qFilter stays null, so no company condition is created and
        // the array passed on holds a null element.
        if(companyIds.size() > 0){
            qFilter = new QFilter("company.id", "in", companyIds);
        }
        DynamicObject[] draftAccounts =
                BusinessDataServiceHelper.loadFromCache(
                        "cdm_electicdirconset",
                        "defaultaccount",
                        new QFilter[] {qFilter}
                )
                        .values()
                        .toArray(new DynamicObject[0]);
        // Rows missing the account id or name are skipped, so the combo shows no blank entries.
        // distinct() depends on how ComboItem defines equality.
        return Arrays.stream(draftAccounts)
                .filter(draftAccount -> !StringUtils.isEmpty(draftAccount.getString("defaultaccount.id")) && !StringUtils.isEmpty(draftAccount.getString("defaultaccount.name")))
                .map(draftAccount -> {
                    ComboItem item = new ComboItem();
                    item.setCaption(new LocaleString(draftAccount.getString("defaultaccount.name")));
                    item.setValue(draftAccount.getString("defaultaccount.id"));
                    return item;
                })
                .distinct()
                .collect(Collectors.toList());
    }

    /**
     * Every value listed must resolve through EleDraftBillStatusEnum.getByValue, because its name
     * becomes the caption. The list order is the order shown in the combo.
     */
    List<ComboItem> buildComboItems() {
        // 电子商业汇票状态下拉项
        List<String> status = Arrays.asList(EleDraftBillStatusEnum.INVOICESIGNED.getValue(),  EleDraftBillStatusEnum.RECITE.getValue(),
                 EleDraftBillStatusEnum.RECITESIGNED.getValue(), EleDraftBillStatusEnum.NOTEDISCOUNT.getValue(), EleDraftBillStatusEnum.NOTEDISCOUNTSIGNED.getValue(),
                 EleDraftBillStatusEnum.PLEDGE.getValue(), EleDraftBillStatusEnum.RELEASEPLEDGE.getValue(),
                EleDraftBillStatusEnum.RELEASEOFPLEDGESIGNED.getValue(), EleDraftBillStatusEnum.PAYMENT.getValue(), EleDraftBillStatusEnum.PAYMENTSIGNED.getValue(),
                EleDraftBillStatusEnum.ENSURE.getValue(),
                EleDraftBillStatusEnum.PAYMENTREFUSED.getValue(), EleDraftBillStatusEnum.SEARCHFOR.getValue(), EleDraftBillStatusEnum.PROMISESEARCHFOR.getValue(), EleDraftBillStatusEnum.CLOSEDACCOUNT.getValue(),
                EleDraftBillStatusEnum.PROMISESEARCHFORSIGNED.getValue());
        return status.stream().map(statusValue -> {
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(EleDraftBillStatusEnum.getByValue(statusValue).getName()));
            item.setValue(statusValue);
            return item;
        }).collect(Collectors.toList());
    }


    /**
     * Dispatches on the operation key after the base class has handled the result. The three key
     * checks are independent, and each one only opens another view.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs event) {
        super.afterDoOperation(event);
        FormOperate formOperate = (FormOperate)event.getSource();
        OperationResult opResult = event.getOperationResult();
        String operateKey = formOperate.getOperateKey();
        if ("modifyebstatus".equals(operateKey)) {
            // Only ids whose operation succeeded are forwarded, and nothing opens if none
            // succeeded. The ids and sourcetype cdm_electronic_rec_deal go in customParam, so the
            // cdm_ebstatuschange form opened in a new main tab gets the receive records it
            // changes.
            List<Object> pkValues = event.getOperationResult().getSuccessPkIds();
            if (pkValues.size() > 0) {
                Map<String, Object> param = new HashMap<>();
                Map<String, Object> customParam = new HashMap<>();
                customParam.put("sourceIdList", pkValues);
                customParam.put("sourcetype", "cdm_electronic_rec_deal");
                param.put("customParam", customParam);
                param.put("formId", "cdm_ebstatuschange");
                param.put("showType", ShowType.MainNewTabPage);
                CdmCommonHelper.showWebBill(param, this);
            }
        }
        if ("viewmodifyrecord".equals(operateKey)) {
            Long selectedId = getSelectedId();
            // Uses the selected row's id; with no selection nothing is shown.
            if(EmptyUtil.isNoEmpty(selectedId)){
                DraftHelper.showModifyRecord(this.getView(), selectedId);
            }
        }
        // 追踪下游单据
        if ("recdealtrackdown".equals(operateKey)) {
            // Passes the whole operation result so the helper can work from the rows the operation
            // processed.
            DraftHelper.recDealTrackDown(this.getView(), opResult);
        }
    }

    @Override
    public  void confirmCallBack(MessageBoxClosedEvent e){
        super.confirmCallBack(e);
        // Acts only when the box with callback id existChangeBillConfirm closed with Yes; any
        // other box or answer is left to the base class.
        if("existChangeBillConfirm".equals(e.getCallBackId())
                &&e.getResult()== MessageBoxResult.Yes){
            // The cached successIds string is used directly as the pk id of the cdm_ebstatuschange
            // bill to open. It is then removed from the page cache so a later confirmation cannot
            // reopen it.
            String successString=this.getPageCache().get("successIds");
            BillShowParameter sp = new BillShowParameter();
            sp.setBillTypeId("cdm_ebstatuschange");
            sp.setFormId("cdm_ebstatuschange");
            sp.setPkId(successString);
            sp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(sp);
            this.getPageCache().remove("successIds");
            // The selection is cleared before the refresh so no rows stay selected after their
            // data may have changed.
            BillList billList = this.getControl("billlistap");
            billList.clearSelection();
            billList.refresh();
        }
    }
}
