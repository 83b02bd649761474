/*
 * Tests the electronic-draft list pages as user 100 of org 1. The group query page pairs a card
 * grid of drafts with a bank-log grid. Selecting a card narrows the log grid to that draft, and
 * company or bill-number searches refill both grids. Other tests cover the received, waiting and
 * status-change lists with their filters and operations.
 */
package kd.tmc.cdm.formplugin.elcDraft;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.FormHost;

class EleDraftListTest {
    private static List<String> run(String... lines) {
        return FormHost.run("data src/test/resources/elcdraftlist.json\nuser 100 1\n" + String.join("\n", lines));
    }

    /** The page opens on the current org's (company 1's) cards and bank logs: card 83 and log 93 are among them. */
    @Test
    void groupPageNarrowsTheGridToTheCardAndOpensBillAndBankLog() {
        // Selecting card 83 leaves only log 93. The message operation opens that bank log for
        // editing, and the card link opens draft 81 read-only. A company 2 search shows only card
        // 82. After selecting it and searching again, the log grid holds 92. Returning to company
        // 1 and selecting 83 brings back log 93.
        assertEquals(List.of(
                "filter company.id: default=1",
                "row 93: billno=L3 company=1", "op: message [93]",
                "showform: bei_banklog status=EDIT showtype=MainNewTabPage pk=93",
                "showform: cdm_electronicbill status=VIEW showtype=MainNewTabPage pk=81",
                "row 82: billno=E2 company=2", "row 92: billno=L2 company=2", "row 93: billno=L3 company=1"),
                run("list cdm_electronicbill_query", "select cardbilllist 83", "rows", "select 93", "op message",
                        "link cardbilllist billno 81", "search company.id=2", "rows cardbilllist",
                        "select cardbilllist 82", "search company.id=2", "rows", "search company.id=1",
                        "select cardbilllist 83", "rows"));
    }

    @Test
    void groupPageBillNumberSearchListsThatDraftAndItsBankLogs() {
        // subList skips the filter line. E3 shows card 83 and its log 93. With company 2 the card
        // grid is empty, and with company 1 card 83 returns. The unknown E9 empties both grids,
        // and refresh keeps the E3 search.
        assertEquals(List.of(
                "row 83: billno=E3 company=1", "row 93: billno=L3 company=1",
                "rows cardbilllist: none", "row 83: billno=E3 company=1",
                "rows cardbilllist: none", "rows billlistap: none", "row 83: billno=E3 company=1"),
                run("list cdm_electronicbill_query", "search e_billnumber=E3", "rows cardbilllist", "rows",
                        "search company.id=2 e_billnumber=E3", "rows cardbilllist",
                        "search company.id=1 e_billnumber=E3", "rows cardbilllist",
                        "search e_billnumber=E9", "rows cardbilllist", "rows",
                        "search e_billnumber=E3", "op refresh", "rows cardbilllist").subList(1, 8));
    }

    @Test
    void groupPageOpensOnTheCurrentOrgsCardsAndBankLogs() {
        // As org 1 the page shows cards 81 and 83 and logs 91 and 93. Listing again after "user
        // 100" alone shows all three cards, including company 2's card 82.
        assertEquals(List.of(
                "filter company.id: default=1",
                "row 81: billno=E1 company=1", "row 83: billno=E3 company=1",
                "row 91: billno=L1 company=1", "row 93: billno=L3 company=1",
                "row 81: billno=E1 company=1", "row 82: billno=E2 company=2", "row 83: billno=E3 company=1"),
                run("list cdm_electronicbill_query", "rows cardbilllist", "rows",
                        "user 100", "list cdm_electronicbill_query", "rows cardbilllist"));
    }

    @Test
    void groupPageSecondCompanySearchShowsThatCompanysCardsAndBankLogs() {
        // subList skips the filter line. After switching from company 1 to 2 the grids show card
        // 82 and log 92. An empty search brings back all three cards.
        assertEquals(List.of("row 82: billno=E2 company=2", "row 92: billno=L2 company=2",
                "row 81: billno=E1 company=1", "row 82: billno=E2 company=2", "row 83: billno=E3 company=1"),
                run("list cdm_electronicbill_query", "search company.id=1", "search company.id=2",
                        "rows cardbilllist", "rows", "search", "rows cardbilllist").subList(1, 6));
    }

    @Test
    void receivedDraftsListTheirStatusesAndAccountsAndTrackDown() {
        // subList drops the company filter line. The account filter offers draft account 21. Draft
        // 41 lists its change bills and tracks down to receivable 61. Company 2's draft 42 has no
        // linked bill, so a tip shows, and modifyebstatus opens a change bill typed
        // cdm_electronic_rec_deal.
        assertEquals(List.of(
                "filter company.id: default=1", "filter draftaccount.id: 21 Head draft account",
                "row 41: billno=R1 company=1 ticketstatus=recite",
                "op: viewmodifyrecord [41]",
                "showform: bos_list status=ADDNEW showtype=MainNewTabPage list=cdm_ebstatuschange"
                        + " filter=entryentity.billsourceid = 41 params={\"srcbillcompanyid\":\"1\"}",
                "op: recdealtrackdown [41]",
                "showform: bos_list status=ADDNEW showtype=MainNewTabPage list=cdm_receivablebill filter=id in [61]"
                        + " params={\"bos_call_source_type\":\"botp_track\"}",
                "op: recdealtrackdown [42]", "tip: 没有关联的单据。",
                "op: modifyebstatus [42]",
                "showform: cdm_ebstatuschange status=ADDNEW showtype=MainNewTabPage"
                        + " params={\"sourceIdList\":[42],\"sourcetype\":\"cdm_electronic_rec_deal\"}"),
                run("list cdm_electronic_rec_deal_list", "rows", "select 41", "op viewmodifyrecord", "op recdealtrackdown",
                        "search company.id=2", "select 42", "op recdealtrackdown", "op modifyebstatus").subList(1, 12));
    }

    @Test
    void waitingDraftsMoveToTheCompanyChosenInTheDialog() {
        // subList drops the first three lines. companychange passes company 1 and account 21 to
        // the dialog. Closing it with 'null' leaves draft 51 on company 1, listed with an
        // asterisk. Closing it with '2' moves the draft, so the company 2 search lists it.
        assertEquals(List.of(
                "row 51: billno=S1 company=1 ticketstatus=invoice",
                "op: companychange [51]",
                "showform: cdm_elecsigndeal_orgchg status=ADDNEW showtype=Modal params={\"companyId\":\"1\",\"accountId\":\"21\"}"
                        + " callback=companychange",
                "close: cdm_elecsigndeal_orgchg", "row 51 *: billno=S1 company=1 ticketstatus=invoice",
                "op: companychange [51]",
                "showform: cdm_elecsigndeal_orgchg status=ADDNEW showtype=Modal params={\"companyId\":\"1\",\"accountId\":\"21\"}"
                        + " callback=companychange",
                "close: cdm_elecsigndeal_orgchg", "row 51: billno=S1 company=2 ticketstatus=invoice"),
                run("list cdm_electronic_sign_deal_list", "rows", "select 51", "op companychange", "close 'null'", "rows",
                        "select 51", "op companychange", "close '2'", "search company.id=2", "rows").subList(3, 12));
    }

    @Test
    void statusChangeListDefaultsTheCompanyAndOpensTheSourceBill() {
        // Company 1 is the default both with and without the srcbillcompanyid parameter. The
        // draft-number link opens source 41, as given by the row's sourcetype, read-only.
        assertEquals(List.of(
                "filter company.id: default=1",
                "row 71: billno=C1 company=1 sourcetype=cdm_electronic_rec_deal sourceid=41",
                "showform: cdm_electronic_rec_deal status=VIEW showtype=MainNewTabPage pk=41",
                "filter company.id: default=1",
                "row 71: billno=C1 company=1 sourcetype=cdm_electronic_rec_deal sourceid=41"),
                run("list cdm_ebstatuschange_list srcbillcompanyid=1", "rows", "link draftbillno 71",
                        "list cdm_ebstatuschange_list", "rows"));
    }
}
