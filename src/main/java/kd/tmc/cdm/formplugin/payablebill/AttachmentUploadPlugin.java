/*
 * Backs the modal upload dialog opened by AbstractEleAttachmentEdit. It preloads the attachment
 * field with the ids passed as dataIds. On close it saves the page's temporary attachments and
 * returns the full set of attachment ids under dataids. Closing is blocked while an upload is
 * still running.
 */
package kd.tmc.cdm.formplugin.payablebill;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IPageCache;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper;

public class AttachmentUploadPlugin extends AbstractFormPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // The opening form must supply dataIds; the list is written as an array of attachment ids.
        List<Long> dataIds = (List<Long>) customParams.get("dataIds");
        this.getModel().setValue("attachmentfield",dataIds.toArray());
    }

    public void beforeClosed(BeforeClosedEvent e) {
        if (this.hasAttachmentUploading()) {
            this.getView().showTipNotification(ResManager.loadKDString("附件上传中，请稍后再试。", "AttachmentUploadPlugin_0", "tmc-cdm-formplugin"));
            e.setCancel(true);
        } else {
            Map<String, Object> returnValue = new HashMap<>(16);

            DynamicObjectCollection  attachments = (DynamicObjectCollection)this.getModel().getValue("attachmentfield");
            // Collects every attachment still in the field, so any the user removed are missing
            // from the set and the parent deletes their rows.
            Set<Long> dataids = attachments.stream().map(attachment -> attachment.getLong("fbasedataid.id")).collect(Collectors.toSet());
            returnValue.put("dataids", dataids);
            Map<String, Object> attachmentField = new HashMap(4);
            attachmentField.put("PageId", this.getView().getPageId());
            // Temporary uploads belonging to this page, identified by its page id, are saved
            // before the ids are handed back.
            AttachmentFieldServiceHelper.saveTempAttachments(SerializationUtils.toJsonString(attachmentField));
            this.getView().returnDataToParent(returnValue);
        }

    }

    private boolean hasAttachmentUploading() {
        IPageCache cache = this.getView().getService(IPageCache.class);
        // An upload counts as running while the page cache holds any non-blank value under
        // UploadingAtt plus the page id.
        String uploadingAttJson = cache.get("UploadingAtt" + this.getView().getPageId());
        return StringUtils.isNotBlank(uploadingAttJson);
    }
}
