/*
 * Checks the upload dialog of a trade bill's drafts: the parameters each draft's dialog gets, what
 * its confirm returns and how the returned files come back as rows. The run helper keeps only
 * expected lines and failures. The upload helper builds the expected dialog line from a draft, an
 * amount, attachment ids and the file info.
 */
package kd.tmc.cdm.formplugin.tradebill;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.FormHost;

class TradeBillEleAttachmentEditTest {
    /**
     * The file info as it appears inside the dialog parameters. It is JSON text whose quotes are
     * escaped once more because it sits inside a JSON string, and the Java literal escapes both
     * the backslashes and the quotes again.
     */
    private static final String INFO = "{\\\"info\\\":[{\\\"fileName\\\":\\\"invoice.pdf\\\",\\\"fileType\\\":\\\"invoice\\\","
            + "\\\"fileUrl\\\":\\\"/att/invoice.pdf\\\",\\\"id\\\":91,\\\"invcAmt\\\":\\\"1000.50\\\",\\\"invcChkNo\\\":\\\"\\\","
            + "\\\"invcCode\\\":\\\"\\\",\\\"invcDate\\\":\\\"20270105\\\",\\\"invcNo\\\":\\\"N1\\\",\\\"isFile\\\":\\\"1\\\"}]}";

    /**
     * Lines neither expected nor starting with failed are dropped, so the order and presence of
     * expected lines are checked, but not the absence of others.
     */
    private static List<String> run(List<String> expected, String... lines) {
        List<String> out = FormHost.run("data src/test/resources/tradebill.json\n" + String.join("\n", lines));
        return out.stream().filter(l -> expected.contains(l) || l.startsWith("failed")).toList();
    }

    /**
     * The ids and the info are inserted as given: empty strings give an empty id list and an empty
     * tag. Status A and currency 1 are fixed because every expected dialog uses them.
     */
    private static String upload(int draft, int amount, String dataIds, String info) {
        return "showform: cdm_attachment status=ADDNEW showtype=Modal params={\"dataIds\":[" + dataIds + "],\"draftbill\":" + draft
                + ",\"billamt\":" + amount + ",\"billstatus\":\"A\",\"currency\":1,\"elecattachmentinfo_tag\":\"" + info
                + "\"} callback=uploadattachment";
    }

    @Test
    void uploadedFilesGoToTheRowAndRowsWithoutFilesAndUntickingClearsThem() {
        // The dialog for draft 12 opens empty both before the confirm and after unticking. After a
        // file row is confirmed, the dialog for draft 11 carries id 91 and its invoice info.
        // Opening bill 4 prints the checkbox disabled.
        List<String> expected = List.of("enable: needelecattachment true", upload(12, 50000, "", ""),
                upload(11, 100000, "91", INFO), upload(12, 50000, "", ""), "enable: needelecattachment false");
        assertEquals(expected, run(expected, "open cdm_drafttradebill 1", "set needelecattachment true",
                "focus entrys 1", "op uploadattachment",
                "addrow attachmententry attach=91 filetype=invoice invcno=N1 invcamt=1000.50 invcdate=2027-01-05",
                "set needsync true", "op confirm", "close",
                "focus entrys 0", "op uploadattachment", "close",
                "set needelecattachment false", "focus entrys 1", "op uploadattachment", "close",
                "open cdm_drafttradebill 4"));
    }

    @Test
    void confirmReturnsTheFilesWithInvoiceDataAndTheyComeBackAsRows() {
        // The confirm returns only the row that has an attachment, 91, with needsync false.
        // Reopening the dialog shows it as a row with the invoice amount 1000.5 and empty code and
        // check number.
        List<String> expected = List.of("return: {\"attachIds\":[91],\"needsync\":false,\"fileInfos\":\"" + INFO + "\"}",
                "attachmententry[0]: attach=91 filetype=invoice invcno=N1 invccode= invcchkno= invcdate=2027-01-05 invcamt=1000.5");
        assertEquals(expected, run(expected, "open cdm_drafttradebill 1", "op uploadattachment",
                "addrow attachmententry attach=91 filetype=invoice invcno=N1 invcamt=1000.50 invcdate=2027-01-05",
                "addrow attachmententry filetype=other", "op confirm", "close",
                "op uploadattachment", "show attachmententry"));
    }
}
