/*
 * Stand-in for the platform's form view. It builds the data model from metadata (a new entity, or
 * a copy of a stored row), attaches the plugins the form's metadata lists, raises the open events
 * in the platform's order, makes controls from metadata, and records what a user would see.
 */
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class FormView implements IFormView {
    private static final List<String> SHOWN = new ArrayList<>();
    private final FormShowParameter parameter;
    private final JSONObject meta;
    private final MainEntityType type;
    private final AbstractFormDataModel model;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private boolean closed;

    public FormView(FormShowParameter parameter, Object pk) {
        this.parameter = parameter;
        meta = EntityMetadataCache.getMeta(parameter.getFormId());
        type = EntityMetadataCache.getDataEntityType(parameter.getFormId());
        DynamicObject data = pk == null ? new DynamicObject(type) : BusinessDataServiceHelper.loadSingle(pk, type.getName());
        if (data == null) {
            throw new IllegalArgumentException("no " + type.getName() + " row " + pk);
        }
        model = new AbstractFormDataModel(data) {
        };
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

    /** Attaches the form's plugins and raises the open events. */
    public void open() throws ReflectiveOperationException {
        attachPlugins();
        EventObject e = new EventObject(this);
        plugins.forEach(plugin -> plugin.registerListener(e));
        if (parameter.getStatus() == OperationStatus.ADDNEW) {
            plugins.forEach(plugin -> plugin.afterCreateNewData(e));
        }
        plugins.forEach(plugin -> plugin.beforeBindData(e));
        plugins.forEach(plugin -> plugin.afterBindData(e));
    }

    /** Attaches the plugins the form's metadata lists. */
    protected void attachPlugins() throws ReflectiveOperationException {
        for (Object name : meta.getJSONArray("plugins")) {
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

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public AbstractFormDataModel getModel() {
        return model;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Control> T getControl(String key) {
        return (T)controls.computeIfAbsent(key, this::createControl);
    }

    private Control createControl(String key) {
        DynamicProperty entry = type.getEntryOf(key);
        DynamicProperty field = entry == null ? type.getProperty(key) : entry.getEntryType().getProperty(key);
        if (field != null && field.getEntryType() == null) {
            return field.getRefEntity() == null ? new FieldEdit(key) : new BasedataEdit(key, field.getRefEntity());
        }
        JSONObject declared = meta.getJSONObject("controls");
        return declared == null || !declared.containsKey(key) ? null : new Control(key);
    }

    @Override
    public void showErrorNotification(String message) {
        show("error: " + message);
    }

    @Override
    public void updateView(String key, int row) {
        // The stand-in has no screen to redraw: the model is what shows.
    }

    @Override
    public void returnDataToParent(Object data) {
        show("return: " + JSON.toJSONString(data));
    }

    @Override
    public void close() {
        closed = true;
        show("close: " + parameter.getFormId());
    }
}
