/* Stand-in for the platform's filter panel context a filter column belongs to: the panel's current values. */
package kd.bos.filter;

import java.util.Map;

import kd.bos.entity.filter.ControlFilter;
import kd.bos.entity.filter.ControlFilters;

public class FilterContext {
    private final ControlFilters controlFilters;

    public FilterContext(ControlFilters controlFilters) {
        this.controlFilters = controlFilters;
    }

    public Map<String, ControlFilter> getControlFiltersMap() {
        return controlFilters.getFilters();
    }
}
