/*
 * Stand-in for the report platform's ReportBatchQueryInfo: which batch a query call serves.
 */
package kd.bos.entity.report;

import java.util.List;

import kd.bos.algo.Row;

public class ReportBatchQueryInfo {
    private final int batchCount;
    private final int currentBatchIndex;
    private final List<Row> currentBatchRows;
    private final boolean largeData;

    public ReportBatchQueryInfo(int batchCount, int currentBatchIndex, List<Row> currentBatchRows, boolean largeData) {
        this.batchCount = batchCount;
        this.currentBatchIndex = currentBatchIndex;
        this.currentBatchRows = currentBatchRows;
        this.largeData = largeData;
    }

    public int getBatchCount() {
        return batchCount;
    }

    public int getCurrentBatchIndex() {
        return currentBatchIndex;
    }

    public List<Row> getCurrentBatchRows() {
        return currentBatchRows;
    }

    public boolean isLargeData() {
        return largeData;
    }
}
