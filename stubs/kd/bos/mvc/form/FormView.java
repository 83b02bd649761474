/*
 * Stand-in for the platform's form view. It builds the data model from metadata (a new entity with
 * the field defaults the metadata gives ("today" for the date; an entry field's for its new rows), or a copy of a stored row), attaches the plugins the
 * form's metadata lists, raises the open events in the platform's order, makes controls from
 * metadata, runs operations with their events, shows child forms (opening those with metadata as
 * the active view), and records what a user would see. Each user action is a request of its own,
 * for which the plugins register their listeners anew.
 */
package kd.bos.mvc.form;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import org.apache.commons.lang3.time.DateUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.control.Toolbar;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.AmountEdit;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class FormView implements IFormView {
    private static final List<String> SHOWN = new ArrayList<>();
    private static final List<FormView> OPENED = new ArrayList<>();
    private static ConfirmCallBackListener lastConfirm;
    private static ListShowParameter lastPicker;
    private static boolean registeringAgain;
    private final FormShowParameter parameter;
    private final FormView parent;
    private final JSONObject meta;
    private final MainEntityType type;
    private final AbstractFormDataModel model;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, String> pageCache = new HashMap<>();
    private final Map<String, Boolean> states = new HashMap<>();
    private Object returnData;
    private boolean closed;

    public FormView(FormShowParameter parameter, Object pk) {
        this(parameter, pk, null);
    }

    public FormView(FormShowParameter parameter, Object pk, FormView parent) {
        this.parameter = parameter;
        this.parent = parent;
        meta = EntityMetadataCache.getMeta(parameter.getFormId());
        type = EntityMetadataCache.getDataEntityType(parameter.getFormId());
        DynamicObject data = pk == null ? new DynamicObject(type) : BusinessDataServiceHelper.loadSingle(pk, type.getName());
        if (data == null) {
            throw new IllegalArgumentException("no " + type.getName() + " row " + pk);
        }
        JSONObject defaults = meta.getJSONObject("defaults");
        model = new AbstractFormDataModel(data) {
        };
        if (defaults != null) {
            defaults.forEach((field, value) -> {
                if (type.getEntryOf(field) != null) {
                    model.getRowDefaults().put(field, value);
                } else if (pk == null) {
                    data.set(field, "today".equals(value)
                            ? DateUtils.truncate(new Date(), Calendar.DATE) : value);
                }
            });
        }
    }

    /** Records a line of what the user sees. */
    public static void show(String line) {
        SHOWN.add(line);
    }

    /** The lines recorded since the last call. */
    public static List<String> takeShown() {
        List<String> lines = new ArrayList<>(SHOWN);
        SHOWN.clear();
        return lines;
    }

    /** The child forms opened since the last call. */
    public static List<FormView> takeOpened() {
        List<FormView> views = new ArrayList<>(OPENED);
        OPENED.clear();
        return views;
    }

    /** The list last shown as a picker (the user picks rows from it). */
    public static ListShowParameter lastPicker() {
        return lastPicker;
    }

    /** What the platform does when the user answers the last confirm box. */
    public static void answerConfirm(boolean yes) {
        ConfirmCallBackListener listener = lastConfirm;
        lastConfirm = null;
        listener.getPlugin().confirmCallBack(new MessageBoxClosedEvent(listener, listener.getCallBackId(),
                yes ? MessageBoxResult.Yes : MessageBoxResult.No));
    }

    /** Attaches the form's plugins and raises the open events. */
    public void open() throws ReflectiveOperationException {
        attachPlugins();
        EventObject e = new EventObject(this);
        plugins.forEach(AbstractFormPlugin::initialize);
        plugins.forEach(plugin -> plugin.registerListener(e));
        if (model.getDataEntity().getPkValue() == null) {
            plugins.forEach(plugin -> plugin.afterCreateNewData(e));
        } else {
            plugins.forEach(plugin -> plugin.afterLoadData(e));
        }
        plugins.forEach(plugin -> plugin.beforeBindData(e));
        plugins.forEach(plugin -> plugin.afterBindData(e));
    }

    /**
     * What the platform does before each user action, a request of its own: the listeners of the
     * last request are dropped and each plugin registers its listeners again.
     */
    public void newRequest() {
        controls.values().forEach(Control::clearListeners);
        EventObject e = new EventObject(this);
        registeringAgain = true;
        try {
            plugins.forEach(plugin -> plugin.registerListener(e));
        } finally {
            registeringAgain = false;
        }
    }

    /**
     * Whether setting a state (visible, lock, must-input) from WAS to NOW shows: while a new request
     * registers the listeners, only a change does.
     */
    public static boolean showsState(Object was, Object now) {
        return !registeringAgain || !Objects.equals(was, now);
    }

    /** Attaches the plugins the form's metadata lists. */
    protected void attachPlugins() throws ReflectiveOperationException {
        for (Object name : meta.getJSONArray("plugins") == null ? List.of() : meta.getJSONArray("plugins")) {
            AbstractFormPlugin plugin = (AbstractFormPlugin)Class.forName((String)name).getDeclaredConstructor().newInstance();
            plugin.setView(this);
            plugins.add(plugin);
            model.addDataModelChangeListener(plugin);
        }
    }

    protected List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    protected JSONObject getMeta() {
        return meta;
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * What the platform does when the user types a value (in a row, focusing it; an amount at its
     * field's scale, 2 decimals): beforeFieldPostBack may stop it.
     */
    public void postBack(String key, Object value, int row) {
        DynamicProperty field = model.getProperty(key);
        if (field != null && "amount".equals(field.getType()) && value instanceof String && !((String)value).isEmpty()) {
            value = new BigDecimal((String)value).setScale(2, RoundingMode.HALF_UP);
        }
        if (type.getProperty(key) == null && type.getEntryOf(key) != null) {
            model.setEntryCurrentRowIndex(type.getEntryOf(key).getName(), row);
        }
        BeforeFieldPostBackEvent e = new BeforeFieldPostBackEvent(this, key, value);
        plugins.forEach(plugin -> plugin.beforeFieldPostBack(e));
        if (!e.isCancel()) {
            model.setValue(key, value, row);
        }
    }

    /** What the platform does when the user closes this child form, handing back data when given. */
    public void closeWith(Object data) {
        if (data != null) {
            returnData = data;
        }
        close();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public AbstractFormDataModel getModel() {
        return model;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            @Override
            public String get(String key) {
                return pageCache.get(key);
            }

            @Override
            public void put(String key, String value) {
                pageCache.put(key, value);
            }

            @Override
            public void remove(String key) {
                pageCache.remove(key);
            }
        };
    }

    @Override
    public String getPageId() {
        return parameter.getFormId() + "-" + Integer.toHexString(System.identityHashCode(this));
    }

    @Override
    public <T> T getService(Class<T> service) {
        return service.isInstance(getPageCache()) ? service.cast(getPageCache()) : null;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Control> T getControl(String key) {
        return (T)controls.computeIfAbsent(key, this::createControl);
    }

    private Control createControl(String key) {
        DynamicProperty entry = type.getEntryOf(key);
        DynamicProperty field = entry == null ? type.getProperty(key) : entry.getEntryType().getProperty(key);
        if (field != null && field.getEntryType() != null) {
            return new EntryGrid(key, model);
        } else if (field != null) {
            return createFieldEdit(key, field);
        }
        JSONObject declared = meta.getJSONObject("controls");
        String kind = declared == null ? ("tbmain".equals(key) ? "toolbar" : null) : declared.getString(key);
        if (kind == null) {
            return "tbmain".equals(key) ? new Toolbar(key) : null;
        }
        if (kind.startsWith("operationcolumn:")) {
            return new OperationColumn(key, Arrays.asList(kind.substring(16).split(",")));
        }
        switch (kind) {
            case "label":
                return new Label(key);
            case "toolbar":
                return new Toolbar(key);
            case "button":
                return new Button(key);
            default:
                return new Control(key);
        }
    }

    private static Control createFieldEdit(String key, DynamicProperty field) {
        if (field.getRefEntity() != null || field.getTypeField() != null) {
            return new BasedataEdit(key, field.getRefEntity());
        }
        switch (field.getType()) {
            case "text":
                return new TextEdit(key);
            case "combo":
                return new ComboEdit(key, field);
            case "amount":
                return new AmountEdit(key);
            case "decimal":
                return new DecimalEdit(key);
            default:
                return new FieldEdit(key);
        }
    }

    @Override
    public void showErrorNotification(String message) {
        show("error: " + message);
    }

    @Override
    public void showTipNotification(String message) {
        show("tip: " + message);
    }

    @Override
    public void showTipNotification(String message, int millis) {
        showTipNotification(message);
    }

    @Override
    public void showSuccessNotification(String message) {
        show("success: " + message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(message, options, ConfirmTypes.Default, listener);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener) {
        show("confirm: " + message + " [" + (listener == null ? "" : listener.getCallBackId()) + "]");
        lastConfirm = listener;
    }

    @Override
    public void showForm(FormShowParameter child) {
        Object pk = child instanceof BaseShowParameter ? ((BaseShowParameter)child).getPkId() : null;
        StringBuilder line = new StringBuilder("showform: ").append(child.getFormId()).append(" status=").append(child.getStatus());
        if (child instanceof BillShowParameter && ((BillShowParameter)child).getBillStatus() != null) {
            line.append(" billstatus=").append(((BillShowParameter)child).getBillStatus());
        }
        line.append(" showtype=").append(child.getOpenStyle().getShowType());
        if (pk != null) {
            line.append(" pk=").append(pk);
        }
        if (child instanceof ListShowParameter) {
            line.append(((ListShowParameter)child).describe());
        }
        if (child.getCaption() != null) {
            line.append(" caption=").append(child.getCaption());
        }
        if (!child.getCustomParams().isEmpty()) {
            line.append(" params=").append(JSON.toJSONString(child.getCustomParams()));
        }
        if (child.getCloseCallBack() != null) {
            line.append(" callback=").append(child.getCloseCallBack().getActionId());
        }
        show(line.toString());
        JSONObject childMeta = FormView.class.getResource("/metadata/" + child.getFormId() + ".json") == null
                ? null : EntityMetadataCache.getMeta(child.getFormId());
        if (childMeta != null && childMeta.containsKey("plugins") && !(child instanceof ListShowParameter)) {
            Object key = pk instanceof String && ((String)pk).matches("\\d+") ? Long.valueOf((String)pk) : pk;
            FormView view = new FormView(child, key, this);
            try {
                view.open();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            OPENED.add(view);
        } else if (child instanceof ListShowParameter) {
            lastPicker = (ListShowParameter)child;
        }
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        showState("visible: ", visible, keys);
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        showState("enable: ", enable, keys);
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        showState("enable: ", enable, Arrays.stream(keys).map(key -> key + "[" + row + "]").toArray(String[]::new));
    }

    /** Shows a visibility or lock of the controls, but while registering again only of those it changes. */
    private void showState(String what, Boolean value, String... keys) {
        String[] changed = Arrays.stream(keys).filter(key -> showsState(states.put(what + key, value), value)).toArray(String[]::new);
        if (changed.length > 0) {
            show(what + String.join(",", changed) + " " + value);
        }
    }

    @Override
    public OperationResult invokeOperation(String key) {
        return invokeOperation(key, OperateOption.create());
    }

    /**
     * Runs an operation: beforeDoOperation may cancel it; then the platform's part,
     * afterDoOperation with the result, and the result's errors unless a plugin turned them off.
     */
    @Override
    public OperationResult invokeOperation(String key, OperateOption option) {
        FormOperate operate = createOperate(key, option);
        OperationResult result = new OperationResult();
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        plugins.forEach(plugin -> plugin.beforeDoOperation(before));
        if (before.isCancel()) {
            result.setSuccess(false);
            return result;
        }
        runOperation(key, option, result);
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, key, result);
        plugins.forEach(plugin -> plugin.afterDoOperation(after));
        if (result.isShowMessage()) {
            result.getAllErrorOrValidateInfo().forEach(info -> showErrorNotification(info.getMessage()));
        }
        return result;
    }

    /** The operation, source of the operation events. */
    protected FormOperate createOperate(String key, OperateOption option) {
        return new FormOperate(key, type.getName(), option);
    }

    /** The platform's part of an operation on the form's data; refresh reloads the stored row, close closes the form. */
    protected void runOperation(String key, OperateOption option, OperationResult result) {
        Object pk = model.getDataEntity().getPkValue();
        if ("close".equals(key)) {
            close();
        } else if ("refresh".equals(key)) {
            if (pk != null) {
                model.setDataEntity(BusinessDataServiceHelper.loadSingle(pk, type.getName()));
                result.getSuccessPkIds().add(pk);
            }
        } else {
            OperationServiceHelper.execute(key, type.getName(), new DynamicObject[]{model.getDataEntity()}, option, result);
            if ("delete".equals(key) && result.isSuccess()) {
                model.setDataEntity(new DynamicObject(type));
            }
        }
    }

    @Override
    public void updateView() {
        // The stand-in has no screen to redraw: the model is what shows.
    }

    @Override
    public void updateView(String key) {
        // As above.
    }

    @Override
    public void updateView(String key, int row) {
        // As above.
    }

    @Override
    public void previewAttachment(Map<String, Object> fileInfo) {
        show("preview: " + JSON.toJSONString(new TreeMap<>(fileInfo)));
    }

    @Override
    public void download(String url) {
        show("download: " + url);
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
        show("return: " + JSON.toJSONString(data));
    }

    /** Closes the form unless a plugin's beforeClosed cancels it; its close callback gets the returned data. */
    @Override
    public void close() {
        BeforeClosedEvent before = new BeforeClosedEvent(this);
        plugins.forEach(plugin -> plugin.beforeClosed(before));
        if (before.isCancel()) {
            return;
        }
        closed = true;
        show("close: " + parameter.getFormId());
        CloseCallBack callBack = parameter.getCloseCallBack();
        if (callBack != null) {
            callBack.getPlugin().closedCallBack(new ClosedCallBackEvent(this, callBack.getActionId(), returnData));
        }
    }
}
