/* Replacement for the maker's attachment panel keys: the row operations and the previewable file types. */
package kd.bos.ext.tmc.prop.fbd;

import java.util.Arrays;
import java.util.List;

public class AttachTypePanelProp {
    /** Row operations of the attachment entry's operation column. */
    public static final List<String> ENTRY_OP_COLUMN_KEY = Arrays.asList("rename", "preview", "download", "deleteattach");
    /** Row operations still offered once the bill has left the saved status. */
    public static final List<String> ENTRY_OP_COLUMN_NOT_SAVE_SHOW_KEY = Arrays.asList("preview", "download");
    /** Attachment types (file extensions) that can be previewed. */
    public static final List<String> SUPPORT_PREVIEW_TYPE = Arrays.asList("pdf", "jpg", "jpeg", "png", "bmp", "gif", "txt");
}
