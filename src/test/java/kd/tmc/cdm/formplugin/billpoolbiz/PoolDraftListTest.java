/*
 * Exercises the pooled-draft list: its pool filter, rows from two companies, and operations that
 * need exactly one selected row. With drafts 90 and 91 both selected, out and pooldraftlock
 * together produce only the single-row tip. With draft 90 alone, out opens the out-pool form
 * carrying poolDraftId 90, unlock succeeds, and track-down lists trade bill 95.
 */
package kd.tmc.cdm.formplugin.billpoolbiz;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.FormHost;

class PoolDraftListTest {
    @Test
    void pooledDraftsOfAuthorisedCompaniesAndTheirOperations() {
        // The lock toolbar item opens the lock-user dialog. Closing it with no data ends there.
        // Closing it with a lockBillUser value runs pooldraftlock on the selected draft 90.
        assertEquals(List.of(
                "filter billpool.id: 50 Own pool",
                "row 90: billno=D-90 company=1 billpool=50", "row 91: billno=D-91 company=2 billpool=51",
                "tip: 请选择单条数据进行处理！",
                "op: out [90]",
                "showform: cdm_billpoolbiz status=ADDNEW showtype=MainNewTabPage caption=出池 params={\"businesstype\":\"out\",\"poolDraftId\":90}",
                "op: pooldraftunlock [90]", "success: 解锁成功。",
                "op: relationtrackdown [90]",
                "showform: bos_list status=ADDNEW showtype=MainNewTabPage list=cdm_drafttradebill filter=id in [95] params={\"bos_call_source_type\":\"botp_track\"}",
                "showform: cdm_lockbilluser_select status=ADDNEW showtype=Modal callback=cdm_lockbilluser_select",
                "close: cdm_lockbilluser_select",
                "showform: cdm_lockbilluser_select status=ADDNEW showtype=Modal callback=cdm_lockbilluser_select",
                "close: cdm_lockbilluser_select",
                "op: pooldraftlock [90]", "success: 加锁成功。"),
                FormHost.run(String.join("\n", "data src/test/resources/billpoollist.json", "user 100 1",
                        "list cdm_pooldraftbill_list", "rows",
                        "select 90 91", "op out", "op pooldraftlock",
                        "select 90", "op out", "op pooldraftunlock", "op relationtrackdown",
                        "item tbllock", "close", "item tbllock", "close {\"lockBillUser\":{\"bos_org\":2}}")));
    }
}
