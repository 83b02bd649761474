/*
 * Tests the bank-draft import dialog, opened new for the given user after the data file is loaded.
 * Confirming returns the chosen org, account, date, source and type as JSON and closes the dialog.
 * Confirming is refused when that account and date were already inventoried, or when the date is
 * empty. The bei import way returns only its data source after running the bank query.
 */
package kd.tmc.cdm.formplugin.billsInventory;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.Test;

import host.FormHost;

class ImportBankDraftsEditTest {
    /**
     * The user string is inserted after "user" as it stands; the tests pass either two numbers or
     * one.
     */
    private static List<String> run(String user, String... lines) {
        return FormHost.run("data src/test/resources/expiredwarn.json\nuser " + user + "\nopen cdm_importbankdata new\n"
                + String.join("\n", lines));
    }

    @Test
    void importReturnsItsChoiceUnlessTheDraftsAreInventoriedOrTheDateIsMissing() {
        // The default data date is yesterday here and today under bei, so the expected text is
        // built from LocalDate.now(). Account 31 is refused even though its date carries a time of
        // day, so the inventory check matches by day. Account 32 passes once the cleared date is
        // filled in again.
        assertEquals(List.of(
                "show: org=1 bankaccount= importway= datadate=" + LocalDate.now().minusDays(1) + " biztype=",
                "f7 org: id in [1] -> 1 Head",
                "error: 不能重复维护已盘点的数据：银行账户“Head basic account”，数据日期“2021-03-31”。",
                "error: 请填写数据日期。", "error: 请填写数据日期。",
                "op: confirmop []",
                "return: {\"biztype\":\"\",\"datadate\":\"2021-03-31\",\"dataSource\":\"import\",\"bankaccid\":\"32\",\"orgid\":\"1\"}",
                "close: cdm_importbankdata"),
                run("100 1", "show", "f7 org",
                        "set bankaccount 31", "set datadate \"2021-03-31 10:20:00\"", "op confirmop",
                        "set bankaccount 32", "set datadate", "op confirmop",
                        "set datadate 2021-03-31", "op confirmop"));
    }

    @Test
    void bankImportOfTodayRunsTheBankQueryAndLeavesANonFundsOrgEmpty() {
        // Under user org 2 the org field stays empty, and the returned map carries only dataSource
        // bei.
        assertEquals(List.of(
                "show: org= importway=bei datadate=" + LocalDate.now(),
                "op: confirmop []", "op: querybeidrafts []", "return: {\"dataSource\":\"bei\"}", "close: cdm_importbankdata"),
                run("100 2", "set importway bei", "set bankaccount 32", "show org importway datadate", "op confirmop"));
    }

    @Test
    void aWholeDayDateLeavesTheNextOrgChangeToClearTheAccount() {
        // After a whole-day date is set, switching the org to 2 still clears account 31.
        assertEquals(List.of("show: org=2 bankaccount="),
                run("100 1", "set bankaccount 31", "set datadate 2021-03-31", "set org 2", "show org bankaccount"));
    }
}
