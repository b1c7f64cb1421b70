/*
 * Stand-in for the report platform's FilterInfo: the report's filter values by name, and the
 * user's own filters by entity.
 */
package kd.bos.entity.report;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class FilterInfo {
    private final Map<String, FilterItemInfo> items = new LinkedHashMap<>();
    private final Map<String, QFilter> commFilter = new HashMap<>();

    public void addFilterItem(String propName, Object value) {
        items.put(propName, new FilterItemInfo(value));
    }

    public FilterItemInfo getFilterItem(String propName) {
        return items.get(propName);
    }

    private Object value(String propName) {
        FilterItemInfo item = items.get(propName);
        return item == null ? null : item.getValue();
    }

    public DynamicObject getDynamicObject(String propName) {
        return (DynamicObject) value(propName);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String propName) {
        return (DynamicObjectCollection) value(propName);
    }

    public String getString(String propName) {
        Object v = value(propName);
        return v == null ? null : v.toString();
    }

    /** A selected object gives its id. */
    public long getLong(String propName) {
        Object v = value(propName);
        v = v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
        return v == null ? 0L : ((Number) v).longValue();
    }

    public boolean getBoolean(String propName) {
        return Boolean.TRUE.equals(value(propName));
    }

    public Map<String, QFilter> getCommFilter() {
        return commFilter;
    }

    public QFilter getCommFilter(String entity) {
        return commFilter.get(entity);
    }
}
