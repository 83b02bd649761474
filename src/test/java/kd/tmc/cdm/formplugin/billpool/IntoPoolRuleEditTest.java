/*
 * Runs the into-pool rule edit form as one scripted session and checks its transcript. Picking
 * pool 50 fills the org entry with companies 1 to 3. The condition dialog's returned expression
 * and description land in the filter and condition fields. Saving the name of the stored rule 70
 * is refused with a duplicate-name error, and a second save under a new name succeeds.
 */
package kd.tmc.cdm.formplugin.billpool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import host.FormHost;

class IntoPoolRuleEditTest {
    @Test
    void poolFillsTheOrgsConditionComesBackAndNamesStayUnique() {
        List<String> out = FormHost.run(String.join("\n", "data src/test/resources/billpoollist.json", "user 100 1",
                "open cdm_intopoolrule new", "f7 pool", "set pool 50", "show entryentity_org",
                "click e_applicablecondition", "close {\"expression\":\"amount>1000\",\"description\":\"amount_over_1000\"}",
                "show e_datafilter_tag e_applicablecondition",
                "set name \"Large drafts\"", "op save", "set name \"Small drafts\"", "op save", "store cdm_intopoolrule"));
        // Removing index 4 drops the condition dialog line, after the pool picker line and the
        // three org rows, so the expected list below lines up. Only that line's prefix is checked,
        // because its field JSON goes on well past it.
        assertTrue(out.remove(4).startsWith("showform: cdm_apply_condition status=ADDNEW showtype=Modal "
                + "params={\"entityNumber\":\"cdm_receivablebill\",\"expression\":\"\",\"fieldJson\":\"[{\\\"id\\\":\\\"id\\\""));
        // New records get generated keys of a 1 followed by five digits, so the mapping below
        // rewrites them to NEW. Rule 70 keeps its name and pool, but its two condition fields are
        // blank and it has no org rows.
        assertEquals(List.of(
                "f7 pool: company in [1, 2] -> 50 Own pool, 51 Bank pool",
                "entryentity_org[0]: u_companyid=1", "entryentity_org[1]: u_companyid=2", "entryentity_org[2]: u_companyid=3",
                "close: cdm_apply_condition",
                "show: e_datafilter_tag=amount>1000 e_applicablecondition=amount_over_1000",
                "error: 保存失败，规则名称不能重复，请重新填写。",
                "cdm_intopoolrule 70: name=Large drafts pool=50 e_datafilter_tag= e_applicablecondition=",
                "entryentity_org: no rows",
                "cdm_intopoolrule NEW: name=Small drafts pool=50 e_datafilter_tag=amount>1000 e_applicablecondition=amount_over_1000",
                "entryentity_org[0]: u_companyid=1", "entryentity_org[1]: u_companyid=2", "entryentity_org[2]: u_companyid=3"),
                out.stream().map(line -> line.replaceAll("^cdm_intopoolrule 1\\d{5}:", "cdm_intopoolrule NEW:")).collect(Collectors.toList()));
    }
}
