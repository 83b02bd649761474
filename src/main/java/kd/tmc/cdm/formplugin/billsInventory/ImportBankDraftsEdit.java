/*
 * Drives a dialog that collects an organization, bank account, import way and data date before
 * bank drafts are imported for inventory. On creation it fills the data date from the import way
 * and, when blank, the organization from the current organization. Property events keep the date
 * truncated to a whole day and clear the bank account when the organization changes. The
 * skipPropChange flag stops the plugin's own writes from re-entering that handler. Confirming is
 * blocked when inventoried drafts already exist for the account and date; after a successful
 * confirm it either runs a follow-up operation or returns the chosen values to the parent page and
 * closes.
 */
package kd.tmc.cdm.formplugin.billsInventory;

import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.StringJoiner;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.param.ParamMap;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 汇票盘点-导入盘点表
 */
public class ImportBankDraftsEdit extends AbstractFormPlugin implements ListRowClickListener , BeforeF7SelectListener {

    /**
     * Set just before the plugin writes datadate itself, so the change event that write raises
     * returns at once instead of normalizing the date again. It is cleared after that write, which
     * raises no event when the date is unchanged, so no later change is skipped.
     */
    private boolean skipPropChange;//为true时跳过一次值 触发器

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //组织 过滤
        BasedataEdit org = this.getView().getControl("org");
        // Without this registration beforeF7Select never runs, and the organization picker would
        // list every organization, not only the permitted ones.
        org.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        Object dataDate = this.getModel().getValue("datadate");
        // A date that is already present when the record is created is kept; only an empty one is
        // derived from the import way.
        if (EmptyUtil.isEmpty(dataDate)){
            this.setBizDateByBizType();
        }
        Object org = this.getModel().getValue("org");
        if (EmptyUtil.isEmpty(org)){
            RequestContext requestContext = RequestContext.get();
            final long orgId = requestContext.getOrgId();
            DynamicObjectType orgType = EntityMetadataCache.getDataEntityType("bos_org");
            final DynamicObject  currentOrg = BusinessDataServiceHelper.loadSingleFromCache(orgId, orgType);
            // The current organization is filled in only when its fisbankroll flag is true;
            // otherwise org stays empty for the user to pick.
            if (currentOrg.getBoolean("fisbankroll")){
                this.getModel().setValue("org", orgId);
            }
        }
    }

    /**
     * 根据导入方式 设置数据日期：北金取当前日期；其他取前一日
     */
    private void setBizDateByBizType() {
        String importWay = (String)this.getModel().getValue("importway");
        if ("bei".equals(importWay)){
            // Formatting to yyyy-MM-dd and parsing back drops the time of day, so a value of 14:35
            // becomes midnight of the same date.
            Date date = DateUtils.stringToDate(DateUtils.formatString(new Date(), "yyyy-MM-dd"), "yyyy-MM-dd");
            // Raised before setValue so the datadate branch of propertyChanged does not run a
            // second truncation for this write.
            this.skipPropChange = true;
            this.getModel().setValue("datadate", date);
            this.skipPropChange = false;
        }else {
            // Any way other than "bei", including an empty import way, uses getLastDay with an
            // offset of 1, and the result is truncated to a whole day the same way.
            Date yesterday = DateUtils.getLastDay(new Date(), 1);
            final Date date = DateUtils.stringToDate(DateUtils.formatString(yesterday, "yyyy-MM-dd"), "yyyy-MM-dd");
            this.skipPropChange = true;
            this.getModel().setValue("datadate",date);
            this.skipPropChange = false;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Resetting the flag before returning means only one event is swallowed, so later user
        // edits are handled normally.
        if (skipPropChange){
            skipPropChange = false;
            return;
        }

        String key = e.getProperty().getName();
        switch (key){
            /*导入方式变化，带出数据日期*/
            case "importway":
                this.setBizDateByBizType();
                break;
            /*组织变化，清空银行账户*/
            case "org":
                // Clears the account whenever org changes. The change event this raises matches no
                // case below, so it does nothing further.
                this.getModel().setValue("bankaccount", null);
                break;
            /*数据日期 更新为日期格式时间 yyyy-MM-dd*/
            case "datadate":
                final Object datadate = this.getModel().getValue("datadate");
                // A cleared date only raises a notification; the field stays empty and
                // beforeDoOperation blocks confirm until it is filled.
                if (null == datadate){
                    this.getView().showErrorNotification(ResManager.loadKDString("请填写数据日期。", "BankDraftsSaveValidator_1_2", "tmc-cdm-business"));
                    return;
                }
                Date date = DateUtils.stringToDate(DateUtils.formatString((Date) datadate, "yyyy-MM-dd"), "yyyy-MM-dd");
                this.skipPropChange = true;
                // This write fires propertyChanged again when it changes the date; the flag set
                // above makes that nested call return without truncating the date a second time.
                this.getModel().setValue("datadate",date);
                this.skipPropChange = false;
                break;
        }

    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();

        /*检查是否已存在该账户、该数据日期的汇票盘点数据 且 盘点状态为 “已盘点”*/
        if ("confirmop".equals(operateKey)){
            // Account and date are checked here because the query below filters on both, and the
            // bank account id is read from this object.
            DynamicObject bankaccount = (DynamicObject)this.getModel().getValue("bankaccount");
            if (null == bankaccount){
                this.getView().showErrorNotification(ResManager.loadKDString("请填写银行账号。", "BankDraftsSaveValidator_1_1", "tmc-cdm-business"));
                args.setCancel(true);
                return;
            }
            final Date datadate = (Date)this.getModel().getValue("datadate");
            if (null == datadate){
                this.getView().showErrorNotification(ResManager.loadKDString("请填写数据日期。", "BankDraftsSaveValidator_1_2", "tmc-cdm-business"));
                args.setCancel(true);
                return;
            }

            // Matches drafts with the same account id and exact date where at least one entry has
            // inventory status "B". Any match, even one, cancels the confirm.
            final DynamicObjectCollection bankDraftsDb = QueryServiceHelper.query("cdm_bankdrafts",
                    "id,bankaccount,datadate,bankdraftentry.e_inventorystatus",
                    new QFilter[]{
                            new QFilter("bankaccount", "=", bankaccount.getLong("id")),
                            new QFilter("datadate", "=", datadate),
                            new QFilter("bankdraftentry.e_inventorystatus", "=", "B")
                    });
            if (EmptyUtil.isNoEmpty(bankDraftsDb)){

                String bankAccName = bankaccount.getString("name");
                String dateStr = DateUtils.formatString(datadate, "yyyy-MM-dd");
                // The message names the account by its name field and gives the date as
                // yyyy-MM-dd as formatString produces it.
                this.getView().showErrorNotification(String.format
                        (ResManager.loadKDString("不能重复维护已盘点的数据：银行账户“%1$s”，数据日期“%2$s”。", "BankDraftsSaveValidator_1", "tmc-cdm-business"),
                                bankAccName, dateStr));
                args.setCancel(true);
            }

        }

    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();

        // 北金导入：执行北金汇票查询操作；其他方式：返回参数给父页面
        if ("confirmop".equals(operateKey)){

            // A failed or cancelled confirm leaves the dialog open and does nothing here.
            if (e.getOperationResult().isSuccess()){
                String importWay = (String) this.getModel().getValue("importway");
                if ("bei".equals(importWay)){
                    // Passing true to getDataEntity hands the full current form data to the
                    // operation, not only changed fields.
                    final DynamicObject dataDy = this.getModel().getDataEntity(true);
                    OperationResult operationResult = OperationServiceHelper.executeOperate("querybeidrafts", "cdm_importbankdata", new DynamicObject[]{dataDy}, OperateOption.create());

                    // When the operation returns no result, nothing is shown and the dialog stays
                    // open.
                    if (EmptyUtil.isNoEmpty(operationResult)) {
                        if (operationResult.isSuccess()){
                            ParamMap paramMap = new ParamMap();
                            paramMap.put("dataSource", "bei");
                            this.getView().returnDataToParent(paramMap);
                            // The parent only receives dataSource "bei", so it must get the
                            // imported drafts from the operation, not from this map.
                            this.getView().close();
                        }else {
                            // 提取校验结果并提示
                            ValidateResultCollection validateResult = operationResult.getValidateResult();
                            // Every error info of every validation error is collected, and entries
                            // that are empty are skipped.
                            List<ValidateResult> validateErrors = validateResult.getValidateErrors();

                            StringJoiner stringJoiner = new StringJoiner("\r\n");
                            for (ValidateResult validateError : validateErrors) {
                                List<OperateErrorInfo> allErrorInfos = validateError.getAllErrorInfo();
                                for (OperateErrorInfo errorInfo : allErrorInfos) {
                                    if (EmptyUtil.isNoEmpty(errorInfo)) {
                                        stringJoiner.add(errorInfo.getMessage());
                                    }
                                }
                            }
                            // A notification appears only when at least one message was collected,
                            // so a failure with no messages closes nothing and shows nothing.
                            if (EmptyUtil.isNoEmpty(stringJoiner.toString())){
                                this.getView().showErrorNotification(stringJoiner.toString());
                            }
                        }
                    }


                }else {

                    // 返回给父页面 组织、银行账号、数据日期等
                    ParamMap paramMap = new ParamMap();
                    final DynamicObject orgDy = (DynamicObject) this.getModel().getValue("org");
                    final DynamicObject bankaccount = (DynamicObject)this.getModel().getValue("bankaccount");
                    final Date datadate = (Date)this.getModel().getValue("datadate");
                    // biztype is read and passed through as it is; this plugin never sets it.
                    String biztype = (String)this.getModel().getValue("biztype");

                    paramMap.put("dataSource", "import");
                    paramMap.put("biztype", biztype);
                    // Ids are sent as strings and the date as a yyyy-MM-dd string, so the parent
                    // gets only plain text values. The bank account and date were checked in
                    // beforeDoOperation before confirm could succeed.
                    paramMap.put("orgid", orgDy.getString("id"));
                    paramMap.put("bankaccid", bankaccount.getString("id"));
                    paramMap.put("bankaccid", bankaccount.getString("id"));
                    paramMap.put("datadate", DateUtils.formatString(datadate, "yyyy-MM-dd"));
                    this.getView().returnDataToParent(paramMap);
                    this.getView().close();
                }

            }

        }

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String property = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
        switch (property){
            case "org":
                // The application id comes from this view's show parameter, so the permission
                // lookup is scoped to whichever application opened the dialog.
                String appId = this.getView().getFormShowParameter().getAppId();
                List<Long> authorizedOrgId = TmcOrgDataHelper.getCacheUserPermission(
                        RequestContext.get().getCurrUserId(), appId, "cdm_bankdrafts", "47150e89000000ac");

                // When the permission lookup returns null, no filter is added and the picker keeps
                // its default list.
                if (authorizedOrgId != null) {
                    QFilter qFilter = new QFilter("id", "in", authorizedOrgId);
                    // Added to the filters the list already has, so it narrows the list further
                    // rather than replacing earlier filters.
                    showParameter.getListFilterParameter().getQFilters().add(qFilter);
                }
                break;
        }
    }
}
