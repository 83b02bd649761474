/*
 * Checks the surety view on the trade bill list: with two bills selected it gives an error, and
 * with one bill it opens the surety bill list filtered to the debit ids 11 and 13 of bill 7.
 */
package kd.tmc.cdm.formplugin.tradebill;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.FormHost;

class TradeBillSuretyListTest {
    @Test
    void oneBillShowsTheDepositsOfItsDraftsAndMoreAreRefused() {
        assertEquals(List.of("error: 查看保证金只能勾选一张单据。", "op: viewsurety [7]",
                "showform: bos_list status=ADDNEW showtype=MainNewTabPage list=fbd_suretybill filter=entry_debit.debitid in [11, 13]"),
                FormHost.run(String.join("\n", "data src/test/resources/tradebill.json", "list cdm_drafttradebill_surety",
                        "select 7 8", "op viewsurety", "select 7", "op viewsurety")));
    }
}
