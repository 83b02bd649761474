/*
 * Stand-in for the platform's attachment field service over the in-memory store (bd_attachment).
 * An upload lands as a temporary file of its page; saving the page's temporary attachments makes
 * them permanent files; rename renames a stored file by its uid.
 */
package kd.bos.servicehelper.attachment;

import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.orm.Store;

public class AttachmentFieldServiceHelper {
    private static final String ENTITY = "bd_attachment";

    /**
     * What the platform does when a user uploads a file into a form's attachment field: while the
     * upload runs the page cache marks it; once done the file is a temporary attachment of the page
     * and is added to the field.
     */
    public static void upload(IFormView view, String field, String fileName, boolean finished) {
        String uploading = "UploadingAtt" + view.getPageId();
        if (!finished) {
            view.getPageCache().put(uploading, fileName);
            return;
        }
        view.getPageCache().remove(uploading);
        DynamicObject file = new DynamicObject(EntityMetadataCache.getDataEntityType(ENTITY));
        Store.put(ENTITY, file);
        String uid = "rc-upload-" + file.getPkValue();
        file.set("name", fileName);
        file.set("uid", uid);
        file.set("type", fileName.contains(".") ? fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT) : "");
        file.set("url", "tempfile/" + uid);
        file.set("tempfile", true);
        file.set("pageid", view.getPageId());
        List<Object> ids = ((DynamicObjectCollection)view.getModel().getValue(field)).stream()
                .map(row -> row.getDynamicObject("fbasedataid").getPkValue()).collect(Collectors.toList());
        ids.add(file.getPkValue());
        view.getModel().setValue(field, ids.toArray());
    }

    public static void saveTempAttachments(String json) {
        String pageId = JSON.parseObject(json).getString("PageId");
        for (DynamicObject file : Store.rows(ENTITY)) {
            if (file.getBoolean("tempfile") && pageId.equals(file.getString("pageid"))) {
                file.set("tempfile", false);
                file.set("url", "attachment/" + file.getString("uid") + "/" + file.getString("name"));
            }
        }
    }

    public static void rename(String uid, String name) {
        Store.rows(ENTITY).stream().filter(file -> uid.equals(file.getString("uid"))).forEach(file -> file.set("name", name));
    }
}
