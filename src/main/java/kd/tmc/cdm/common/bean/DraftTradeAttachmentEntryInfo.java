/*
 * Electronic attachments of one draft row of a trade bill, kept as JSON in the row's
 * elecattachmentinfo_tag.
 */
package kd.tmc.cdm.common.bean;

import java.io.Serializable;
import java.util.List;

public class DraftTradeAttachmentEntryInfo implements Serializable {
    private List<DraftTradeAttachmentInfo> info;

    public List<DraftTradeAttachmentInfo> getInfo() {
        return info;
    }

    public void setInfo(List<DraftTradeAttachmentInfo> info) {
        this.info = info;
    }
}
