/*
 * Drives the trade bill form through FormHost scripts and compares the lines a user would see with
 * expected lists. Each test loads tpledit.json into a cleared store and logs in as user 100 of a
 * chosen org. It then sends commands in order, so each expectation depends on the state earlier
 * commands left on the same form. run builds the script head and filters the output, keeping its
 * printed order.
 */
package kd.tmc.cdm.formplugin.tradebill;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import host.FormHost;

class TradeBillTplEditTest {
    /** Runs the script on the trade-bill data as user 100 of org ORG, keeping the lines that start with one of KEEP. */
    private static List<String> run(int org, List<String> keep, String... lines) {
        // FormHost.run starts on an empty store as user 0, so these two lines must come first. A
        // failing command becomes a "failed: " line instead of stopping the script. Matching is by
        // startsWith: "enable: bank " with its trailing space keeps "enable: bank false" but not
        // lines for fields whose key only begins with bank.
        return FormHost.run("data src/test/resources/tpledit.json\nuser 100 " + org + "\n" + String.join("\n", lines)).stream()
                .filter(line -> keep.stream().anyMatch(line::startsWith)).collect(Collectors.toList());
    }

    /**
     * Covers every kind of user-facing line; "show" also keeps the "showform:" lines, since
     * startsWith matches both.
     */
    private static final List<String> USER_LINES = Arrays.asList("tip:", "error", "failed", "confirm", "showform", "pick", "close", "show", "f7");

    /**
     * Start of the line printed when the draft picker opens as a modal list; tests append the
     * filter, caption, params and callback id.
     */
    private static final String PICKER = "showform: cdm_draftbillf7 status=ADDNEW showtype=Modal list=cdm_draftbillf7 filter=";

    @Test
    void layoutFollowsTradeTypeDraftTypeAndPartyTypes() {
        // Bills 301, 302 and 303 open in edit status because an id is given. 301 lists eleven
        // trade types and its picker excludes draft 201. 302 offers six and shows the pledgee
        // fields. Payinterest bill 303 disables tradetype, rptype and drafttype and limits its
        // picker to ids 0 and 205.
        assertEquals(List.of(
                "enable: bank false", "enable: bank false",
                "combo: tradetype endorse,discount,pledge,collect,payoff,trusteeship,redeem,retrieve,refund,billsplit,payinterest",
                "showform: cdm_draftbillf7 status=ADDNEW showtype=Modal list=cdm_draftbillf7 filter=currency = 1 and billpool is null or (billpool = 0)"
                        + " and company in 1 and draftbilltype in 10 and id not in [201] and billstatus = C and availableamount > 0"
                        + " and rptype = receivebill and draftbillstatus in [registered, collocated] and istransfer = 1"
                        + " caption=收票登记 params={\"tradeType\":\"endorse\"} callback=selectdraft",
                "visible: pledgeeaccounttext,pledgeetext true", "enable: bank true", "enable: bank true",
                "combo: tradetype endorse,pledge,collect,payoff,redeem,refund", "visible: payeetypetext false",
                "visible: pledgeeaccounttext,pledgeetext true", "show: pledgeetypebase=bd_finorginfo rptype=receivebill",
                "visible: drawerbank true", "mustinput: bankaccount true", "enable: bank true", "enable: bank true",
                "combo: tradetype endorse,discount,pledge,collect,payoff,trusteeship,redeem,retrieve,refund,billsplit,payinterest",
                "enable: tradetype false", "enable: rptype false", "enable: drafttype false",
                "showform: cdm_draftbillf7 status=ADDNEW showtype=Modal list=cdm_draftbillf7 filter=id in [0, 205]"
                        + " caption=开票登记 params={\"tradeType\":\"payinterest\"} callback=selectdraft"),
                run(1, List.of("combo", "showform", "show", "enable: bank ", "visible: pledgeeaccounttext",
                        "visible: drawerbank ", "enable: tradetype", "enable: rptype", "enable: drafttype", "mustinput: bankaccount",
                        "visible: payeetypetext"),
                        "open cdm_drafttradebill 301", "op selectdraft",
                        "open cdm_drafttradebill 302", "show pledgeetypebase rptype",
                        "open cdm_drafttradebill 303", "op selectdraft"));
    }

    @Test
    void draftsArePickedFromTheFilteredListWithTheirChecks() {
        // The filter has no currency term yet; the later billsplit filter starts with "currency =
        // 1" once draft 206 has filled the currency.
        String endorse = "billpool is null or (billpool = 0) and company in 2 and draftbilltype in 10 and billstatus = C"
                + " and availableamount > 0 and rptype = receivebill and draftbillstatus in [registered, collocated] and istransfer = 1";
        // Before company is set, selectdraft only shows a tip. Picking 207 prints the close line
        // before the failure because FormHost closes the picker first and then runs the callback,
        // which throws. Picking 206 gives amount 2000 and currency 1. Switching to billsplit asks
        // for a confirm, after which the picker excludes 206, and picking two drafts is rejected.
        assertEquals(List.of("tip: 请先填写资金组织。",
                PICKER + endorse + " caption=收票登记 params={\"tradeType\":\"endorse\"} callback=selectdraft",
                "pick cdm_draftbillf7: " + endorse + " -> 206 D206, 207 D207",
                "close: cdm_draftbillf7", "failed: pick 207: kd.bos.exception.KDBizException: 票据R207未完成收款，不允许后续操作。",
                PICKER + endorse + " caption=收票登记 params={\"tradeType\":\"endorse\"} callback=selectdraft",
                "close: cdm_draftbillf7", "show: currency=1 amount=2000 draftcount=1",
                "confirm: 更换选中票据将清空拆分票据列表，是否继续？ [CONFIRM_SELECTDRAFT_CALLBACK]",
                PICKER + "currency = 1 and billpool is null or (billpool = 0) and company in 1 and draftbilltype in 10 and id not in [206]"
                        + " and billstatus = C and availableamount > 0 and issplit = 1 and subbillquantity > 1 and draftbillstatus = registered"
                        + " and amount > 0 and rptype = receivebill and draftbillstatus in [registered]"
                        + " caption=收票登记 params={\"tradeType\":\"billsplit\"} callback=selectdraft",
                "close: cdm_draftbillf7", "failed: pick 204 208: kd.bos.exception.KDBizException: 票据拆分只能选择一条票据"),
                run(2, USER_LINES, "open cdm_drafttradebill new", "op selectdraft",
                        "set tradetype endorse", "set company 2", "set drafttype 10", "op selectdraft", "pick", "pick 207",
                        "op selectdraft", "pick 206", "show amount draftcount currency",
                        "set tradetype billsplit", "set company 1", "op selectdraft", "confirm yes", "pick 204 208"));
    }

    @Test
    void rowChangesKeepTotalsAndAmountsWithinTheDraft() {
        // Drafts 201 and 202 total 14000. Row 1 values 6000 and 0.001 fall outside the error's
        // 0.01 to 5000 range. 3000 gives 13000, so row 1 held 4000 and row 0 held 10000 (14000 −
        // 4000 + 3000). Draft 204 in row 1 gives 20000, and clearing it raises an error and counts
        // only row 0. Deleting the last row clears drafttype and currency and zeroes the totals.
        assertEquals(List.of(PICKER + "billpool is null or (billpool = 0) and company in 1 and draftbilltype in 10 and billstatus = C"
                        + " and availableamount > 0 and rptype = receivebill and draftbillstatus in [registered, collocated, pledged]"
                        + " caption=收票登记 params={\"tradeType\":\"collect\"} callback=selectdraft",
                "close: cdm_draftbillf7", "show: amount=14000 collection=14000 draftcount=2",
                "error: 子票包金额修改范围在 0.01 ~ 5000之间。", "error: 子票包金额修改范围在 0.01 ~ 5000之间。",
                "show: amount=13000 draftcount=2",
                "show: amount=20000 draftcount=2",
                "error: 请先选择票据。", "show: amount=10000 draftcount=1",
                "show: drafttype=10 currency=1 amount=10000 draftcount=1",
                "show: drafttype= currency= amount=0 draftcount=0"),
                run(1, USER_LINES, "open cdm_drafttradebill new", "set tradetype collect", "set company 1", "set drafttype 10",
                        "op selectdraft", "pick 201 202", "show amount draftcount collection",
                        "set billamt 6000 1", "set billamt 0.001 1", "set billamt 3000 1", "show amount draftcount",
                        "set draftbill 204 1", "show amount draftcount",
                        "set draftbill \"\" 1", "show amount draftcount",
                        "delrow entrys 1", "show amount draftcount currency drafttype",
                        "delrow entrys 0", "show amount draftcount currency drafttype"));
    }

    @Test
    void headerChangesResetOrNarrowTheirFields() {
        // Discount sets rptype paybill, billtype 1002 and agreerate 100. Billtype 2000 turns up as
        // collect with 1004, and 1001 as endorse. This collect picker also requires
        // draftbilltranstatus = success. Account 51 fills recbody 31 and currency 1, currency 2
        // clears the account and recbody, and drafttype 12 clears the picked drafts and the
        // currency.
        assertEquals(List.of("show: tradetype=discount rptype=paybill billtype=1002 agreerate=100 iseditdiscountentry=true",
                "show: tradetype=collect billtype=1004", "show: tradetype=endorse billtype=1001",
                PICKER + "billpool is null or (billpool = 0) and company in 1 and draftbilltype in 10 and billstatus = C"
                        + " and availableamount > 0 and rptype = receivebill and draftbillstatus in [registered, collocated, pledged]"
                        + " and draftbilltranstatus = success caption=收票登记 params={\"tradeType\":\"collect\"} callback=selectdraft",
                "close: cdm_draftbillf7", "f7 bankaccount: acctstatus in [normal, freeze] and company = 1 -> 51 Head CNY",
                "show: currency=1 recbody=31", "show: bankaccount= recbody=",
                "show: drafttype=12 currency= amount=0 draftcount=0"),
                run(1, USER_LINES, "open cdm_drafttradebill new", "set tradetype discount",
                        "show tradetype billtype rptype agreerate iseditdiscountentry",
                        "set billtype 2000", "show tradetype billtype", "set billtype 1001", "show tradetype billtype",
                        "set tradetype collect", "set company 1", "set drafttype 10", "op selectdraft", "pick 201",
                        "f7 bankaccount", "set bankaccount 51", "show recbody currency",
                        "set currency 2", "show bankaccount recbody",
                        "set drafttype 12", "show drafttype amount draftcount currency"));
    }
}
