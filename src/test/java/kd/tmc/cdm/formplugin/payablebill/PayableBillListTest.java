/*
 * Exercises the payable bill list form: the cache of searched orgs, toolbar items that refuse
 * wrong selections or states, the three-step void, and what follows certain operations. The run
 * helper loads the list fixture and opens the list before the given commands, so every script
 * starts with no selection. A select command stays in force for the item and op commands after it,
 * until another select or a reopened list replaces it. Two tests compare only slices of the
 * output, taken by index.
 */
package kd.tmc.cdm.formplugin.payablebill;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.FormHost;

class PayableBillListTest {
    /**
     * The fixture load and the list open go in front of the caller's commands, one command per
     * line; the result holds every printed line in order.
     */
    private static List<String> run(String... lines) {
        return FormHost.run("data src/test/resources/payablebill-list.json\nlist cdm_payablebill_list\n" + String.join("\n", lines));
    }

    @Test
    void listsPayableBillsOnlyAndRemembersTheSearchedOrgs() {
        // The cache entry is read before and after a search on org 2. The list is then reopened
        // with isquerydefault=no and its rows are printed again.
        List<String> lines = run("cache __KEY_FILTERORGS_", "search org.id=2", "rows", "cache __KEY_FILTERORGS_",
                "list cdm_payablebill_list isquerydefault=no", "rows");
        // Before the search the cache is empty. The search shows only bill 102, the paybill row of
        // org 2, and afterwards the cache holds org 2.
        assertEquals(List.of("cache __KEY_FILTERORGS_: []",
                "row 102: billno=P002 rptype=paybill billstatus=C org=2", "cache __KEY_FILTERORGS_: [2]"), lines.subList(0, 3));
        // Indices 6 and 7 are the last two rows of the reopened list: with isquerydefault=no the
        // receivebill row R001 is listed as well as paybill P004.
        assertEquals(List.of("row 104: billno=P004 rptype=paybill billstatus=C org=1",
                "row 105: billno=R001 rptype=receivebill billstatus=C org=1"), lines.subList(6, 8));
    }

    @Test
    void toolbarGuards() {
        // Only the first 18 printed lines are compared. Deposit: bill 101, which has no deposit
        // amount, gets a tip, and after a yes to the existing-deposit confirm the operation runs
        // for 102. Background info: a selection that includes 104 is refused, while for 101 and
        // 102 the dialog's date is stored on both and 103 to 105 keep their values. Then come the
        // tips for multiple rows, no row and no prepared bill, and the unaudit confirm for two
        // bills with vouchers. After yes, status A still refuses and 101 stays A.
        assertEquals(List.of("op: suretyconfigm [101]", "tip: 请先维护保证金金额后再存入保证金。",
                "confirm: 已经存在保证金存入记录，是否继续存入保证金？ [surety_in]", "op: suretyconfigm [102]",
                "tip: 已审核状态且未提供背景材料的票据才能操作提供背景材料。",
                "showform: cdm_providebackgroundinfo status=ADDNEW showtype=Modal callback=cdm_providebackgroundinfo",
                "close: cdm_providebackgroundinfo",
                "cdm_payablebill 101: backgroundinfo=true backgroundinfodate=2026-12-01",
                "cdm_payablebill 102: backgroundinfo=true backgroundinfodate=2026-12-01",
                "cdm_payablebill 103: backgroundinfo=false backgroundinfodate=",
                "cdm_payablebill 104: backgroundinfo=true backgroundinfodate=",
                "cdm_payablebill 105: backgroundinfo=false backgroundinfodate=",
                "tip: 不支持多选，请只选择一行数据。", "tip: 请选择一行数据。", "tip: 请至少选择一个需要关联的应付票据。",
                "confirm: 单据“P001;\r\nP002;\r\n”已经生成凭证，是否继续反审核？ [CONFIRM_UNAUDITBILLLIST_CALLBACK]",
                "error: bill status A does not allow unaudit", "cdm_payablebill 101: billstatus=A"),
                run("select 101", "item tblsuretybill", "select 101 103", "item tblsuretybill",
                        "select 102", "item tblsuretybill", "confirm yes",
                        "select 101 104", "item providebginfo", "select 101 102", "item providebginfo",
                        "close {\"bgInfoDate\":\"2026-12-01\",\"bgInfoTransferee\":\"East-Trading\"}",
                        "store cdm_payablebill backgroundinfo backgroundinfodate", "item tbldraftinfoedit",
                        "list cdm_payablebill_list", "item tblunaudit", "item relatedprebill",
                        "select 101 102 103", "item tblunaudit", "confirm yes", "store cdm_payablebill billstatus").subList(0, 18));
    }

    @Test
    void voidsInThreeStepsWithTheReasonAsAnOption() {
        // The same confirm is expected twice: answered no, nothing is done; answered yes, the void
        // goes on to the reason dialog.
        String confirm = "confirm: P001来源于出纳，确定要作废吗？ [INVALID_CONFIRM]";
        // Pressing OK without a reason gives the empty-reason error and keeps the dialog open.
        // With a reason set, the dialog returns it, and invalid runs for both bills with the
        // reason as an option. For 102 alone the dialog is closed without OK, so no invalid op
        // follows.
        assertEquals(List.of(confirm, confirm, "op: confirminvalid [101, 102]",
                "showform: cdm_invalidreason status=ADDNEW showtype=Modal callback=confirminvalid_closecallback",
                "error: 作废原因不能为空。", "return: {\"invalidreason\":\"duplicate\"}", "close: cdm_invalidreason",
                "op: invalid [101, 102] invalidreason=duplicate",
                "op: confirminvalid [102]",
                "showform: cdm_invalidreason status=ADDNEW showtype=Modal callback=confirminvalid_closecallback",
                "close: cdm_invalidreason"),
                run("select 101 102", "item invalid", "confirm no", "item invalid", "confirm yes", "click btnok",
                        "set invalidreason duplicate", "click btnok", "select 102", "item invalid", "close"));
    }

    @Test
    void afterOperationsPushTradeBillsAndOpenForms() {
        // Remit and payinterestdeal each push a trade bill, with trade types payoff and
        // payinterest. Drawbillsave reports success. Modifydata reopens the bill in a new tab with
        // the modifydata parameter. Accepterguarantee opens the guarantee form with both ids.
        // Viewing cashier bills lists bill 801 for 101, while bill 104 is refused a refund and has
        // no cashier bills.
        assertEquals(List.of("op: remit [101]", "op: pushtradebill [101] tradeType=payoff",
                "op: payinterestdeal [101]", "op: pushtradebill [101] tradeType=payinterest",
                "op: drawbillsave [101]", "success: 确认出票成功",
                "op: modifydata [101]",
                "showform: cdm_payablebill status=ADDNEW showtype=MainNewTabPage pk=101 params={\"modifydata\":true}",
                "close: cdm_payablebill",
                "op: accepterguarantee [101, 102]", "showform: cdm_guarantee_discount status=ADDNEW showtype=MainNewTabPage"
                        + " params={\"biztype\":\"accepterguarantee\",\"billIds\":[101,102]}",
                "showform: bos_list status=ADDNEW showtype=MainNewTabPage list=cas_paybill filter=id in [801]",
                "error: 所选票据不允许退票。", "tip: 下游不存在出纳单据。"),
                run("select 101", "op remit", "op payinterestdeal", "op drawbillsave", "op modifydata", "close",
                        "select 101 102", "op accepterguarantee", "item viewcaspaybills",
                        "select 104", "op refund", "item viewcaspaybills"));
    }

    @Test
    void guaranteeOperationsNeedAuditedBillsInTheRightGuaranteeState() {
        // P002 already has the guarantee, P001 has none to cancel, and P003 is not audited, so
        // each of these is refused with its bill number in the tip.
        assertEquals(List.of("tip: 请选择一行数据。", "op: guarantee []",
                "showform: cdm_guarantee_discount status=ADDNEW showtype=MainNewTabPage params={\"biztype\":\"guarantee\",\"billIds\":[]}",
                "tip: 票据“P002”已办理该保证。", "tip: 票据“P001”未办理该保证，不能取消。",
                "tip: 票据“P003”未审核，不能办理保证。"),
                run("op guarantee", "select 101 102", "op guarantee", "op unguarantee", "select 101 103", "op accepterguarantee"));
    }

    @Test
    void suretyReleaseOfOneBillOpensTheReleaseBillItStored() {
        // For one bill the release operation stores a release bill whose source type and id point
        // back to bill 101 and opens it for editing. For two bills the operation runs but opens no
        // form.
        assertEquals(List.of("op: suretyunconfirm [101]",
                "showform: fbd_suretyreleasebill status=EDIT showtype=MainNewTabPage pk=100004",
                "fbd_suretyreleasebill 100004: sourcebilltype=cdm_payablebill sourcebillid=101", "op: suretyunconfirm [101, 102]"),
                run("select 101", "op suretyunconfirm", "store fbd_suretyreleasebill sourcebilltype sourcebillid",
                        "select 101 102", "op suretyunconfirm"));
    }
}
