/*
 * Tests the expiry warning page, opened new for each user; before any input it tips for the days
 * count. Refreshing with 30 days lists drafts due within that window, or whose pledge ends in it.
 * Amounts are converted to the report currency through the rate table. The refresh stops with an
 * error when a rate is missing, and with a tip when there is no rate table.
 */
package kd.tmc.cdm.formplugin.index;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.FormHost;

class ExpiredWarnPluginTest {
    private static List<String> run(String user, String... lines) {
        return FormHost.run("data src/test/resources/expiredwarn.json\nuser " + user + "\nopen cdm_expiredwarn new\n"
                + String.join("\n", lines));
    }

    @Test
    void refreshListsAuditedDraftsDueOrPledgeEndingInReportCurrency() {
        // D201 in currency 2 converts 1000 to 7100 in report currency 1, a rate of 7.1. D205 is
        // already in currency 1 and keeps 300. It is listed for its pledge end date although it
        // expires in 2099.
        assertEquals(List.of(
                "tip: 请输入到期天数。",
                "show: ratetable=7 reportcurrency=1",
                "entryentity[0]: org=1 billtype=3 type=receivebill billstatus=registered billnumber=D201 createdate=2020-01-02"
                        + " currency=2 amount=1000 expireddate=2020-06-30 createname=Acme cangive=true promisename=Bank A"
                        + " receiver=Head amountofreportcur=7100 pledgeenddate=",
                "entryentity[1]: org=1 billtype= type= billstatus=pledged billnumber=D205 createdate= currency=1 amount=300"
                        + " expireddate=2099-01-01 createname= cangive=false promisename= receiver= amountofreportcur=300"
                        + " pledgeenddate=2020-05-01"),
                run("100 1", "set day 30", "click freshbutton", "show ratetable reportcurrency entryentity"));
    }

    @Test
    void orgWithoutInitFallsBackToAuthorisedOrgAndMissingRateOrTableStopsTheRefresh() {
        // Org 2 still gets rate table 7, but with no rate from currency 3 to 1 the error leaves
        // the entry without rows.
        assertEquals(List.of("tip: 请输入到期天数。", "error: 汇率表中没有币别3到币别1在该日期的汇率。",
                        "show: ratetable=7", "entryentity: no rows"),
                run("200 2", "set day 30", "click freshbutton", "show ratetable entryentity"));
        // User 300 gets the empty-rate-table tip on opening, before any refresh.
        assertEquals(List.of("tip: 请输入到期天数。", "tip: 汇率表不能为空。"), run("300 2"));
    }
}
