/* Replacement for the maker's bill list plugin base: the platform's list plugin with the ids of the selected rows. */
package kd.tmc.fbp.formplugin.list;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;

public class AbstractTmcBillBaseList extends AbstractListPlugin {
    protected List<Long> getSelectedIdList() {
        return getSelectedRows().stream().map(ListSelectedRow::getPrimaryKeyValue).map(pk -> ((Number)pk).longValue())
                .collect(Collectors.toList());
    }

    /** The id of the first selected row, or null when none is selected. */
    protected Long getSelectedId() {
        List<Long> ids = getSelectedIdList();
        return ids.isEmpty() ? null : ids.get(0);
    }

    public String getBillFormId() {
        return ((IListView)getView()).getBillFormId();
    }
}
