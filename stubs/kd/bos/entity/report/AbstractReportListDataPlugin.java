/*
 * Stand-in for the report platform's list data plug-in base class.
 */
package kd.bos.entity.report;

import kd.bos.algo.DataSet;

public abstract class AbstractReportListDataPlugin {
    public abstract DataSet query(ReportQueryParam queryParam, Object select) throws Throwable;

    /** No batches unless the plug-in splits its work. */
    public DataSet queryBatchBy(ReportQueryParam queryParam) {
        return null;
    }
}
