/*
 * Stand-in for the platform's form data model. setValue converts the value to the field's type and
 * fires propertyChanged when it changed (not between beginInit and endInit, when it does not
 * count as a change of the data either); new and deleted entry
 * rows fire afterAddRow and afterDeleteRow. It keeps each entry's focused row.
 */
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

public abstract class AbstractFormDataModel implements IDataModel {
    private DynamicObject dataEntity;
    private final List<IDataModelChangeListener> listeners = new ArrayList<>();
    private final Map<String, Integer> focusRows = new HashMap<>();
    private final Map<String, Object> rowDefaults = new HashMap<>();
    private boolean initializing;
    private boolean dataChanged;

    protected AbstractFormDataModel(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public void addDataModelChangeListener(IDataModelChangeListener listener) {
        listeners.add(listener);
    }

    /** Puts another data entity (a reloaded row) in the model. */
    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    @Override
    public DynamicObjectType getDataEntityType() {
        return dataEntity.getDataEntityType();
    }

    @Override
    public DynamicProperty getProperty(String key) {
        DynamicProperty entry = entryOf(key);
        return entry == null ? getDataEntityType().getProperty(key) : entry.getEntryType().getProperty(key);
    }

    @Override
    public Object getValue(String key) {
        DynamicProperty entry = entryOf(key);
        return entry == null ? dataEntity.get(key) : getValue(key, Math.max(0, getEntryCurrentRowIndex(entry.getName())));
    }

    @Override
    public Object getValue(String key, int row) {
        DynamicProperty entry = entryOf(key);
        DynamicObjectCollection rows = getEntryEntity(entry.getName());
        return row < rows.size() ? rows.get(row).get(key) : null;
    }

    /** An entry field is set on the entry's current row. */
    @Override
    public void setValue(String key, Object value) {
        DynamicProperty entry = entryOf(key);
        setValue(key, value, entry == null ? 0 : Math.max(0, getEntryCurrentRowIndex(entry.getName())));
    }

    @Override
    public void setValue(String key, Object value, int row) {
        DynamicProperty entry = entryOf(key);
        DynamicObject target = entry == null ? dataEntity : getEntryEntity(entry.getName()).get(row);
        Object old = target.get(key);
        target.set(key, value);
        if (!initializing && !Objects.equals(pk(old), pk(target.get(key)))) {
            dataChanged = true;
            DynamicProperty prop = target.getDataEntityType().getProperty(key);
            ChangeData change = new ChangeData(entry == null ? 0 : row, old, target.get(key));
            fire(listener -> listener.propertyChanged(new PropertyChangedArgs(prop, new ChangeData[]{change})));
        }
    }

    @Override
    public void beginInit() {
        initializing = true;
    }

    @Override
    public void endInit() {
        initializing = false;
    }

    @Override
    public void setDataChanged(boolean dataChanged) {
        this.dataChanged = dataChanged;
    }

    public boolean isDataChanged() {
        return dataChanged;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entry) {
        return dataEntity.getDynamicObjectCollection(entry);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entry, int row) {
        return getEntryEntity(entry).get(row);
    }

    @Override
    public int getEntryCurrentRowIndex(String entry) {
        return focusRows.getOrDefault(entry, getEntryEntity(entry).isEmpty() ? -1 : 0);
    }

    /** What the platform does when the user focuses an entry row. */
    public void setEntryCurrentRowIndex(String entry, int row) {
        focusRows.put(entry, row);
    }

    @Override
    public int createNewEntryRow(String entry) {
        TableValueSetter setter = new TableValueSetter();
        setter.addRow();
        return batchCreateNewEntryRow(entry, setter)[0];
    }

    /** Entry field -> the value its new rows start with. */
    public Map<String, Object> getRowDefaults() {
        return rowDefaults;
    }

    public int[] batchCreateNewEntryRow(String entry, TableValueSetter setter) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        List<Object[]> values = setter.getRows();
        RowDataEntity[] created = new RowDataEntity[values.size()];
        for (int i = 0; i < created.length; i++) {
            DynamicObject row = rows.addNew();
            rowDefaults.forEach((field, value) -> {
                if (row.getDataEntityType().getProperty(field) != null) {
                    row.set(field, value);
                }
            });
            for (int f = 0; f < values.get(i).length; f++) {
                row.set(setter.getFields().get(f), values.get(i)[f]);
            }
            created[i] = new RowDataEntity(rows.size() - 1, row);
        }
        dataChanged = true;
        AfterAddRowEventArgs args = new AfterAddRowEventArgs(getDataEntityType().getProperty(entry), created);
        fire(listener -> listener.afterAddRow(args));
        return Arrays.stream(created).mapToInt(RowDataEntity::getRowIndex).toArray();
    }

    @Override
    public void deleteEntryRow(String entry, int row) {
        getEntryEntity(entry).remove(row);
        afterDelete(entry, new int[]{row});
    }

    /** Clearing an entry's data in code is not a user deleting rows: it raises no row events. */
    @Override
    public void deleteEntryData(String entry) {
        getEntryEntity(entry).clear();
        focusRows.remove(entry);
        dataChanged = true;
    }

    /** Rows the user left blank are dropped; the stand-in's rows are all the plugin's, so none are. */
    @Override
    public void forceClearNoDataRow() {
    }

    /** The entry holding the field, or null for a header field (every entry also has an id). */
    private DynamicProperty entryOf(String key) {
        return getDataEntityType().getProperty(key) != null ? null : getDataEntityType().getEntryOf(key);
    }

    private void afterDelete(String entry, int[] rows) {
        focusRows.remove(entry);
        dataChanged = true;
        AfterDeleteRowEventArgs args = new AfterDeleteRowEventArgs(getDataEntityType().getProperty(entry), rows);
        fire(listener -> listener.afterDeleteRow(args));
    }

    private void fire(java.util.function.Consumer<IDataModelChangeListener> event) {
        if (!initializing) {
            listeners.forEach(event);
        }
    }

    private static Object pk(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject)value).getPkValue() : value;
    }
}
