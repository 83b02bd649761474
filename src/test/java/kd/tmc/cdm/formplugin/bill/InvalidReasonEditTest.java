/*
 * Drives the void-reason dialog: OK with an empty or whitespace-only reason shows an error, and a
 * real reason is returned as JSON to the parent before the dialog closes.
 */
package kd.tmc.cdm.formplugin.bill;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.FormHost;

class InvalidReasonEditTest {
    @Test
    void blankReasonIsRefusedAndAGivenOneGoesBackToTheParent() {
        List<String> lines = FormHost.run(String.join("\n",
                "open cdm_invalidreason",
                "click btnok",
                "set invalidreason \"   \"",
                "click btnok",
                "set invalidreason \"duplicate bill\"",
                "click btnok"));
        assertEquals(List.of("error: 作废原因不能为空。", "error: 作废原因不能为空。",
                "return: {\"invalidreason\":\"duplicate bill\"}", "close: cdm_invalidreason"), lines);
    }
}
