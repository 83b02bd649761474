/*
 * Runs the discount trial on trade bill 1 and checks how each draft's interest is split between
 * the agreed payer and the bill's owner. Only the lines from the success message on are compared.
 */
package kd.tmc.cdm.formplugin.tradebill;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.FormHost;

class TradeBillDisCountlEditTest {
    @Test
    void trialSplitsEachBillsInterestByTheAgreedRateAndStopsOnAMissingPayer() {
        List<String> lines = FormHost.run(String.join("\n",
                "data src/test/resources/tradebill.json",
                "open cdm_drafttradebill 1",
                "item bar_discountcalc",
                "show payinterestamount owndiscountinterest discountentry",
                "set payinterbankaccount",
                "item bar_discountcalc"));
        // Row 0: the interest of 880 splits into 264 paid by the payer (30 percent) and 616 own,
        // so the discount amount is 100000 minus 616, which is 99384. Row 1: 136.5 plus 318.5 is
        // 455, again 30 percent, giving 49681.5. The header sums the rows: 264 plus 136.5 is
        // 400.5, and 616 plus 318.5 is 934.5. With the payer's account cleared, the second trial
        // stops with a tip asking for the agreed rate and payer data.
        assertEquals(List.of("success: 试算完成。",
                "show: payinterestamount=400.5 owndiscountinterest=934.5",
                "discountentry[0]: dis_selectbillid=11 dis_subamount=100000 dis_days=0 dis_rate=3.6 dis_interestday=360"
                        + " dis_roughlyinterest=0 dis_interest=616 dis_discamt=99384 dis_payinterestamount=264"
                        + " dis_payinterest_bank=264 dis_owninterest_bank=616",
                "discountentry[1]: dis_selectbillid=12 dis_subamount=50000 dis_days=3 dis_rate=3.6 dis_interestday=360"
                        + " dis_roughlyinterest=0 dis_interest=318.5 dis_discamt=49681.5 dis_payinterestamount=136.5"
                        + " dis_payinterest_bank=136.5 dis_owninterest_bank=318.5",
                "tip: 请填写协议付息比例及协议付息人相关要素"),
                lines.subList(lines.indexOf("success: 试算完成。"), lines.size()));
    }
}
