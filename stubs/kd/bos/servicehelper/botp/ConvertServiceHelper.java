/*
 * Stand-in for the platform's conversion service. A conversion rule (metadata/<rule>.json) names
 * the source and target entities, the target fields mapped from source fields ("mapping"), the
 * target entries made from source entries ("entries": {target: {"source": entry, "mapping": …}})
 * and its plugins. pushAndSave makes one target per source row, raises afterFieldMapping on the
 * plugins and saves the targets; a plugin's exception aborts the whole conversion.
 */
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Converts each source row into a new target by copying the mapped fields and entries, gives all
 * targets to the rule's plugins in one afterFieldMapping call, and then saves them.
 */
public class ConvertServiceHelper {
    public static List<DynamicObject> pushAndSave(String ruleId, List<Object> sourcePks, OperateOption option)
            throws ReflectiveOperationException {
        JSONObject rule = EntityMetadataCache.getMeta(ruleId);
        String source = rule.getString("source");
        MainEntityType targetType = EntityMetadataCache.getDataEntityType(rule.getString("target"));
        ExtendedDataEntitySet targetSet = new ExtendedDataEntitySet();
        List<DynamicObject> targets = new ArrayList<>();
        for (Object pk : sourcePks) {
            DynamicObject sourceBill = BusinessDataServiceHelper.loadSingle(pk, source);
            if (sourceBill == null) {
                throw new IllegalArgumentException("no " + source + " row " + pk);
            }
            DynamicObject target = new DynamicObject(targetType);
            map(sourceBill, target, rule.getJSONObject("mapping"));
            JSONObject entries = rule.getJSONObject("entries");
            if (entries != null) {
                for (Map.Entry<String, Object> entry : entries.entrySet()) {
                    JSONObject entryRule = (JSONObject)entry.getValue();
                    DynamicObjectCollection rows = target.getDynamicObjectCollection(entry.getKey());
                    for (DynamicObject sourceRow : sourceBill.getDynamicObjectCollection(entryRule.getString("source"))) {
                        map(sourceRow, rows.addNew(), entryRule.getJSONObject("mapping"));
                    }
                }
            }
            targets.add(target);
            targetSet.add(targetType.getName(), new ExtendedDataEntity(target));
        }
        AfterFieldMappingEventArgs args = new AfterFieldMappingEventArgs(targetSet);
        for (Object name : rule.getJSONArray("plugins")) {
            AbstractConvertPlugIn plugin = (AbstractConvertPlugIn)Class.forName((String)name).getDeclaredConstructor().newInstance();
            plugin.setContext(targetType, option);
            // afterFieldMapping is the only convert plugin event raised here; the platform's
            // conversion also raises others around it, such as afterCreateTarget, which these
            // plugins never see.
            plugin.afterFieldMapping(args);
        }
        SaveServiceHelper.save(targets.toArray(new DynamicObject[0]));
        return targets;
    }

    private static void map(DynamicObject from, DynamicObject to, JSONObject mapping) {
        if (mapping != null) {
            mapping.forEach((target, source) -> to.set(target, from.get((String)source)));
        }
    }
}
