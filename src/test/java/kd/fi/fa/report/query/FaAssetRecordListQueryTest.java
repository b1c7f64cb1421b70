/*
 * Runs FaAssetRecordListQuery through ReportRunner over the SQL test data, passing the report
 * name, the data file and name=value filter arguments, then checks rows picked out by their column
 * values. The static helpers rows, find and amount, and DATA, are also used by
 * FaDepreciationListQueryTest.
 */
package kd.fi.fa.report.query;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.entity.report.ReportRunner;
import kd.fi.fa.report.util.IntervalCalcUtil;

class FaAssetRecordListQueryTest {
    /**
     * Test data file loaded into the embedded database by ReportRunner.
     */
    static final String DATA = "src/test/resources/fa-data.sql";

    /** The rows of a data set as name to value maps. */
    static List<Map<String, Object>> rows(DataSet dataSet) {
        // Reads every row of the data set into a map keyed by the row meta's field names.
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Row row : dataSet) {
            Map<String, Object> map = new HashMap<>();
            for (String name : dataSet.getRowMeta().getFieldNames()) {
                map.put(name, row.get(name));
            }
            rows.add(map);
        }
        return rows;
    }

    /**
     * pairs alternate name and expected text, so it must hold an even count. Values are compared
     * through String.valueOf, so 11L matches "11" and a null column matches "null". The first
     * matching row wins, and no match fails with the full row list in the message.
     */
    static Map<String, Object> find(List<Map<String, Object>> rows, String... pairs) {
        return rows.stream().filter(r -> {
            for (int i = 0; i < pairs.length; i += 2) {
                if (!pairs[i + 1].equals(String.valueOf(r.get(pairs[i])))) {
                    return false;
                }
            }
            return true;
        }).findFirst().orElseThrow(() -> new AssertionError("no row " + String.join(",", pairs) + " in " + rows));
    }

    /**
     * The column must hold a number; its value is widened to double for assertEquals.
     */
    static double amount(Map<String, Object> row, String name) {
        return ((Number) row.get(name)).doubleValue();
    }

    /**
     * Puts the report name and data file in front of the filter arguments and returns the first
     * result set as maps.
     */
    private List<Map<String, Object>> register(String... args) throws Throwable {
        String[] all = new String[args.length + 2];
        all[0] = "FaAssetRecordListQuery";
        all[1] = DATA;
        System.arraycopy(args, 0, all, 2, args.length);
        return rows(ReportRunner.run(all).get(0));
    }

    @Test
    void sumModeGivesSubtotalsChangesAndVouchers() throws Throwable {
        List<Map<String, Object>> rows = register("q_org=11,12", "depreuse=1", "period_start=202601", "period_end=202603",
                "showdispatch=false");
        // Added truck: 5 left after a partial clear of 2, so the register shows 7; the dispatched lathe stays out.
        Map<String, Object> added = find(rows, "orgid", "11", "assetcat", "502", "addredmethod", "1", "rowtype", "2");
        assertEquals(5000, amount(added, "originalval"));
        assertEquals(7, amount(added, "assetamount"));
        assertTrue(rows.stream().noneMatch(r -> "FA-004".equals(r.get("assetnumber"))));
        // Hall added at its initial original value, then cleared with its voucher.
        Map<String, Object> hall = find(rows, "assetnumber", "FA-002", "addredmethodtype", "ADD");
        assertEquals(30000, amount(hall, "originalval"));
        assertEquals(1, amount(hall, "assetamount"));
        // Picks the reduce row of the hall at the same rowtype value as the detail rows checked in
        // detail mode.
        Map<String, Object> clear = find(rows, "assetnumber", "FA-002", "addredmethodtype", "REDUCE", "rowtype", "1");
        assertEquals(25000, amount(clear, "networth"));
        assertEquals("V-0002", clear.get("vouchernumber"));
        assertEquals("V-0001", find(rows, "assetnumber", "FA-001", "addredmethod", "1").get("vouchernumber"));
        // Change bills: 1000 -> 1200 raises, 5000 -> 4500 lowers.
        Map<String, Object> up = find(rows, "assetnumber", "FA-001", "addredmethodtype", "ADD", "addredmethod", "1455098287437775872");
        assertEquals(200, amount(up, "originalval"));
        assertEquals("V-0003", up.get("vouchernumber"));
        Map<String, Object> down = find(rows, "addredmethod", "1455100429317956608", "rowtype", "2");
        assertEquals("REDUCE", down.get("addredmethodtype"));
        assertEquals(500, amount(down, "originalval"));
        // Org 12's book starts in 202603, so its card added in 202602 is clipped off.
        assertTrue(rows.stream().noneMatch(r -> "FB-002".equals(r.get("assetnumber"))));
        find(rows, "assetnumber", "FB-001", "rowtype", "1");
    }

    @Test
    void showDispatchKeepsDispatchedCards() throws Throwable {
        List<Map<String, Object>> rows = register("q_org=11", "depreuse=1", "period_start=202602", "period_end=202602",
                "showdispatch=true");
        // The same org 11, category 502 group as in the sum test, but for 202602 alone and with
        // dispatched cards kept.
        assertEquals(5800, amount(find(rows, "assetcat", "502", "addredmethod", "1", "rowtype", "2"), "originalval"));
    }

    @Test
    void detailModeFiltersCardsAndAddsRealCardFields() throws Throwable {
        // Detail mode is given an extra card field and a filter expression on the category.
        List<Map<String, Object>> rows = register("q_org=11,12", "depreuse=1", "period_start=202601", "period_end=202603",
                "showdispatch=false", "mode=detail", "fields=realcard.assetname", "filter=realcard.assetcat = 502");
        // Every row in detail mode has rowtype 1, so no group rows of rowtype 2 appear.
        assertTrue(rows.stream().allMatch(r -> "1".equals(r.get("rowtype"))));
        assertTrue(rows.stream().noneMatch(r -> "FA-001".equals(r.get("assetnumber"))));
        Map<String, Object> down = find(rows, "addredmethod", "1455100429317956608");
        // The extra field comes back as a column named by its dotted path.
        assertEquals("Truck", down.get("realcard.assetname"));
        assertEquals("Value down", down.get("addredmethodname"));
        assertEquals(2, amount(find(rows, "assetnumber", "FA-003", "addredmethod", "2"), "assetamount"));
    }

    @Test
    void periodRangesAreClippedToTheAssetBooks() throws Throwable {
        // Partial overlap, a single shared end point, and disjoint ranges that give null.
        assertArrayEquals(new Long[]{105L, 112L}, IntervalCalcUtil.intersection(new Long[]{100L, 112L}, new Long[]{105L, 120L}));
        assertArrayEquals(new Long[]{3L, 3L}, IntervalCalcUtil.intersection(new Long[]{1L, 3L}, new Long[]{3L, 9L}));
        assertNull(IntervalCalcUtil.intersection(new Long[]{1L, 2L}, new Long[]{3L, 9L}));
        // Org 13's book starts after the queried range.
        DataSet empty = ReportRunner.run("FaAssetRecordListQuery", DATA, "q_org=13", "depreuse=1", "period_start=202601",
                "period_end=202603", "showdispatch=false").get(0);
        // The empty result has no columns at all, not just no rows.
        assertEquals(0, empty.getRowMeta().getFields().length);
        assertTrue(rows(empty).isEmpty());
    }
}
