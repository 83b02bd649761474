/* Stand-in for the platform's control filters: the values of a list's filter panel, common fields and fast filters. */
package kd.bos.entity.filter;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ControlFilters {
    private final Map<String, ControlFilter> filters = new LinkedHashMap<>();
    private final Map<String, ControlFilter> fastFilters = new LinkedHashMap<>();

    public Map<String, ControlFilter> getFilters() {
        return filters;
    }

    public Map<String, ControlFilter> getFastFilters() {
        return fastFilters;
    }

    public List<Object> getFilter(String fieldName) {
        ControlFilter filter = filters.get(fieldName);
        return filter == null ? null : filter.getValue();
    }

    public List<Object> getFastFilter(String fieldName) {
        ControlFilter filter = fastFilters.get(fieldName);
        return filter == null ? null : filter.getValue();
    }
}
