/*
 * Stand-in for the report platform's ReportQueryParam.
 */
package kd.bos.entity.report;

public class ReportQueryParam {
    private FilterInfo filter;
    private Object byBatchInfo;

    public FilterInfo getFilter() {
        return filter;
    }

    public void setFilter(FilterInfo filter) {
        this.filter = filter;
    }

    public Object byBatchInfo() {
        return byBatchInfo;
    }

    public void setByBatchInfo(Object byBatchInfo) {
        this.byBatchInfo = byBatchInfo;
    }
}
