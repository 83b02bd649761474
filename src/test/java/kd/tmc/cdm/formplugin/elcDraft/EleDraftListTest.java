package kd.tmc.cdm.formplugin.elcDraft;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.FormHost;

class EleDraftListTest {
    private static List<String> run(String... lines) {
        return FormHost.run("data src/test/resources/elcdraftlist.json\nuser 100 1\n" + String.join("\n", lines));
    }

    @Test
    void groupPageNarrowsTheGridToTheCardAndOpensBillAndBankLog() {
        assertEquals(List.of(
                "row 92: billno=L2 company=2", "op: message [92]",
                "showform: bei_banklog status=EDIT showtype=MainNewTabPage pk=92",
                "showform: cdm_electronicbill status=VIEW showtype=MainNewTabPage pk=81",
                "row 81: billno=E1 company=1"),
                run("list cdm_electronicbill_query", "select cardbilllist 82", "rows", "select 92", "op message",
                        "link cardbilllist billno 81", "search company.id=1", "rows cardbilllist"));
    }

    @Test
    void receivedDraftsListTheirStatusesAndAccountsAndTrackDown() {
        assertEquals(List.of(
                "filter draftaccount.id: 21 Head draft account, 22 East draft account",
                "row 41: billno=R1 company=1 ticketstatus=recite", "row 42: billno=R2 company=2 ticketstatus=init",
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
                        "select 42", "op recdealtrackdown", "op modifyebstatus").subList(1, 12));
    }

    @Test
    void waitingDraftsMoveToTheCompanyChosenInTheDialog() {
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
                        "select 51", "op companychange", "close '2'", "rows").subList(2, 11));
    }

    @Test
    void statusChangeListDefaultsTheCompanyAndOpensTheSourceBill() {
        assertEquals(List.of(
                "filter company.id: default=1",
                "row 71: billno=C1 company=1 sourcetype=cdm_electronic_rec_deal sourceid=41",
                "showform: cdm_electronic_rec_deal status=VIEW showtype=MainNewTabPage pk=41",
                "row 71: billno=C1 company=1 sourcetype=cdm_electronic_rec_deal sourceid=41"),
                run("list cdm_ebstatuschange_list srcbillcompanyid=1", "rows", "link draftbillno 71",
                        "list cdm_ebstatuschange_list", "rows"));
    }
}
