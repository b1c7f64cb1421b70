/*
 * Tests FaDepreciationListQuery on the shared test data: the batch split, the rows and totals each
 * batch returns, the rows of qingQuery after the zero filter, clears, restarts and splits, and the
 * opening-balance rule. It reuses the helpers and DATA of FaAssetRecordListQueryTest.
 */
package kd.fi.fa.report.query;

import static kd.fi.fa.report.query.FaAssetRecordListQueryTest.DATA;
import static kd.fi.fa.report.query.FaAssetRecordListQueryTest.amount;
import static kd.fi.fa.report.query.FaAssetRecordListQueryTest.find;
import static kd.fi.fa.report.query.FaAssetRecordListQueryTest.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.report.ReportRunner;

class FaDepreciationListQueryTest {
    /**
     * Loads the data file, then builds a sum-display filter over orgs 11 and 12 and periods 202601
     * to 202604; only showexcept0 varies.
     */
    private static ReportQueryParam param(String showexcept0) throws Exception {
        ReportRunner.load(DATA);
        return ReportRunner.param(Map.of("q_org", "11,12", "depreuse", "1", "period_start", "202601",
                "period_end", "202604", "showexcept0", showexcept0, "display", "sum"));
    }

    @Test
    void batchesArePerOrgPeriodAndRootCategory() throws Exception {
        List<Map<String, Object>> batches = rows(new FaDepreciationListQuery().queryBatchBy(param("false")));
        // Org 11: roots 501 and 502 in each of four periods; org 12: root 502 from 202602 on.
        assertEquals(11, batches.size());
        assertEquals(List.of(11L, 202601L, 501L, false, false), List.copyOf(values(batches.get(0))));
        assertEquals(List.of(11L, 202601L, 502L, false, true), List.copyOf(values(batches.get(1))));
        // Index 7 is org 11's last batch, so both flags are true; index 8 opens org 12.
        assertEquals(List.of(11L, 202604L, 502L, true, true), List.copyOf(values(batches.get(7))));
        assertEquals(List.of(12L, 202602L, 502L, false, true), List.copyOf(values(batches.get(8))));
    }

    /**
     * Lists the batch columns in the order getQueryBatchBy lays them out.
     */
    private static List<Object> values(Map<String, Object> batch) {
        return List.of(batch.get("org"), batch.get("bizperiod"), batch.get("assettype"), batch.get("orglastbatch"),
                batch.get("periodlastbatch"));
    }

    @Test
    void eachBatchHoldsItsRowsAndTheTotalsItCloses() throws Throwable {
        String[] args = {"FaDepreciationListQuery", DATA, "q_org=11,12", "depreuse=1", "period_start=202601",
                "period_end=202604", "showexcept0=false", "display=sum"};
        List<DataSet> results = ReportRunner.run(args);
        // One result data set per batch.
        assertEquals(11, results.size());
        // Org 11, 202602, root 502: laptop, truck and lathe, then the period total with the hall of root 501.
        List<Map<String, Object>> batch = rows(results.get(3));
        // Three detail rows plus the period total, which also covers the root 501 hall, so 8800 is
        // more than the three rows of root 502.
        assertEquals(4, batch.size());
        Map<String, Object> periodTotal = find(batch, "number", "合计", "period_1", "202602");
        assertEquals(8800, amount(periodTotal, "originalval"));
        assertEquals(35, amount(periodTotal, "accumdepre"));
        assertEquals(550, amount(periodTotal, "actual_depreciation"));
        // Batch 7 closes org 11; its org total has a null period_1, which find matches as "null".
        assertEquals(620, amount(find(rows(results.get(7)), "number", "合计", "org", "11", "period_1", "null"), "actual_depreciation"));
        // The last batch carries the grand total, whose org column is null.
        Map<String, Object> grandTotal = find(rows(results.get(10)), "number", "合计", "org", "null");
        assertEquals(18600, amount(grandTotal, "originalval"));
        assertEquals(650, amount(grandTotal, "actual_depreciation"));
        // Detail display gives the same rows without totals.
        args[7] = "display=detail";
        assertEquals(3, rows(ReportRunner.run(args).get(3)).size());
    }

    @Test
    void qingQueryAppliesZeroFilterClearsRestartsAndSplits() throws Exception {
        List<Map<String, Object>> shown = rows(new FaDepreciationListQuery().qingQuery(param("true"), null));
        // Only cards with monthly depreciation, in their business period: laptop, lathe, desk and printer.
        assertEquals(4, shown.size());
        assertTrue(shown.stream().allMatch(r -> r.get("period_1").equals(r.get("bizperiod"))));
        assertTrue(shown.stream().noneMatch(r -> "FA-003".equals(r.get("number"))));

        List<Map<String, Object>> all = rows(new FaDepreciationListQuery().qingQuery(param("false"), null));
        Map<String, Object> hall = find(all, "number", "FA-002");
        assertEquals(2000, amount(hall, "originalval"));
        assertEquals(0, amount(hall, "accumdepre"));
        assertEquals(35, amount(find(all, "number", "FA-001", "period_1", "202602"), "accumdepre"));
        assertEquals(5000, amount(find(all, "number", "FA-003", "period_1", "202603"), "originalval"));
        // The range reaches 202604, yet no row carries that period.
        assertTrue(all.stream().noneMatch(r -> "202604".equals(String.valueOf(r.get("period_1")))));
        assertEquals(11, all.size());
    }

    @Test
    void orgsWithoutAnAssetBookGiveNoRows() throws Exception {
        ReportRunner.load(DATA);
        // Org 1 has no asset book in the test data.
        ReportQueryParam param = ReportRunner.param(Map.of("q_org", "1", "depreuse", "1", "period_start", "202601",
                "period_end", "202604", "showexcept0", "false", "display", "sum"));
        assertTrue(rows(new FaDepreciationListQuery().qingQuery(param, null)).isEmpty());
    }

    @Test
    void periodsBeforeTheBookStartYearCarryNoDepreciation() throws Exception {
        ReportQueryParam param = param("false");
        // Adds a 2027 period and moves book 802's start to it, so its rows fall before the start
        // year; FB-001 then reads 0 while FA-001 keeps 20.
        DB.getConnection().createStatement().execute("INSERT INTO t_bd_period VALUES (202701, '2027-01', 2027, "
                + "DATE '2027-01-01', DATE '2027-01-31', FALSE); UPDATE t_fa_assetbook SET fstartperiod = 202701 WHERE fid = 802");
        List<Map<String, Object>> rows = rows(new FaDepreciationListQuery().qingQuery(param, null));
        assertEquals(0, amount(find(rows, "number", "FB-001"), "actual_depreciation"));
        assertEquals(20, amount(find(rows, "number", "FA-001", "period_1", "202603"), "actual_depreciation"));
    }

    @Test
    void fieldsByDataSetAreTheAliasesInOrder() throws Exception {
        param("false");
        // getFieldsByDataSet gives the select aliases in order, and an empty list for null.
        DataSet dataSet = DB.queryDataSet("test", null, "select fid id, fnumber period_number from t_bd_period");
        assertEquals(List.of("id", "period_number"), FaDepreciationListQuery.getFieldsByDataSet(dataSet));
        assertTrue(FaDepreciationListQuery.getFieldsByDataSet(null).isEmpty());
    }
}
