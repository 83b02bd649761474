/* Replacement for the maker's attachment helper: the file information a preview is opened with. */
package kd.bos.ext.tmc.utils.helper.fbd;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class AttachTypeHelper {
    private static final AttachTypeHelper INSTANCE = new AttachTypeHelper();

    public static AttachTypeHelper getInstance() {
        return INSTANCE;
    }

    /** The name, type, url and uid of an attachment record. */
    public Map<String, Object> getFileInfo(DynamicObject attach) {
        Map<String, Object> info = new HashMap<>(8);
        for (String key : new String[]{"name", "type", "url", "uid"}) {
            info.put(key, attach.get(key));
        }
        return info;
    }
}
