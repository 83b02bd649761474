/*
 * Scripts the bill-pool edit form: the company pickers' filters, which type makes the bank field
 * required, and what a company change does to the company grid.
 */
package kd.tmc.cdm.formplugin.billpool;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.FormHost;

class BillPoolEditTest {
    /**
     * Every script first loads the pool data and runs as user 100, so the picker results rest on
     * that file.
     */
    private static List<String> run(String... lines) {
        return FormHost.run("data src/test/resources/billpool.json\nuser 100\n" + String.join("\n", lines));
    }

    @Test
    void newPoolPickersBankAndGrid() {
        // The company picker offers ids 1 and 3; the row picker leaves out ids 1 and 2; type bank
        // makes the bank required; on a new pool, setting company 2 leaves one empty grid row.
        assertEquals(List.of(
                "show: name= type= company= bank=", "entryentity[0]: e_company=",
                "f7 company: id in [1, 3] -> 1 Head, 3 West",
                "f7 e_company: id not in [1, 2] -> 3 West, 4 Other",
                "mustinput: bank true",
                "show: name= type=bank company=2 bank=", "entryentity[0]: e_company="),
                run("open cdm_billpool new", "show",
                        "f7 company",
                        "set company 1", "addrow entryentity e_company=3", "set e_company 2 1",
                        "f7 e_company",
                        "set type bank",
                        "set company 2", "show"));
    }

    @Test
    void storedPoolKeepsItsRowsAndOnlyTheBankTypeNeedsABank() {
        // On stored pool 50, clearing the company keeps both grid rows (companies 2 and 3), and
        // only type bank prints the bank as required.
        assertEquals(List.of(
                "mustinput: bank false",
                "show: name=Own pool type=other company= bank=", "entryentity[0]: e_company=2", "entryentity[1]: e_company=3",
                "mustinput: bank true", "mustinput: bank false", "mustinput: bank true", "mustinput: bank true"),
                run("open cdm_billpool 50", "set type other", "set company", "show",
                        "set type bank", "set type self", "open cdm_billpool 51"));
    }
}
