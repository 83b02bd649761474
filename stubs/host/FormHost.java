/*
 * The start: a stand-in for the platform's host. It runs a script of typed commands, one per line
 * (# starts a comment), doing the host's part only: it fills the store, sets the current user,
 * opens forms with the plugins their metadata lists and passes on the user's input. It prints each
 * line a user would see. Usage: FormHost SCRIPT...; tests call run(scriptText).
 */
package host;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Toolbar;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.tmc.fbp.common.param.ParamMap;

/**
 * Runs a script one line at a time: each line is split into words, with a double-quoted run kept
 * as one word without its quotes, and the first word picks the branch of exec while the rest are
 * its arguments. Every form command acts on the last view in the views list, so a dialog or list
 * opened later takes the commands until it is closed. After each line, the host collects the lines
 * FormView showed and the views it opened, then drops the closed views. Lines that exec adds to
 * out itself therefore come before the lines FormView showed for that same script line. A failing
 * line does not stop the script: it is shown as "failed:" with the exception's cause, or with the
 * exception itself when it has no cause. The store, the user and the shown lines are reset before
 * each run, so runs do not see each other's data.
 */
public final class FormHost {
    private static final Pattern TOKEN = Pattern.compile("\"([^\"]*)\"|(\\S+)");
    private final List<FormView> views = new ArrayList<>();
    private final List<String> out = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        for (String file : args) {
            run(Files.readString(Path.of(file))).forEach(System.out::println);
        }
    }

    /** Runs a script on an empty store and returns the printed lines. */
    public static List<String> run(String script) {
        Store.clear();
        RequestContext.get().setUser(0L, 0L);
        FormView.takeShown();
        FormHost host = new FormHost();
        for (String line : script.split("\\R")) {
            if (line.isBlank() || line.trim().startsWith("#")) {
                continue;
            }
            List<String> words = new ArrayList<>();
            Matcher m = TOKEN.matcher(line);
            while (m.find()) {
                words.add(m.group(1) != null ? m.group(1) : m.group(2));
            }
            try {
                host.exec(words.get(0), words.subList(1, words.size()));
            } catch (Exception e) {
                Throwable cause = e.getCause() != null ? e.getCause() : e;
                FormView.show("failed: " + line.trim() + ": " + cause);
            }
            host.out.addAll(FormView.takeShown());
            host.views.addAll(FormView.takeOpened());
            host.views.removeIf(FormView::isClosed);
        }
        return host.out;
    }

    private void exec(String command, List<String> args) throws Exception {
        if (List.of("set", "addrow", "delrow", "click", "item", "op", "f7", "pick", "confirm").contains(command)) {
            request(view());
        }
        switch (command) {
            case "data":
                JSON.parseObject(Files.readString(Path.of(args.get(0))), Feature.OrderedField).forEach((entity, rows) -> {
                    for (Object row : (JSONArray)rows) {
                        Store.put(entity, toObject(EntityMetadataCache.getDataEntityType(entity), (JSONObject)row));
                    }
                });
                break;
            case "user":
                RequestContext.get().setUser(Long.parseLong(args.get(0)), args.size() > 1 ? Long.parseLong(args.get(1)) : 0L);
                break;
            case "open":
                open(args);
                break;
            case "set":
                view().postBack(args.get(0), args.size() > 1 ? args.get(1) : null, args.size() > 2 ? Integer.parseInt(args.get(2)) : 0);
                break;
            case "addrow":
                TableValueSetter setter = new TableValueSetter(args.stream().skip(1).map(a -> a.split("=", 2)[0]).toArray(String[]::new));
                setter.addRow(args.stream().skip(1).map(a -> a.split("=", 2)[1]).toArray());
                model().batchCreateNewEntryRow(args.get(0), setter);
                break;
            case "delrow":
                model().deleteEntryRow(args.get(0), Integer.parseInt(args.get(1)));
                break;
            case "focus":
                model().setEntryCurrentRowIndex(args.get(0), Integer.parseInt(args.get(1)));
                break;
            case "click":
                view().getControl(args.get(0)).click();
                break;
            case "item":
                view().<Toolbar>getControl(args.size() > 1 ? args.get(1) : "tbmain").itemClick(args.get(0));
                break;
            case "op":
                view().invokeOperation(args.get(0));
                break;
            case "confirm":
                FormView.answerConfirm("yes".equals(args.get(0)));
                break;
            case "close":
                FormView child = views.stream().filter(v -> v.getParentView() != null).reduce((a, b) -> b).orElseThrow();
                request((FormView)child.getParentView());
                Object returned = args.isEmpty() ? null : returned(JSON.parse(String.join(" ", args)));
                if (returned instanceof Map) {
                    // values the child form declares as fields take their types (a date comes back as a Date)
                    DynamicObjectType childType = child.getModel().getDataEntityType();
                    ((Map<String, Object>)returned).replaceAll((k, v) -> childType.getProperty(k) == null ? v : childType.getProperty(k).convert(v));
                }
                child.closeWith(returned);
                break;
            case "cache":
                out.add("cache " + args.get(0) + ": " + view().getPageCache().get(args.get(0)));
                break;
            case "f7":
                ListShowParameter picker = ((BasedataEdit)view().getControl(args.get(0))).openF7();
                if (picker == null) {
                    FormView.show("f7 " + args.get(0) + ": cancelled");
                    break;
                }
                // a base data field whose entity follows a type field lists that type's rows
                String listedEntity = picker.getFormId() != null ? picker.getFormId()
                        : model().getDataEntity().getString(model().getDataEntityType().getProperty(args.get(0)).getTypeField());
                out.add("f7 " + args.get(0) + ": " + listed(picker, listedEntity)
                        + (picker.getCustomParams().isEmpty() ? "" : " params=" + JSON.toJSONStringWithDateFormat(picker.getCustomParams(), "yyyy-MM-dd")));
                if (args.size() > 1 && picker.getCloseCallBack() != null) {
                    Object picked = args.get(1);
                    if (args.get(1).matches("\\d+")) {
                        picked = new ListSelectedRowCollection();
                        ((ListSelectedRowCollection)picked).add(new ListSelectedRow(Long.valueOf(args.get(1))));
                    }
                    picker.getCloseCallBack().getPlugin().closedCallBack(new ClosedCallBackEvent(picker, picker.getCloseCallBack().getActionId(), picked));
                } else if (args.size() > 1) {
                    view().postBack(args.get(0), args.get(1), 0);
                }
                break;
            case "pick":
                pick(FormView.lastPicker(), args);
                break;
            case "show":
                show("show", model().getDataEntity(), args);
                break;
            case "store":
                for (DynamicObject row : Store.rows(args.get(0))) {
                    show(args.get(0) + " " + row.getPkValue(), row, args.subList(1, args.size()));
                }
                break;
            case "list":
                ListShowParameter list = new ListShowParameter();
                list.setFormId(args.get(0));
                list.setAppId(args.get(0).split("_")[0]);
                args.stream().skip(1).map(a -> a.split("=", 2)).forEach(kv -> list.setCustomParam(kv[0], kv[1]));
                views.add(new ListView(list));
                view().open();
                break;
            case "select":
                boolean named = !args.get(0).matches("-?\\d+");
                listControl(named ? args.get(0) : null).select(args.stream().skip(named ? 1 : 0).map(Long::valueOf).collect(Collectors.toList()));
                break;
            case "rows":
                rows(listControl(args.isEmpty() ? null : args.get(0)));
                break;
            case "dblclick":
                ((ListView)view()).doubleClick(Long.valueOf(args.get(0)));
                break;
            case "search":
                Map<String, List<Object>> values = new LinkedHashMap<>();
                args.stream().map(a -> a.split("=", 2)).forEach(kv -> values.put(kv[0], List.of((Object[])kv[1].split(","))));
                ((ListView)view()).search(values);
                break;
            case "link":
                Long pk = args.size() > 1 ? Long.valueOf(args.get(args.size() - 1)) : null;
                if (args.size() > 2 && !ListView.MAIN_LIST.equals(args.get(0))) {
                    listControl(args.get(0)).hyperLinkClick(args.get(1), pk);
                } else {
                    ((ListView)view()).hyperLinkClick(args.get(args.size() > 2 ? 1 : 0), pk);
                }
                break;
            case "grid":
                EntryGrid grid = view().getControl(args.get(0));
                for (int row = 0; row < model().getEntryEntity(args.get(0)).size(); row++) {
                    out.add(args.get(1) + "[" + row + "]: " + grid.packageData(view().getControl(args.get(1)), row).stream()
                            .filter(OperationColItem::isVisible).map(OperationColItem::getOperationKey).collect(Collectors.joining(" ")));
                }
                break;
            case "upload":
                AttachmentFieldServiceHelper.upload(view(), args.get(0), args.get(1), args.size() < 3);
                break;
            case "convert":
                OperateOption option = OperateOption.create();
                args.stream().skip(1).filter(a -> a.contains("=")).map(a -> a.split("=", 2)).forEach(kv -> option.setVariableValue(kv[0], kv[1]));
                List<Object> sources = args.stream().skip(1).filter(a -> !a.contains("=")).map(Long::valueOf).collect(Collectors.toList());
                try {
                    out.add("convert: " + ConvertServiceHelper.pushAndSave(args.get(0), sources, option).stream()
                            .map(bill -> bill.getDataEntityType().getName() + " " + bill.getPkValue()).collect(Collectors.joining(", ")));
                } catch (KDBizException e) {
                    out.add("error: " + e.getMessage());
                }
                break;
            case "event":
                IEventServicePlugin subscriber = (IEventServicePlugin)Class.forName(args.get(0)).getDeclaredConstructor().newInstance();
                try {
                    subscriber.handleEvent(new EntityEvent(args.get(1), args.get(2), args.subList(3, args.size())));
                } catch (KDBizException e) {
                    out.add("error: " + e.getMessage());
                }
                break;
            default:
                throw new IllegalArgumentException("unknown command " + command);
        }
    }

    /** Each user action on a form is a request, for which its plugins register their listeners anew (lists keep theirs). */
    private static void request(FormView view) {
        if (!(view instanceof ListView)) {
            view.newRequest();
        }
    }

    /** A picker's filters and the rows of the entity they let through. */
    private static String listed(ListShowParameter picker, String entity) {
        List<QFilter> filters = new ArrayList<>(picker.getListFilterParameter().getQFilters());
        if (picker.getListFilterParameter().getFilter() != null) {
            filters.add(0, picker.getListFilterParameter().getFilter());
        }
        return (filters.isEmpty() ? "null" : filters.stream().map(String::valueOf).collect(Collectors.joining(" and ")))
                + " -> " + Store.rows(entity).stream().filter(row -> filters.stream().allMatch(f -> f.match(row)))
                .map(row -> row.getPkValue() + " " + row.getString("name")).collect(Collectors.joining(", "));
    }

    /** No keys: what the list last shown as a picker offers; PK[:ENTRYPK] keys: picks those rows, closing it. */
    private void pick(ListShowParameter picker, List<String> keys) {
        if (picker == null || picker.getCloseCallBack() == null) {
            out.add("pick: no list open");
            return;
        }
        String entity = picker.getBillFormId() != null ? picker.getBillFormId() : picker.getFormId();
        if (keys.isEmpty()) {
            out.add("pick " + entity + ": " + listed(picker, entity));
            return;
        }
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        keys.stream().map(key -> key.split(":")).forEach(pk -> rows.add(new ListSelectedRow(Long.valueOf(pk[0]),
                pk.length > 1 ? Long.valueOf(pk[1]) : null)));
        List<String> offered = Arrays.stream(listed(picker, entity).replaceAll(".* -> ", "").split(", "))
                .map(row -> row.split(" ")[0]).collect(Collectors.toList());
        if (rows.stream().anyMatch(row -> !offered.contains(String.valueOf(row.getPrimaryKeyValue())))) {
            out.add("pick: " + String.join(" ", keys) + " not all offered");
            return;
        }
        CloseCallBack callBack = picker.getCloseCallBack();
        picker.setCloseCallBack(null);
        FormView.show("close: " + picker.getFormId());
        callBack.getPlugin().closedCallBack(new ClosedCallBackEvent(view(), callBack.getActionId(), rows));
    }

    private void open(List<String> args) throws ReflectiveOperationException {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(args.get(0));
        parameter.setAppId(args.get(0).split("_")[0]);
        boolean addNew = args.size() < 2 || "new".equals(args.get(1));
        parameter.setStatus(addNew ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        args.stream().skip(2).map(a -> a.split("=", 2)).forEach(kv -> parameter.setCustomParam(kv[0], kv[1]));
        FormView view = new FormView(parameter, addNew ? null : Long.valueOf(args.get(1)));
        views.add(view);
        view.open();
    }

    private void show(String head, DynamicObject data, List<String> names) {
        List<String> header = new ArrayList<>();
        List<String> entries = new ArrayList<>();
        for (String name : names) {
            if (data.getDataEntityType().getProperty(name) == null && view().getControl(name) instanceof Label) {
                header.add(name + "=" + view().<Label>getControl(name).getText());
            }
        }
        for (DynamicProperty prop : data.getDataEntityType().getProperties().values()) {
            if (names.isEmpty() ? "id".equals(prop.getName()) : !names.contains(prop.getName())) {
                continue;
            }
            if (prop.getEntryType() == null) {
                header.add(prop.getName() + "=" + text(data.get(prop.getName())));
                continue;
            }
            DynamicObjectCollection rows = data.getDynamicObjectCollection(prop.getName());
            if (rows.isEmpty()) {
                entries.add(prop.getName() + ": no rows");
            }
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject row = rows.get(i);
                entries.add(prop.getName() + "[" + i + "]: " + prop.getEntryType().getProperties().keySet().stream()
                        .filter(f -> !"id".equals(f)).map(f -> f + "=" + text(row.get(f))).collect(Collectors.joining(" ")));
            }
        }
        if (!header.isEmpty()) {
            out.add(head + ": " + String.join(" ", header));
        }
        out.addAll(entries);
    }

    /** Data a dialog hands back: JSON objects become maps, and {"ENTITY":PK} the stored row it picked. */
    private static Object returned(Object json) {
        if (!(json instanceof JSONObject)) {
            return json;
        }
        JSONObject object = (JSONObject)json;
        String key = object.size() == 1 ? object.keySet().iterator().next() : "";
        if (object.get(key) instanceof Number && FormHost.class.getResource("/metadata/" + key + ".json") != null) {
            return Store.reference(key, object.get(key));
        }
        Map<String, Object> map = new ParamMap();
        object.forEach((k, v) -> map.put(k, returned(v)));
        return map;
    }

    private BillList listControl(String key) {
        return ((ListView)view()).getControl(key == null ? ListView.MAIN_LIST : key);
    }

    private void rows(BillList list) {
        List<String> columns = ((ListView)view()).getColumns();
        for (DynamicObject row : list.getRows()) {
            boolean selected = list.getSelectedRows().stream().anyMatch(r -> String.valueOf(r.getPrimaryKeyValue()).equals(String.valueOf(row.getPkValue())));
            out.add("row " + row.getPkValue() + (selected ? " *" : "") + ":" + columns.stream().map(c -> " " + c + "=" + text(row.get(c))).collect(Collectors.joining()));
        }
        if (list.getRows().isEmpty()) {
            out.add("rows " + list.getKey() + ": none");
        }
    }

    private static String text(Object value) {
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject)value).getPkValue());
        } else if (value instanceof BigDecimal) {
            return ((BigDecimal)value).stripTrailingZeros().toPlainString();
        } else if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd").format((Date)value);
        }
        return value == null ? "" : value.toString();
    }

    private static DynamicObject toObject(DynamicObjectType type, JSONObject json) {
        DynamicObject obj = new DynamicObject(type);
        for (Map.Entry<String, Object> field : json.entrySet()) {
            DynamicProperty prop = type.getProperty(field.getKey());
            if (prop != null && prop.getEntryType() != null && prop.getMulRefEntity() == null) {
                for (Object row : (JSONArray)field.getValue()) {
                    obj.getDynamicObjectCollection(field.getKey()).add(toObject(prop.getEntryType(), (JSONObject)row));
                }
            } else {
                obj.set(field.getKey(), field.getValue());
            }
        }
        return obj;
    }

    private FormView view() {
        return views.get(views.size() - 1);
    }

    private AbstractFormDataModel model() {
        return view().getModel();
    }
}
