/* Stand-in for the platform's list model: holds the filter the list last applied. */
package kd.bos.mvc.list;

import kd.bos.entity.datamodel.IListModel;
import kd.bos.entity.filter.FilterParameter;

public class ListModel implements IListModel {
    private FilterParameter filterParameter;

    public FilterParameter getFilterParameter() {
        return filterParameter;
    }

    public void setFilterParameter(FilterParameter filterParameter) {
        this.filterParameter = filterParameter;
    }
}
