/*
 * Checks the change-draft operation on trade bills and the query of their change records. Bills 7,
 * 8 and 1 are opened in turn. The output is cut down to the expected lines plus any line starting
 * with failed, so an exception makes the comparison fail. Any other printed line is ignored.
 */
package kd.tmc.cdm.formplugin.tradebill;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.FormHost;

class TradeBillChangeDraftEditTest {
    @Test
    void failedRowsOpenTheChangePageAndOtherBillsAreRefused() {
        // Bill 7 has a failed row, so its change page gets needToChangeBills keyed by draft 11,
        // with that row's log id, amount and trade entry. Its record query lists changes filtered
        // by its bill number. Bill 8 is refused because of a refund or re-payment and has no
        // records. Bill 1 is refused because only endorse and pledge support a change.
        List<String> expected = List.of("op: changedraft [7]",
                "showform: cdm_draftbillchange status=ADDNEW showtype=MainNewTabPage"
                        + " params={\"needToChangeBills\":{11:{\"billlogid\":501,\"billamt\":100000,\"tradeEntryId\":71}},\"id\":7}",
                "op: querychangerecord [7]", "showform: bos_list status=ADDNEW showtype=MainNewTabPage list=cdm_draftbillchange filter=tradebillno = TB007",
                "tip: 已经失败重付或拒收退票的票据不支持换票操作。", "op: querychangerecord [8]", "tip: 本单据暂无换票记录。",
                "tip: 只有背书、质押业务支持换票。");
        List<String> lines = FormHost.run(String.join("\n", "data src/test/resources/tradebill.json",
                "open cdm_drafttradebill 7", "op changedraft", "op querychangerecord",
                "open cdm_drafttradebill 8", "op changedraft", "op querychangerecord",
                "open cdm_drafttradebill 1", "op changedraft"));
        // The filter keeps order and presence, but it cannot show that nothing else was printed.
        assertEquals(expected, lines.stream().filter(l -> expected.contains(l) || l.startsWith("failed")).toList());
    }
}
