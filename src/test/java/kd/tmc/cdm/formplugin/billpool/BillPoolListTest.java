/*
 * Scripts the bill-pool card list: its company and bank filter combos, card rows narrowed by a
 * search, opening a pool from its name link, and the card disable and delete operations. Delete
 * runs only after a yes to its confirm.
 */
package kd.tmc.cdm.formplugin.billpool;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.FormHost;

class BillPoolListTest {
    @Test
    void cardsFollowTheSearchNarrowTheDetailListAndCardOperationsRun() {
        // The name link opens pool 51 for editing in a new main tab. Card disable runs disable on
        // the selected pool 51. A no to the first delete confirm deletes nothing, so the second
        // delete asks again, and the yes leaves the card list empty.
        assertEquals(List.of(
                "filter company.id: 1 Head, 2 East default=1", "filter bank.id: 0 , 11 City Bank",
                "row 50 *: name=Own pool type=self company=1 bank=",
                "row 51 *: name=Bank pool type=bank company=2 bank=11",
                "row 51: name=Bank pool type=bank company=2 bank=11",
                "showform: cdm_billpool status=EDIT showtype=MainNewTabPage pk=51",
                "mustinput: bank true", "mustinput: bank true", "close: cdm_billpool",
                "op: carddisable []", "op: disable [51]", "success: 禁用成功。",
                "op: carddelete []", "confirm: 删除当前记录后，将无法恢复，确认要删除当前记录吗？ [deleteConfirmAction]",
                "op: carddelete []", "confirm: 删除当前记录后，将无法恢复，确认要删除当前记录吗？ [deleteConfirmAction]",
                "success: 删除成功。", "rows cardbilllist: none"),
                FormHost.run(String.join("\n", "data src/test/resources/billpoollist.json", "user 100 1",
                        "list cdm_billpool_list", "rows cardbilllist",
                        "search company.id=2", "rows cardbilllist",
                        "select cardbilllist 51", "rows",
                        "link cardbilllist name 51", "close",
                        "op carddisable",
                        "op carddelete", "confirm no", "op carddelete", "confirm yes", "rows cardbilllist")));
    }

    @Test
    void filterCombosListEveryCompanyAndBankBeyondTwentyPools() {
        // Loading the many-pool data before the usual list data leaves both combos exactly as in
        // the test above, with default company 1.
        assertEquals(List.of("filter company.id: 1 Head, 2 East default=1", "filter bank.id: 0 , 11 City Bank"),
                FormHost.run(String.join("\n", "data src/test/resources/billpoolmany.json",
                        "data src/test/resources/billpoollist.json", "user 100 1", "list cdm_billpool_list")));
    }
}
