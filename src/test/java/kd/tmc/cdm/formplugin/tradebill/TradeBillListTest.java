/*
 * Exercises the trade bill list: submit confirms, unaudit of bills with vouchers, the rules for
 * confirming completion, and the forms opened after operations. The run helper loads the fixture,
 * opens the list and maps each printed line to the first expected entry it starts with. Expected
 * entries can therefore be prefixes that stop before a date printed in zone-dependent millis.
 * Lines that match no entry are dropped unless they start with failed.
 */
package kd.tmc.cdm.formplugin.tradebill;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.FormHost;

class TradeBillListTest {
    /** The lines that start with one of the expected ones (dates print as zone-dependent millis), and failures. */
    private static List<String> run(List<String> expected, String... lines) {
        List<String> out = FormHost.run("data src/test/resources/tradebill.json\nlist cdm_drafttradebill_list\n" + String.join("\n", lines));
        // Since unmatched lines are dropped, a test proves that nothing else was printed only by
        // listing a broad prefix, such as showform:, that any extra line would match.
        return out.stream().filter(l -> l.startsWith("failed") || expected.stream().anyMatch(l::startsWith))
                .map(l -> expected.stream().filter(l::startsWith).findFirst().orElse(l)).toList();
    }

    @Test
    void discountSubmitAsksAndAYesSubmitsWithoutTheChecksAndVoucherBillsAskBeforeUnaudit() {
        // Submitting 9 and 10 first asks about the interest-editing switch, then asks once more
        // with a single confirm that names each bill's own problem. After yes both become B. The
        // unaudit of 13 asks because of its voucher, and after yes it stays A. Submitele on 10
        // runs beforesubmitele before submitele.
        List<String> expected = List.of(
                "confirm: 打开编辑利息明细开关才能完成提交电票在线贴现，是否继续？ [CONFIRM_SUBMIT_DISCOUNT_CALLBACK]",
                "confirm: (TB009;\r\n)单据浦发银行电票直连贴现必须维护交易合同号，是否继续？(TB010;\r\n)实付贴现利息与贴现试算结果不一致，是否继续？"
                        + " [CONFIRM_SUBMITBILLTRADELIST_CALLBACK]",
                "confirm: 单据“TB013;\r\n”已经生成凭证，是否继续反审核？ [CONFIRM_UNAUDITBILLTRADELIST_CALLBACK]",
                "op: beforesubmitele [10]", "op: submitele [10]",
                "cdm_drafttradebill 9: billstatus=B", "cdm_drafttradebill 10: billstatus=B", "cdm_drafttradebill 13: billstatus=A");
        assertEquals(expected, run(expected, "select 9 10", "op submit", "confirm yes",
                "select 13", "item tblunaudit", "confirm yes", "select 10", "op submitele", "store cdm_drafttradebill billstatus"));
    }

    @Test
    void confirmCompletionRefusesUnauditedBillsAndDatesQualifyingEndorseBills() {
        // TB001 is not audited and is refused. Bill 2 is saved directly. Bill 11 first asks for a
        // finish date, and closing with a date stores it before drawbillsave. Bills 12 and 15 come
        // from signed electronic drafts and ask first. After yes, 12 opens the date form, while 15
        // is saved directly.
        List<String> expected = List.of("tip: 单据 TB001:单据状态只有已审核状态才允许确认完成", "op: drawbillsave [2]",
                "showform: cdm_bizfinishdate status=ADDNEW showtype=Modal params={\"bizdate\":", "op: drawbillsave [11]",
                "cdm_drafttradebill 11: bizfinishdate=2027-02-01",
                "confirm: 已选票据\"5004\"为电票签收票据，可通过直连完成背书，请确认是否手动执行确认完成？ [CONFIRM_DRAWBILL_ELE_SOURCE_LIST_CALLBACK]",
                "showform: cdm_bizfinishdate status=ADDNEW showtype=Modal params={\"bizdate\":",
                "confirm: 已选票据\"5004\"为电票签收票据，可通过直连完成背书，请确认是否手动执行确认完成？ [CONFIRM_DRAWBILL_ELE_SOURCE_LIST_CALLBACK]",
                "op: drawbillsave [15]");
        assertEquals(expected, run(expected, "select 1", "item bar_drawbill", "select 2", "item bar_drawbill",
                "select 11", "item bar_drawbill", "close {\"finishdate\":\"2027-02-01\"}", "store cdm_drafttradebill bizfinishdate",
                "select 12", "item bar_drawbill", "confirm yes", "close", "select 15", "item bar_drawbill", "confirm yes"));
    }

    @Test
    void afterOperationsTrackDealsOpenTheWriteOffAndTrackTheCashierBills() {
        // Relationtrackdown lists deal 81. The write-off form gets both bills, with billids
        // written as a reference to the same set as tradebillidSet. Its org, banks and currency
        // come from the bills, and the entry stops before the date. The receipt side lists cashier
        // bill 61, and the payment side finds nothing related.
        List<String> expected = List.of("showform: bos_list status=ADDNEW showtype=MainNewTabPage list=cdm_electronic_rec_deal filter=id in [81]",
                "showform: cas_manualwriteoff status=ADDNEW showtype=MainNewTabPage params={\"tradebillidSet\":[9,10],"
                        + "\"sourcebill\":\"cdm_drafttradebill\",\"billids\":{\"$ref\":\"$.tradebillidSet\"},\"filter_org\":1,\"filter_accountbank\":[52,51],"
                        + "\"filter_currency\":[1],\"fitler_direction\":\"rec\",\"bizstartdate\":",
                "showform: bos_list status=ADDNEW showtype=MainNewTabPage list=cas_recbill filter=id in [61]", "tip: 没有关联的单据。");
        assertEquals(expected, run(expected, "select 10", "op relationtrackdown", "select 9 10", "op beforewriteoff",
                "select 10", "op trackwriteoffrec", "op trackwriteoffpay"));
    }

    @Test
    void confirmCompletionOfAnEndorseBillWhoseCompanyHasNoStoredParametersAsksNoDate() {
        // The showform: and tip: prefixes are listed only to catch a date dialog or a tip. Since
        // each matched line prints as its prefix, equality with the single drawbillsave line
        // proves neither came.
        assertEquals(List.of("op: drawbillsave [14]"),
                run(List.of("op: drawbillsave [14]", "showform:", "tip:"), "select 14", "item bar_drawbill"));
    }
}
