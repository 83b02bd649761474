/*
 * Covers the cheque purchase, application, purchase-list and void forms against one data set. The
 * helper fixes the data file and user. A code rule is prefix, then as many replacement characters
 * as the start number has digits, then suffix; for example A with 0012 gives A####. Saving stores
 * the rule with a numeric start number, and reopening splits the rule back into prefix, suffix and
 * a zero-padded start number.
 */
package kd.tmc.cdm.formplugin.cheque;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.FormHost;

class ChequeTest {
    private static List<String> run(String... lines) {
        return FormHost.run("data src/test/resources/cheque.json\nuser 100 1\n" + String.join("\n", lines));
    }

    @Test
    void editFormPickersCurrenciesAndCodeRuleBothWays() {
        // Input 12a is ignored, leaving 0012 and A####. Switching to org 2 clears purchaser and
        // account. The saved record is 100008; the filter drops record 20x dumps and open echoes.
        assertEquals(List.of(
                "mustinput: chequestartno true",
                "show: org= billtype=61",
                "f7 billtype: settlementtype = 1 and (enable = 1) -> 61 Cheque",
                "f7 purchase: entryentity.dpt = 1 -> 100 Ann params={\"isIncludeAllSub\":true}",
                "combo: currencylist 7,8",
                "show: prefix=A coderule=A#### chequestartno=0012",
                "show: purchase= accountbank=",
                "combo: currencylist 7,8", "close: cdm_cheque_purch",
                "cdm_cheque_purch 100008: currency=8 coderule=A####Z startno=12",
                "mustinput: chequestartno true",
                "show: prefix=A suffix= chequestartno=0012",
                "combo: currencylist 7,8", "mustinput: chequestartno true", "combo: currencylist 7", "show: currencylist=7"),
                run("open cdm_cheque_purch new", "show org billtype",
                        "f7 billtype", "set org 1", "f7 purchase", "set purchase 100",
                        "set accountbank 40", "set replacechar #", "set prefix A",
                        "set chequestartno 0012", "set chequestartno 12a", "show prefix chequestartno coderule",
                        "set org 2", "show purchase accountbank",
                        "set org 1", "set accountbank 40", "set currencylist 8", "set suffix Z", "op save",
                        "store cdm_cheque_purch currency coderule startno",
                        "open cdm_cheque_purch 200", "show prefix suffix chequestartno",
                        "open cdm_cheque_purch 100008", "set accountbank 42", "show currencylist").stream()
                        .filter(line -> !line.startsWith("cdm_cheque_purch 20")).toList());
    }

    @Test
    void applicationHidesRuleWhileSavedAndNumbersTheBatchOnce() {
        // Record 300 hides its rule fields, and saving it leaves batchno empty. Record 301 gets
        // batch 100008 on its first save and keeps it on the second; its rule X***Y is three wide
        // from 007.
        assertEquals(List.of(
                "visible: prefix,suffix,chequestartno,coderule false",
                "show: prefix=X suffix=Y chequestartno=007",
                "cdm_cheque_apply 300: batchno= coderule=X### startno=5",
                "cdm_cheque_apply 301: batchno=100008 coderule=X***Y startno=7"),
                run("open cdm_cheque_apply 300", "op save",
                        "open cdm_cheque_apply 301", "show prefix suffix chequestartno", "op save", "op save",
                        "store cdm_cheque_apply batchno coderule startno"));
    }

    @Test
    void submitTakesTheEditedStartNumberAndARuleWithoutDigitsReopens() {
        // Submitting 0013 widens 301's rule to four characters and stores 13. Rule X, with no
        // replacement characters, saves start number 0 and reopens blank.
        assertEquals(List.of(
                "cdm_cheque_apply 301: coderule=X****Y startno=13", "cdm_cheque_apply 100009: coderule=X startno=0",
                "show: prefix=X suffix= chequestartno="),
                run("open cdm_cheque_apply 301", "set chequestartno 0013", "op submit",
                        "open cdm_cheque_apply new", "set replacechar #", "set prefix X", "op save",
                        "store cdm_cheque_apply coderule startno",
                        "open cdm_cheque_apply 100009", "show prefix suffix chequestartno").subList(1, 4));
    }

    @Test
    void directPurchaseRefusesAnOrgThatMustApplyAndFollowsOrgAndBank() {
        // Record 205's company must use the application process, so it shows a tip and an empty
        // org. The account picker is narrowed by company and bank, and the bank picker by the
        // account's bank.
        assertEquals(List.of(
                "tip: 系统参数设定要求申请公司“East”的票据购置必须通过票据购置申请流程，请检查。",
                "mustinput: chequestartno true",
                "show: org=",
                "mustinput: chequestartno true",
                "f7 accountbank: company = 1 and (bank = 31) -> 42 ",
                "combo: currencylist 7",
                "f7 bank: id = 31 -> 31 Farm Bank"),
                run("open cdm_cheque_purch 205", "show org",
                        "open cdm_cheque_purch new", "set org 1", "set bank 31", "f7 accountbank",
                        "set accountbank 42", "f7 bank"));
    }

    @Test
    void purchaseListShowsOneRowPerBatchWithItsUsedCount() {
        // Only batch B1 shows a used count (2). Double-clicking opens that purchase modally.
        assertEquals(List.of(
                "row 200: billno=CP-3 batchno=B1 chequestatus=1 useamt=2",
                "row 203: billno=CP-4 batchno=B2 chequestatus=0 useamt=",
                "row 205: billno=CP-6 batchno=B3 chequestatus=0 useamt=",
                "showform: cdm_cheque_purch status=EDIT showtype=Modal pk=200"),
                run("list cdm_cheque_purch_list", "rows", "dblclick 200").subList(0, 4));
    }

    @Test
    void voidDialogVoidsTheNamedRecordAndCancelOnlyCloses() {
        // The record to void is passed as invalidmark. Save sets status 3, remark, date and user
        // 100 on 203; cancel only closes and leaves 204 unchanged.
        assertEquals(List.of(
                "success: 作废成功。", "close: cdm_cheque_invalid",
                "close: cdm_cheque_invalid",
                "cdm_cheque_purch 203: chequestatus=3 invalidmark=lost invaliddate=2024-05-06 invaliduser=100 modifier=100",
                "cdm_cheque_purch 204: chequestatus=0 invalidmark= invaliddate= invaliduser= modifier="),
                run("open cdm_cheque_invalid new invalidmark=203", "set invalidmark lost", "set invaliddate 2024-05-06",
                        "click save",
                        "open cdm_cheque_invalid new invalidmark=204", "set invalidmark typo", "click cancel",
                        "store cdm_cheque_purch chequestatus invalidmark invaliddate invaliduser modifier").stream()
                        .filter(line -> !line.startsWith("cdm_cheque_purch 20") || line.contains(" 203:") || line.contains(" 204:")).toList());
    }
}
