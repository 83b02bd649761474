/*
 * Scripts drive the fee tab of three bill forms through FormHost and compare the printed lines
 * with the expected ones. Adding a fee row is refused with tips while the amount or currency is
 * still empty. The org shown on the tab follows the company, and the amount field the tip names
 * depends on the form.
 */
package kd.tmc.cdm.formplugin.bill;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.FormHost;

class ApplyBizBillFeeTabEditTest {
    @Test
    void staleFeeRowsGoOrgFollowsCompanyAndTheAmountFieldDependsOnTheEntity() {
        List<String> lines = FormHost.run(String.join("\n",
                "data src/test/resources/feetab.json",
                "open cdm_payablebill_ap_manual 81",
                "show org feedetail",
                "addrow feedetail feeproducttype=handling",
                "set company 2",
                "show org",
                "open cdm_payablebill_ap_manual 82",
                "show org feedetail",
                "open cdm_payablebill new",
                "addrow feedetail feeproducttype=handling"));
        // Bill 81 gives two tips, the total amount and then the currency, and adds no row; a new
        // cdm_payablebill names the face amount instead; bill 82 opens already on org 2 with a
        // stored fee of 5.
        assertEquals(List.of(
                "show: org=1", "feedetail: no rows",
                "tip: 请先填写合计金额。", "tip: 请先填写币种。",
                "show: org=2",
                "show: org=2", "feedetail[0]: feeproducttype=handling feeamount=5",
                "tip: 请先填写票面金额。", "tip: 请先填写币种。"), lines);
    }

    @Test
    void theTabRunsOnTheTradeBillWithItsTotalAmount() {
        List<String> lines = FormHost.run(String.join("\n", "data src/test/resources/feetab.json", "open cdm_drafttradebill 83",
                "show org feedetail", "set company 2", "show org", "addrow feedetail feeproducttype=handling"));
        // The filter keeps only show, row, tip and failed lines; on the trade bill the refused row
        // brings the total-amount tip alone.
        assertEquals(List.of("show: org=1", "feedetail: no rows", "show: org=2", "tip: 请先填写合计金额。"),
                lines.stream().filter(line -> line.matches("(show|feedetail|tip|failed).*")).toList());
    }
}
