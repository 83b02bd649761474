/*
 * Tests payable bill 71's attachment upload dialog. The attachupload operation opens it with the
 * bill's attachment ids 51 and 52. Closing while an upload is running is refused with a tip. Once
 * the upload finishes, the returned ids are saved, and the bill's attachment rows follow those
 * ids.
 */
package kd.tmc.cdm.formplugin.payablebill;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.FormHost;

class AttachmentUploadPluginTest {
    @Test
    void closingWaitsForTheUploadThenSavesItAndTheBillRowsFollowTheReturnedIds() {
        List<String> lines = FormHost.run(String.join("\n",
                "data src/test/resources/payablebill.json",
                "open cdm_payablebill 71",
                "op attachupload",
                "show attachmentfield",
                "upload attachmentfield scan.PNG running",
                "close",
                "upload attachmentfield scan.PNG",
                "set attachmentfield 51,100008",
                "close",
                "show attachmententry",
                "store bd_attachment url type tempfile"));
        // Returned ids 51 and 100008 keep row 51, blank 52's row and add a row for 100008.
        // Attachment 52 stays stored. The new file's url holds its id, and its type is the
        // lowercased extension png.
        assertEquals(List.of(
                "op: attachupload [71]",
                "showform: cdm_arrachmentupload status=ADDNEW showtype=Modal params={\"dataIds\":[51,52]} callback=attachupload",
                "attachmentfield[0]: fbasedataid=51", "attachmentfield[1]: fbasedataid=52",
                "tip: 附件上传中，请稍后再试。",
                "return: {\"dataids\":[51,100008]}", "close: cdm_arrachmentupload",
                "attachmententry[0]: attach=51", "attachmententry[1]: attach=", "attachmententry[2]: attach=100008",
                "bd_attachment 51: url=attachment/rc-upload-51/contract.v2.pdf type=pdf tempfile=false",
                "bd_attachment 52: url=attachment/rc-upload-52/invoice.xlsx type=xlsx tempfile=false",
                "bd_attachment 100008: url=attachment/rc-upload-100008/scan.PNG type=png tempfile=false"), lines);
    }
}
