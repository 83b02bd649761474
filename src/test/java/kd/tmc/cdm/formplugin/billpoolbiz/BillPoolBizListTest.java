/*
 * Checks the pool-business list. Its company filter offers companies 1 and 2 and defaults to 1.
 * The join and out operations each open a new business bill tab, captioned by the type and passing
 * businesstype as a parameter. Following a bill-number link reopens a saved bill for editing.
 */
package kd.tmc.cdm.formplugin.billpoolbiz;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.FormHost;

class BillPoolBizListTest {
    @Test
    void companiesOfRegistersAndRegistersOpenedByTypeAndStatus() {
        // Records 80 to 82 show that caption and businesstype follow each record's type, while
        // billstatus is taken from the record's own status.
        assertEquals(List.of(
                "filter company.id: id in [1, 2] -> 1 Head, 2 East default=1",
                "op: join []",
                "showform: cdm_billpoolbiz status=ADDNEW billstatus=ADDNEW showtype=MainNewTabPage caption=入池 params={\"businesstype\":\"join\"}",
                "op: out []",
                "showform: cdm_billpoolbiz status=ADDNEW billstatus=ADDNEW showtype=MainNewTabPage caption=出池 params={\"businesstype\":\"out\"}",
                "showform: cdm_billpoolbiz status=EDIT billstatus=SUBMIT showtype=MainNewTabPage pk=80 caption=入池 params={\"businesstype\":\"join\"}",
                "showform: cdm_billpoolbiz status=EDIT billstatus=AUDIT showtype=MainNewTabPage pk=81 caption=出池 params={\"businesstype\":\"out\"}",
                "showform: cdm_billpoolbiz status=EDIT billstatus=EDIT showtype=MainNewTabPage pk=82 caption=入池 params={\"businesstype\":\"join\"}"),
                FormHost.run(String.join("\n", "data src/test/resources/billpoollist.json", "user 100 1",
                        "list cdm_billpoolbiz_list", "op join", "op out", "search company.id=1,2", "link billno 80", "link billno 81", "link billno 82")));
    }
}
