/*
 * Fires the audit event of the confirm subscriber for groups of trade bills and checks which bills
 * get drawbillsave with ishasright=true.
 */
package kd.tmc.cdm.formplugin.tradebill;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.FormHost;

class TradeBillConfirmSubscribePluginTest {
    /**
     * The trailing space lets a test append bill ids straight after the operation name.
     */
    private static final String EVENT = "event kd.tmc.cdm.formplugin.tradebill.TradeBillConfirmSubscribePlugin cdm_drafttradebill audit ";

    @Test
    void refundsAndAllPaperBillsAreConfirmedButSucceededAndDateEditableEndorseBillsAreLeft() {
        // Of bills 2 to 5, only 3 and 4 are confirmed. Bill 6 fired on its own prints nothing.
        assertEquals(List.of("op: drawbillsave [3] ishasright=true", "op: drawbillsave [4] ishasright=true"),
                FormHost.run("data src/test/resources/tradebill.json\n" + EVENT + "2 3 4 5\n" + EVENT + "6"));
    }

    @Test
    void anEndorseBillWhoseCompanyHasNoStoredParametersIsConfirmedAfterADateEditableOne() {
        // Bill 14 is confirmed even when it is listed after bill 6, which is left as it is.
        assertEquals(List.of("op: drawbillsave [14] ishasright=true"),
                FormHost.run("data src/test/resources/tradebill.json\n" + EVENT + "6 14"));
    }
}
