/*
 * Drives the attachment grid of a payable bill: which row buttons show, and what preview, download
 * and rename do on the focused row. Bills 72 and 71 are opened in turn so that their row buttons
 * can be compared. The row operations are then run on bill 71, followed by the rename dialog's
 * return and the effect of turning electronic attachments off. The whole printed output is
 * compared in order.
 */
package kd.tmc.cdm.formplugin.payablebill;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.FormHost;

class PayableBillEleAttachmentEditTest {
    @Test
    void rowButtonsFollowStatusFileAndTypeAndRowOperationsActOnTheFocusedRow() {
        // Row 2 of bill 71 shows only the delete button, and previewing it prints the operation
        // but no preview line. Row 0 has a file, so preview, download and rename act on it.
        List<String> lines = FormHost.run(String.join("\n",
                "data src/test/resources/payablebill.json",
                "open cdm_payablebill 72",
                "grid attachmententry operationcolumnap",
                "open cdm_payablebill 71",
                "grid attachmententry operationcolumnap",
                "focus attachmententry 2",
                "op preview",
                "focus attachmententry 0",
                "op preview", "op download", "op rename",
                "close {\"inputtext\":\"contract-final\",\"fileSuffix\":\".pdf\",\"rowIndex\":0,\"uid\":\"rc-upload-51\"}",
                "store bd_attachment name",
                "set needelecattachment false",
                "show attachmententry"));
        // Bill 72 offers only preview and download, while bill 71 also offers rename and delete.
        // The download link carries the file path URL-encoded, with each slash as %2F. Rename
        // splits the name at its last dot into contract.v2 and .pdf. Closing the dialog with
        // contract-final stores contract-final.pdf on attachment 51, and 52 keeps its name.
        // Unticking needelecattachment empties the grid.
        assertEquals(List.of(
                "operationcolumnap[0]: preview download", "operationcolumnap[1]: download",
                "operationcolumnap[0]: preview download rename deleteattach", "operationcolumnap[1]: download rename deleteattach",
                "operationcolumnap[2]: deleteattach",
                "op: preview [71]",
                "op: preview [71]",
                "preview: {\"name\":\"contract.v2.pdf\",\"type\":\"pdf\",\"uid\":\"rc-upload-51\",\"url\":\"attachment/rc-upload-51/contract.v2.pdf\"}",
                "op: download [71]",
                "download: attachment/download.do?path=attachment%2Frc-upload-51%2Fcontract.v2.pdf&fileName=contract.v2.pdf",
                "op: rename [71]",
                "showform: fbd_attach_text_dialog status=ADDNEW showtype=Modal caption=重命名 params={\"uid\":\"rc-upload-51\","
                        + "\"rowIndex\":0,\"inputtext\":\"contract.v2\",\"fileSuffix\":\".pdf\"} callback=rename",
                "close: fbd_attach_text_dialog",
                "bd_attachment 51: name=contract-final.pdf", "bd_attachment 52: name=invoice.xlsx",
                "attachmententry: no rows"), lines);
    }
}
