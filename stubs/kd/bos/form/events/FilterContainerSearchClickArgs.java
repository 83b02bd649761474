/* Stand-in for the platform's filter panel search arguments: the searched values and the fast filters they make. */
package kd.bos.form.events;

import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

public class FilterContainerSearchClickArgs {
    private final SearchClickEvent searchClickEvent;
    private final List<QFilter> fastQFilters;

    public FilterContainerSearchClickArgs(Map<String, List<Map<String, List<Object>>>> filterValues, List<QFilter> fastQFilters) {
        searchClickEvent = new SearchClickEvent(filterValues);
        this.fastQFilters = fastQFilters;
    }

    public SearchClickEvent getSearchClickEvent() {
        return searchClickEvent;
    }

    public Map<String, List<Map<String, List<Object>>>> getFilterValues() {
        return searchClickEvent.getFilterValues();
    }

    public List<Map<String, List<Object>>> getFastFilterValues() {
        return searchClickEvent.getFilterValues().get("fastfilter");
    }

    public List<QFilter> getFastQFilters() {
        return fastQFilters;
    }
}
