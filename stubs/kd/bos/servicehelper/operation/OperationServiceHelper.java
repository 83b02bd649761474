/*
 * Stand-in for the platform's operation service. The standard operations check and move the bill
 * status (save A, submit A to B, audit B to C, unaudit C to A, delete only in A) and write the
 * store; any other operation has no platform part here: it succeeds, is recorded with its ids and
 * runs the operation service plugins the entity's metadata attaches to its key ("operations").
 */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OperationServiceHelper {
    /** Operation key -> the statuses it runs from and the status it leaves ("" deletes). */
    private static final Map<String, String[]> STANDARD = Map.of(
            "save", new String[]{"A", "A"}, "submit", new String[]{"A", "B"}, "audit", new String[]{"B", "C"},
            "unaudit", new String[]{"C", "A"}, "delete", new String[]{"A", ""});

    public static OperationResult executeOperate(String key, String entity, Object[] pks, OperateOption option) {
        OperationResult result = new OperationResult();
        List<DynamicObject> rows = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject row = BusinessDataServiceHelper.loadSingle(pk, entity);
            if (row == null) {
                result.addError(pk, "no " + entity + " row " + pk);
            } else {
                rows.add(row);
            }
        }
        execute(key, entity, rows.toArray(new DynamicObject[0]), option, result);
        return result;
    }

    public static OperationResult executeOperate(String key, String entity, DynamicObject[] rows, OperateOption option) {
        OperationResult result = new OperationResult();
        execute(key, entity, rows, option, result);
        return result;
    }

    /** Runs the platform's part of the operation on the rows, adding to the result. */
    public static void execute(String key, String entity, DynamicObject[] rows, OperateOption option, OperationResult result) {
        String[] move = STANDARD.get(key);
        if (move == null) {
            Arrays.stream(rows).map(DynamicObject::getPkValue).filter(pk -> pk != null && !Long.valueOf(0L).equals(pk))
                    .forEach(result.getSuccessPkIds()::add);
            FormView.show("op: " + key + " " + result.getSuccessPkIds() + option.getVariables().entrySet().stream()
                    .map(v -> " " + v.getKey() + "=" + v.getValue()).collect(Collectors.joining()));
            runPlugins(key, entity, rows, result);
            return;
        }
        for (DynamicObject row : rows) {
            boolean hasStatus = row.getDataEntityType().getProperty("billstatus") != null;
            String status = hasStatus && row.getString("billstatus") != null && !row.getString("billstatus").isEmpty()
                    ? row.getString("billstatus") : "A";
            if (hasStatus && !move[0].equals(status)) {
                result.addError(row.getPkValue(), "bill status " + status + " does not allow " + key);
                continue;
            }
            if (move[1].isEmpty()) {
                Store.remove(entity, row.getPkValue());
            } else {
                if (hasStatus) {
                    row.set("billstatus", move[1]);
                }
                SaveServiceHelper.save(new DynamicObject[]{row});
            }
            result.getSuccessPkIds().add(row.getPkValue());
        }
    }

    /** Runs the operation service plugins that the entity's metadata attaches to the key. */
    private static void runPlugins(String key, String entity, DynamicObject[] rows, OperationResult result) {
        JSONObject operations = EntityMetadataCache.findDataEntityType(entity) == null ? null
                : EntityMetadataCache.getMeta(entity).getJSONObject("operations");
        for (Object name : operations == null || !operations.containsKey(key) ? List.of() : operations.getJSONArray(key)) {
            try {
                AbstractOperationServicePlugIn plugin = (AbstractOperationServicePlugIn)Class.forName((String)name)
                        .getDeclaredConstructor().newInstance();
                plugin.setOperationResult(result);
                plugin.beginOperationTransaction(new BeginOperationTransactionArgs(rows));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
