/*
 * Drafts and the bills that carry them: the expiry date and sub-bill range of new drafts, the
 * refund check, and the cashier bills that pay or receive drafts.
 */
package kd.tmc.cdm.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import org.apache.commons.lang3.time.DateUtils;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcBotpHelper;

public class DraftHelper {

    /**
     * The ids of the bills of an entity that carry the draft, in a multi-select draft field
     * ("draftbill.fbasedataid") when isMulDraft, else in a plain "draftbill" field.
     */
    public static Collection<Long> getBillIds(Long draftId, boolean isMulDraft, String entity) {
        String field = isMulDraft ? "draftbill.fbasedataid" : "draftbill";
        return QueryServiceHelper.query(entity, "id", new QFilter[]{new QFilter(field, "=", draftId)}).stream()
                .map(row -> row.getLong("id")).distinct().collect(Collectors.toList());
    }

    /**
     * The error for received drafts that must first be taken in by a cashier's receipt
     * (cas_recbill) but were not: their bill numbers, or empty when all were.
     */
    public static String getNeedPreRecButNotErrorMsg(Map<Long, String> draftIdAndBillno, Set<Long> draftIds) {
        StringJoiner billnos = new StringJoiner(",");
        for (Long draftId : draftIds) {
            if (getBillIds(draftId, true, "cas_recbill").isEmpty()) {
                billnos.add(draftIdAndBillno.get(draftId));
            }
        }
        if (billnos.length() == 0) {
            return "";
        }
        return ResManager.loadKDString("票据%s未完成收款，不允许后续操作。", "DraftHelper_0", "tmc-cdm-common", billnos.toString());
    }

    /** An extra filter on the drafts offered for a trade; none is configured. */
    public static QFilter getSelectDraftExt() {
        return null;
    }

    private static final BigDecimal STANDARD_SUB_BILL_AMOUNT = new BigDecimal("0.01");

    /** The expiry date of a draft of this type issued on issueDate: the type's term in months later; null without a term. */
    public static Date dealDateByImport(DynamicObject draftBillType, Date issueDate) {
        if (draftBillType == null || issueDate == null || draftBillType.getInt("term") <= 0) {
            return null;
        }
        return DateUtils.addMonths(issueDate, draftBillType.getInt("term"));
    }

    /** Numbers the sub-bills of each splittable draft from 1, one sub-bill per standard amount (0.01 when unset). */
    public static void batchSetSubBillInfo(List<DynamicObject> bills) {
        for (DynamicObject bill : bills) {
            if (!bill.getBoolean("issplit")) {
                continue;
            }
            BigDecimal standard = bill.getBigDecimal("standardbillamount");
            if (standard.signum() <= 0) {
                standard = STANDARD_SUB_BILL_AMOUNT;
                bill.set("standardbillamount", standard);
            }
            long quantity = bill.getBigDecimal("amount").divide(standard, 0, RoundingMode.DOWN).longValue();
            bill.set("subbillquantity", quantity);
            bill.set("subbillstartflag", 1L);
            bill.set("subbillendflag", quantity);
            bill.set("subbillrange", "1-" + quantity);
        }
    }

    /** Whether every given draft may be refunded: audited and not refunded yet (payable drafts when isPayBill, else receivable). */
    public static boolean isRefund(Object[] draftIds, boolean isPayBill) {
        QFilter filter = new QFilter("id", "in", draftIds)
                .and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()))
                .and(new QFilter("isrefund", "!=", "1"));
        String entity = isPayBill ? "cdm_payablebill" : "cdm_receivablebill";
        return QueryServiceHelper.query(entity, "id", filter.toArray()).size() == new HashSet<>(Arrays.asList(draftIds)).size();
    }

    /**
     * Ids of the cashier bills (entity) holding any of the given drafts; the list parameter is set
     * to list those bills.
     */
    public static Set<Long> getCasBillId(Object[] draftIds, String rpType, String entity, ListShowParameter parameter) {
        Set<Long> ids = new HashSet<>();
        for (Object draftId : draftIds) {
            ids.addAll(getBillIds((Long)draftId, true, entity));
        }
        parameter.setFormId("bos_list");
        parameter.setBillFormId(entity);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", ids));
        return ids;
    }

    /**
     * Opens the list of the status change bills made for the bill, its company filter defaulting
     * to their company.
     */
    public static void showModifyRecord(IFormView view, Long billId) {
        QFilter filter = new QFilter("entryentity.billsourceid", "=", billId);
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId("cdm_ebstatuschange");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.getListFilterParameter().getQFilters().add(filter);
        DynamicObject change = QueryServiceHelper.queryOne("cdm_ebstatuschange", "company", filter.toArray());
        if (change != null) {
            parameter.setCustomParam("srcbillcompanyid", change.getString("company"));
        }
        view.showForm(parameter);
    }

    /** Shows the receivable bills made from the sign-deal records the operation succeeded on. */
    public static void signDealTrackDown(IFormView view, OperationResult result) {
        trackDown(view, "cdm_receivablebill", new QFilter("sourcebillid", "in", result.getSuccessPkIds()));
    }

    /** Shows the receivable bills made from the received-draft records the operation succeeded on. */
    public static void recDealTrackDown(IFormView view, OperationResult result) {
        trackDown(view, "cdm_receivablebill", new QFilter("sourcebillid", "in", result.getSuccessPkIds()));
    }

    /** Shows the trade bills that carry the drafts the operation succeeded on. */
    public static void relationTrackDown(IFormView view, OperationResult result) {
        trackDown(view, "cdm_drafttradebill", new QFilter("entrys.draftbill", "in", result.getSuccessPkIds()));
    }

    /** Shows the rows of the entity that pass the filter as the documents a track-down found. */
    static void trackDown(IFormView view, String entity, QFilter filter) {
        List<Long> ids = QueryServiceHelper.query(entity, "id", filter.toArray()).stream()
                .map(row -> row.getLong("id")).distinct().collect(Collectors.toList());
        List<Tuple<String, List<Long>>> targets = new ArrayList<>();
        if (!ids.isEmpty()) {
            targets.add(new Tuple<>(entity, ids));
        }
        TmcBotpHelper.showTrackParameter(targets, view);
    }
}
