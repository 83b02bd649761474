/*
 * Fills the entry grid with audited receivable drafts that fall due, or whose pledge ends, within
 * a user-entered number of days, and converts each amount into a report currency. On a new form it
 * first copies the rate table and report currency from the cash-management init record of the
 * current org. If that org has none, it uses the first authorized org instead, and then runs the
 * query. The refresh button runs the query again. setDateBill drives the work: getBillDate builds
 * the data set, the two fields are checked, rates are fetched once per distinct currency, and all
 * rows are written in one batch.
 */
package kd.tmc.cdm.formplugin.index;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.common.enums.DraftBillStatusEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.DataSetHelper;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;

public class ExpiredWarnPlugin extends AbstractTmcBillEdit {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only the refresh button gets a click listener here, and click acts only on this key.
        addClickListeners("freshbutton");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        long curOrgId = RequestContext.get().getOrgId();
        // The returned record tells whether the current org has an init record at all; a null
        // result triggers the fallback below.
        DynamicObject initOrg = getModelSetValueForExratetable(curOrgId);
        if (EmptyUtil.isEmpty(initOrg)) {
            Long userId = RequestContext.get().getCurrUserId();
            // Only the first org id in the list is tried; if that org also has no init record,
            // both fields stay empty and setDateBill stops with a tip.
            List<Long> orgIdList = TmcOrgDataHelper.getNewAuthorizedBankOrgId(userId, "cdm", "cdm_report_expired_detail", "47150e89000000ac");

            if (EmptyUtil.isNoEmpty(orgIdList)) {
                getModelSetValueForExratetable(orgIdList.get(0));
            }
        }
        // Runs even when no init record was found, so the user still sees the tip about the empty
        // rate table or report currency.
        setDateBill();
    }

    /**
     * Copies the org's exchange-rate table and standard currency from cas_cashmgtinit into
     * ratetable and reportcurrency; when no record matches, the fields are left as they were and
     * null is returned.
     */
    private DynamicObject getModelSetValueForExratetable(Long orgId) {
        QFilter orgFilter = new QFilter("org", "=", orgId);
        DynamicObject initOrg = QueryServiceHelper.queryOne("cas_cashmgtinit", "exratetable,standardcurrency", orgFilter.toArray());
        if (initOrg != null) {
            getModel().setValue("ratetable", initOrg.get("exratetable"));
            getModel().setValue("reportcurrency", initOrg.get("standardcurrency"));
        }
        return initOrg;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        // The key is lowercased before the comparison, so a key with capitals still matches.
        String key = control.getKey().toLowerCase();
        if ("freshbutton".equals(key)) {
            setDateBill();
        }
    }

    private void setDateBill() {
        // The query runs, and the existing rows are deleted, before the field checks, so a failed
        // check leaves an empty grid rather than stale rows.
        DataSet allDs = getBillDate();
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        // Clearing first makes each refresh replace the rows instead of appending to them.
        model.deleteEntryData("entryentity");
        DynamicObject rateTable = (DynamicObject) getModel().getValue("ratetable");
        DynamicObject reportCurrency =(DynamicObject) getModel().getValue("reportcurrency");
        if (rateTable == null) {
            getView().showTipNotification(ResManager.loadKDString("汇率表不能为空。", "ExpiredWarnPlugin_1", "tmc-cdm-formplugin"));
            return;
        }
        if (reportCurrency == null ) {
            getView().showTipNotification(ResManager.loadKDString("报告币种不能为空。", "ExpiredWarnPlugin_2", "tmc-cdm-formplugin"));
            return;
        }

        // allDs is null when day is 0, and an empty result leaves the grid empty.
        if (null != allDs && !allDs.isEmpty()) {
            model.beginInit();
            TableValueSetter vs = new TableValueSetter(new String[0]);
            // A data set can be iterated only once, so it is copied: one copy yields the distinct
            // currencies and the other yields the rows.
            DataSet[] dataSets = DataSetHelper.copy(allDs);
            allDs = dataSets[0];
            // Grouping on currency gives each currency id once; for example, five rows in two
            // currencies produce a two-element list and two rate lookups.
            DataSet currencySet = dataSets[1].select("currency").groupBy(new String[]{"currency"}).finish();
            List<Long> currencyIds = new ArrayList<>(10);
            for (Row row : currencySet) {
                currencyIds.add(row.getLong("currency"));
            }
            Map<Long, BigDecimal> sourceCurrencyMap;
            try {
                // Looks up rates from each source currency to the report currency in the chosen
                // table at today's date; a KDBizException is shown as an error and no rows are
                // written.
                sourceCurrencyMap = TmcBusinessBaseHelper.getExChangeMapByTable(rateTable.getLong("id"),
                        currencyIds, reportCurrency.getLong("id"), new Date());
            } catch (KDBizException e) {
                getView().showErrorNotification(e.getMessage());
                model.endInit();
                return;
            }
            // Field order here must match the value order in every addRow array, e.g. org receives
            // company and type receives rptype.
            vs.addField("org", new Object[0]);
            vs.addField("billtype", new Object[0]);
            vs.addField("type", new Object[0]);
            vs.addField("billstatus", new Object[0]);
            vs.addField("billnumber", new Object[0]);
            vs.addField("createdate", new Object[0]);
            vs.addField("currency", new Object[0]);
            vs.addField("amount", new Object[0]);
            vs.addField("expireddate", new Object[0]);
            vs.addField("createname", new Object[0]);
            vs.addField("cangive", new Object[0]);
            vs.addField("promisename", new Object[0]);
            vs.addField("receiver", new Object[0]);
            vs.addField("amountofreportcur", new Object[0]);
            vs.addField("pledgeenddate", new Object[0]);
            int index = 0;
            for (Row row : allDs) {
                // amountofreportcur is the amount times the rate for the row's currency, e.g. 1000
                // at a rate of 0.14 gives 140; a row without a currency multiplies by zero.
                vs.addRow(new Object[]{row.get("company"),
                        row.get("draftbilltype"), row.get("rptype"),
                        row.get("draftbillstatus"), row.get("draftbillno"), row.get("issuedate"),
                        row.get("currency"), row.get("amount"), row.get("draftbillexpiredate"),
                        row.get("drawername"), row.get("istransfer"), row.get("acceptername"), row.get("receivername"), row.getBigDecimal("amount").multiply(EmptyUtil.isNoEmpty(row.getLong("currency")) ? sourceCurrencyMap.get(row.getLong("currency")) : BigDecimal.ZERO),
                        row.get("pledgeenddate")});
                // Stops after 100000 rows, so a larger result is cut off in data-set order.
                if (++index >= 100000) {
                    break;
                }
            }
            model.batchCreateNewEntryRow("entryentity", vs);
            model.endInit();
            getView().updateView("entryentity");
        }
    }

    /**
     * Returns null and shows a tip when day is 0. Otherwise it unions two queries on
     * cdm_receivablebill, both limited to audited bills of companies the user is authorized for on
     * payable or receivable bills. The first takes registered or collocated drafts whose expiry
     * date is within the limit, sorted by expiry. The second takes pledged drafts whose pledge end
     * date is within the limit, sorted by pledge end.
     */
    private DataSet getBillDate() {
        int day = (Integer) getModel().getValue("day");
        if (day == 0) {
            getView().showTipNotification(ResManager.loadKDString("请输入到期天数。", "ExpiredWarnPlugin_0", "tmc-cdm-formplugin"));
            return null;
        } else {

            String appId = getModel().getDataEntityType().getAppId();
            Long userPK = RequestContext.get().getCurrUserId();
            Set<Long> orgs = new HashSet<>(16);

            // A set merges the org ids for both bill types, so an org authorized for both appears
            // once.
            orgs.addAll(TmcOrgDataHelper.getAuthorizedBankOrgId(userPK, appId, "cdm_payablebill", "47150e89000000ac"));
            orgs.addAll(TmcOrgDataHelper.getAuthorizedBankOrgId(userPK, appId, "cdm_receivablebill", "47150e89000000ac"));
            // The limit is today moved by getNextDay with day; only an upper bound is set, so
            // drafts whose date has already passed are included too.
            QFilter filters = new QFilter("draftbillexpiredate", "<=", DateUtils.getNextDay(new Date(), day));
            QFilter filters_pledge = new QFilter("pledgeenddate", "<=", DateUtils.getNextDay(new Date(), day));
            QFilter statusFilters = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
            QFilter billFilters = new QFilter("draftbillstatus", "in", new String[]{DraftBillStatusEnum.REGISTERED.getValue(), DraftBillStatusEnum.COLLOCATED.getValue()});
            QFilter billFiltersOfPledge = new QFilter("draftbillstatus", "=", DraftBillStatusEnum.PLEDGED.getValue());

            QFilter orgFilter = new QFilter("company", "in", orgs);
            DataSet recBillDs = QueryServiceHelper.queryDataSet("ExpiredWarnPlugin.recBillDs", "cdm_receivablebill", getFields(), new QFilter[]{orgFilter, statusFilters, filters, billFilters}, "draftbillexpiredate");
            DataSet pledgeBillDs = QueryServiceHelper.queryDataSet("ExpiredWarnPlugin.pledgeBillDs", "cdm_receivablebill", getFields(), new QFilter[]{orgFilter, statusFilters, filters_pledge, billFiltersOfPledge}, "pledgeenddate");
            // Pledge rows follow the expiring rows; the two queries filter on different draft
            // statuses.
            return  recBillDs.union(pledgeBillDs);

        }
    }

    /**
     * Both queries must use the same field list because union needs matching columns.
     */
    private String getFields() {
        return "company,draftbilltype,rptype,draftbillstatus,draftbillno,issuedate,currency,amount,draftbillexpiredate,istransfer,drawername,receivername,acceptername,pledgeenddate";
    }
}
