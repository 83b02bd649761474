/*
 * Replacement for the maker's expression editor helper: the field list of an entity the editor
 * offers, opening the editor with the current expression, and writing its result back. The editor
 * returns {"expression": …, "description": …}.
 */
package kd.tmc.fbp.common.helper;

import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.tmc.fbp.common.util.ExpressionType;

public class ExpressionFromHelper {
    /** The entity's fields as JSON [{id, type}], entries' fields as entry.field when asked. */
    public static String getSourceBillFieldNode(String entityId, String tagKey, ExpressionType type, boolean withEntries,
            Object fieldFilter, AbstractFormPlugin plugin) {
        JSONArray nodes = new JSONArray();
        for (DynamicProperty prop : EntityMetadataCache.getDataEntityType(entityId).getProperties().values()) {
            if (prop.getEntryType() == null) {
                nodes.add(node(prop.getName(), prop.getType()));
            } else if (withEntries) {
                prop.getEntryType().getProperties().values()
                        .forEach(field -> nodes.add(node(prop.getName() + "." + field.getName(), field.getType())));
            }
        }
        return nodes.toJSONString();
    }

    public static void openExpressionForm(String formId, String entityId, String expression, String fieldJson, String actionId,
            AbstractFormPlugin plugin) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("entityNumber", entityId);
        parameter.setCustomParam("expression", expression);
        parameter.setCustomParam("fieldJson", fieldJson);
        parameter.setCloseCallBack(new CloseCallBack(plugin, actionId));
        plugin.getView().showForm(parameter);
    }

    /** Writes the returned expression into tagKey and its description into showKey; nothing when cancelled. */
    public static void dealCallbackOfCloseForm(ClosedCallBackEvent evt, String showKey, String tagKey, AbstractFormPlugin plugin) {
        if (!(evt.getReturnData() instanceof Map)) {
            return;
        }
        Map<?, ?> result = (Map<?, ?>)evt.getReturnData();
        plugin.getModel().setValue(tagKey, result.get("expression"));
        plugin.getModel().setValue(showKey, result.get("description"));
    }

    private static JSONObject node(String id, String type) {
        JSONObject node = new JSONObject();
        node.put("id", id);
        node.put("type", type);
        return node;
    }
}
