/*
 * Checks the rule that turns payable bills into receivable bills: which fields it carries over and
 * what a payee without a company does to a batch. Each test goes through the run helper, which
 * loads the same fixture before the convert and store commands. The printed lines are compared
 * whole and in order.
 */
package kd.tmc.cdm.formplugin.payablebill;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.FormHost;

class PayableBillConvertPluginTest {
    /**
     * Puts the fixture load in front of the caller's commands, which are joined one per line, so
     * every script starts from the same payable bill data.
     */
    private static List<String> run(String... lines) {
        return FormHost.run("data src/test/resources/payablebill.json\n" + String.join("\n", lines));
    }

    @Test
    void receivableBillsAreFilledFromTheirPayableBills() {
        // The two source bills fill different fields. Bill 71 carries bank, account and
        // opening-bank fields and is split with an amount of 50000. Bill 72 leaves those blank,
        // fills the drawer instead and is not split. Both receivable bills get the same new draft
        // status CS03, and the draft number is built from the bill when none is given.
        assertEquals(List.of(
                "convert: cdm_receivablebill 100008, cdm_receivablebill 100009",
                "cdm_receivablebill 100008: company=2 draftbillno=510000000071 drawername= acceptername=City Bank Finance "
                        + "billtype=2001 issplit=true supperbillamount=50000 drawerbank=11 bankaccount=31 accepterbebank=11 "
                        + "deliveraccounttext=6222000031 deliveraccountbase=6222000031 drawer= deliveropenbank=12 eledraftstatusnew=CS03",
                "cdm_receivablebill 100009: company=1 draftbillno=310000000072 drawername=City Bank Main acceptername=East Branch "
                        + "billtype=2003 issplit=false supperbillamount=0 drawerbank= bankaccount= accepterbebank= "
                        + "deliveraccounttext=Head Office checks deliveraccountbase=Head Office checks drawer=11 deliveropenbank= "
                        + "eledraftstatusnew=CS03"),
                run("convert cdm_payablebill_receivablebill 71 72",
                        "store cdm_receivablebill company draftbillno drawername acceptername billtype issplit supperbillamount drawerbank "
                                + "bankaccount accepterbebank deliveraccounttext deliveraccountbase drawer deliveropenbank eledraftstatusnew"));
    }

    @Test
    void aGivenDraftNumberWinsAndAPayeeWithoutCompanyAbortsTheWholeConversion() {
        // A draft number passed as the draftbillnobydraw option replaces the built one. Converting
        // 72 and 73 together fails with the payee-does-not-exist error and stores neither bill, so
        // the store prints only the bill from the first conversion.
        assertEquals(List.of("convert: cdm_receivablebill 100008", "error: 收款人不存在", "cdm_receivablebill 100008: draftbillno=520000000099"),
                run("convert cdm_payablebill_receivablebill 71 draftbillnobydraw=520000000099",
                        "convert cdm_payablebill_receivablebill 72 73",
                        "store cdm_receivablebill draftbillno"));
    }
}
