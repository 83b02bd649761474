/*
 * Converts two payment applications into payable bills and checks each stored payable bill against
 * the expected print. The fixture's bills 71, 72 and 73 print unchanged. The two converted bills
 * show how the conversion fills dates, the sub-bill range and the guarantee rows. The expected
 * dates depend on the clock, so the test builds them from the current day instead of fixing them.
 */
package kd.tmc.cdm.formplugin.payablebill;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.Test;

import host.FormHost;

class PayApplyToPayableConvertPluginTest {
    @Test
    void guaranteeAmountsFromRatiosAndTodayWithExpiryOnlyWithoutIssueDate() {
        List<String> lines = FormHost.run(String.join("\n",
                "data src/test/resources/payablebill.json",
                "convert cdm_payapply_payablebill 61 62",
                "store cdm_payablebill amount issuedate draftbillexpiredate subbillrange entry_gcontract"));
        // The day is read after the run, so the expected issue date and the twelve-month expiry
        // match the conversion's day unless the run crosses midnight.
        LocalDate today = LocalDate.now();
        // Bill 100008 gets no issue date from its source, so it takes today, an expiry twelve
        // months later and a sub-bill range. Its guarantee rows turn ratios into amounts: 20
        // percent of 50000 is 10000, and a ratio of 0 gives 0. Bill 100011 keeps the issue date it
        // was given and gets no expiry, no range and no guarantee rows.
        assertEquals(List.of(
                "convert: cdm_payablebill 100008, cdm_payablebill 100011",
                "cdm_payablebill 71: amount=50000 issuedate= draftbillexpiredate= subbillrange=", "entry_gcontract: no rows",
                "cdm_payablebill 72: amount=800 issuedate= draftbillexpiredate= subbillrange=", "entry_gcontract: no rows",
                "cdm_payablebill 73: amount=100 issuedate= draftbillexpiredate= subbillrange=", "entry_gcontract: no rows",
                "cdm_payablebill 100008: amount=50000 issuedate=" + today + " draftbillexpiredate=" + today.plusMonths(12)
                        + " subbillrange=1-5000000",
                "entry_gcontract[0]: gcontract=GC-1 gratio=20 gamount=10000",
                "entry_gcontract[1]: gcontract=GC-2 gratio=0 gamount=0",
                "cdm_payablebill 100011: amount=800 issuedate=2026-03-01 draftbillexpiredate= subbillrange=", "entry_gcontract: no rows"),
                lines);
    }
}
