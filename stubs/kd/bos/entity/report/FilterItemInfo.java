/*
 * Stand-in for the report platform's FilterItemInfo: one named filter value.
 */
package kd.bos.entity.report;

public class FilterItemInfo {
    private final Object value;

    public FilterItemInfo(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
