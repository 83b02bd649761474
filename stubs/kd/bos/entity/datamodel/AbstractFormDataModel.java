/*
 * Stand-in for the platform's form data model. setValue converts the value to the field's type and
 * fires propertyChanged when it changed; new entry rows fire afterAddRow.
 */
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

public abstract class AbstractFormDataModel implements IDataModel {
    private final DynamicObject dataEntity;
    private final List<IDataModelChangeListener> listeners = new ArrayList<>();

    protected AbstractFormDataModel(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public void addDataModelChangeListener(IDataModelChangeListener listener) {
        listeners.add(listener);
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public Object getValue(String key) {
        return dataEntity.get(key);
    }

    /** An entry field is set on the entry's first row. */
    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, 0);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        DynamicProperty entry = dataEntity.getDataEntityType().getEntryOf(key);
        DynamicObject target = entry == null ? dataEntity : getEntryEntity(entry.getName()).get(row);
        Object old = pk(target.get(key));
        target.set(key, value);
        if (!Objects.equals(old, pk(target.get(key)))) {
            DynamicProperty prop = target.getDataEntityType().getProperty(key);
            PropertyChangedArgs args = new PropertyChangedArgs(prop, new ChangeData[]{new ChangeData(target.get(key))});
            listeners.forEach(listener -> listener.propertyChanged(args));
        }
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entry) {
        return dataEntity.getDynamicObjectCollection(entry);
    }

    @Override
    public int createNewEntryRow(String entry) {
        TableValueSetter setter = new TableValueSetter();
        setter.addRow();
        return batchCreateNewEntryRow(entry, setter)[0];
    }

    public int[] batchCreateNewEntryRow(String entry, TableValueSetter setter) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        List<Object[]> values = setter.getRows();
        RowDataEntity[] created = new RowDataEntity[values.size()];
        for (int i = 0; i < created.length; i++) {
            DynamicObject row = rows.addNew();
            for (int f = 0; f < values.get(i).length; f++) {
                row.set(setter.getFields().get(f), values.get(i)[f]);
            }
            created[i] = new RowDataEntity(rows.size() - 1, row);
        }
        AfterAddRowEventArgs args = new AfterAddRowEventArgs(dataEntity.getDataEntityType().getProperty(entry), created);
        listeners.forEach(listener -> listener.afterAddRow(args));
        return Arrays.stream(created).mapToInt(RowDataEntity::getRowIndex).toArray();
    }

    @Override
    public void deleteEntryRow(String entry, int row) {
        getEntryEntity(entry).remove(row);
    }

    private static Object pk(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject)value).getPkValue() : value;
    }
}
