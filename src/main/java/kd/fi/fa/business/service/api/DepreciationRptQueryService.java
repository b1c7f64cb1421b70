package kd.fi.fa.business.service.api;

import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.ReportQueryParam;

/**
 * Data of the depreciation detail report: its batches, the rows of a batch with their totals, and
 * the card, opening-balance, clear, restart and split pieces the whole-result query joins.
 */
public interface DepreciationRptQueryService {
    DataSet getQueryBatchBy();

    DataSet getQueryData(ReportQueryParam queryParam, Object select, long orgId, long periodId, long assetType,
                         boolean orgLastBatch, boolean periodLastBatch, boolean totalLastBatch);

    Set<String> getQueryFileds();

    int getYearByPeriodId(long periodId);

    DataSet getAssetBookId2StartPeriodYearDataSet(Map<Long, Integer> assetBookId2StartPeriodYearMap);

    DataSet handelInitFinCardData(DataSet querySet, DataSet assetBookId2StartPeriodYearDataSet);

    DataSet getClearDataSet(boolean batch, long orgId, long periodId);

    DataSet getReStartClrDataSet(boolean batch, long orgId, long periodId);

    DataSet getSplitDataSet(boolean batch, long orgId, long periodId);

    DataSet dealQuerySet(DataSet querySet, String[] clearFields);
}
