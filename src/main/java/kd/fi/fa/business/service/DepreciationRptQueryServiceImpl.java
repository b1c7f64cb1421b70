/*
 * Builds the depreciation detail report data for the orgs, depreciation use and period range that
 * the constructor reads once from the report filter and keeps in final fields shared by every
 * method. getQueryBatchBy cuts the work into batches of org, period and root asset category,
 * flagging the last batch of each period and of each org. getQueryData then runs the whole
 * FaDepreciationListQuery for every batch, narrows it to that batch and, in sum display, appends
 * the total rows the flags call for. The other methods supply the pieces the report rows are built
 * from: a period's year, a book to start-year set with its opening-balance adjustment, the audited
 * clear, restart and split bills, and the last pass that nets clears and splits out of the
 * amounts.
 */
package kd.fi.fa.business.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.dao.factory.FaBaseDaoFactory;
import kd.fi.fa.business.service.api.DepreciationRptQueryService;
import kd.fi.fa.business.utils.FaPeriodUtils;
import kd.fi.fa.report.query.FaDepreciationListQuery;

/**
 * Depreciation detail report data for the orgs, depreciation use and period range of the filter.
 */
public class DepreciationRptQueryServiceImpl implements DepreciationRptQueryService {
    /**
     * The amounts summed in every total row; apart from these, a total row keeps only its group
     * keys and the number label, and every other column is null.
     */
    private static final String[] SUM_FIELDS = {"originalval", "accumdepre", "actual_depreciation"};

    private final String algoKey;
    /**
     * Filled from the q_org collection; each org's primary key is cast to Long, so the keys must
     * be Long values.
     */
    private final List<Long> orgIds = new ArrayList<>();
    private final long depreUse;
    private final long startPeriodId;
    private final long endPeriodId;
    private final boolean isSumShow;

    public DepreciationRptQueryServiceImpl(String algoKey, ReportQueryParam queryParam, boolean batch, Object select) {
        this.algoKey = algoKey;
        FilterInfo filterInfo = queryParam.getFilter();
        for (DynamicObject org : filterInfo.getDynamicObjectCollection("q_org")) {
            orgIds.add((Long) org.getPkValue());
        }
        // Period filter values are ids of bd_period rows, compared numerically below, for example
        // 202601 to 202604.
        this.depreUse = filterInfo.getLong("depreuse");
        this.startPeriodId = filterInfo.getLong("period_start");
        this.endPeriodId = filterInfo.getLong("period_end");
        // Only the exact value "sum" turns totals on; any other display value, or none, gives bare
        // detail rows.
        this.isSumShow = "sum".equals(filterInfo.getString("display"));
    }

    /**
     * One batch per org, period and root asset category that has a card live in that period
     * (bizperiod <= period < endperiod), sorted in that order.
     */
    @Override
    public DataSet getQueryBatchBy() {
        // Maps each category id to its parent id from the cached category list; the walk below
        // treats an id whose parent is 0, or which is missing from the map, as a root.
        Map<Long, Long> parents = new HashMap<>();
        for (DynamicObject category : BusinessDataServiceHelper.loadFromCache("fa_assetcategory", "id,parent", null).values()) {
            parents.put(category.getLong("id"), category.getLong("parent.id"));
        }
        // Ascending ids of every period from start to end, both included.
        List<Long> periodIds = FaPeriodUtils.getPeriodIdByRange(startPeriodId, endPeriodId);
        DataSet cards = QueryServiceHelper.queryDataSet(algoKey, "fa_card_fin", "org, bizperiod, endperiod, assetcat",
                new QFilter[]{new QFilter("org", "in", orgIds), new QFilter("depreuse", "=", depreUse)}, null);
        // Nested TreeMaps and TreeSets keep orgs, periods and roots in ascending order and merge
        // duplicates, so many cards of one root in one period give a single batch.
        Map<Long, Map<Long, Set<Long>>> batches = new TreeMap<>();
        for (Row card : cards) {
            long root = card.getLong("assetcat");
            // Climbs to the top category, e.g. 510 with parent 502 whose parent is 0 gives root
            // 502.
            while (parents.getOrDefault(root, 0L) != 0L) {
                root = parents.get(root);
            }
            for (Long periodId : periodIds) {
                // A card counts in a period from its business period up to, but not including, its
                // end period: bizperiod 202602 and endperiod 202604 give batches for 202602 and
                // 202603 only.
                if (card.getLong("bizperiod") <= periodId && periodId < card.getLong("endperiod")) {
                    batches.computeIfAbsent(card.getLong("org"), k -> new TreeMap<>())
                            .computeIfAbsent(periodId, k -> new TreeSet<>()).add(root);
                }
            }
        }
        RowMeta rowMeta = new RowMeta(new Field[]{new Field("org", DataType.LongType), new Field("bizperiod", DataType.LongType),
                new Field("assettype", DataType.LongType), new Field("orglastbatch", DataType.BooleanType),
                new Field("periodlastbatch", DataType.BooleanType)});
        DataSetBuilder builder = Algo.create(algoKey).createDataSetBuilder(rowMeta);
        batches.forEach((org, periods) -> periods.forEach((period, types) -> types.forEach(type -> {
            // The casts rely on the TreeMap and TreeSet built above. The greatest root of a period
            // closes that period, and it closes the org only in the org's last period: org 11 with
            // roots 501 and 502 in 202601 gives false,false then false,true, and 502 in 202604
            // gives true,true.
            boolean periodLast = type.equals(((TreeSet<Long>) types).last());
            boolean orgLast = periodLast && period.equals(((TreeMap<Long, Set<Long>>) periods).lastKey());
            builder.append(new Object[]{org, period, type, orgLast, periodLast});
        })));
        return builder.build();
    }

    /**
     * The rows of one batch (0 takes every org, period or type), then a total row when display is
     * sum: for the org's period, the org and the whole report, as the flags say.
     */
    @Override
    public DataSet getQueryData(ReportQueryParam queryParam, Object select, long orgId, long periodId, long assetType,
                                boolean orgLastBatch, boolean periodLastBatch, boolean totalLastBatch) {
        // The full report is queried again on every batch call, and a null result is passed
        // straight through.
        DataSet all = new FaDepreciationListQuery().qingQuery(queryParam, select);
        if (all == null) {
            return null;
        }
        // Each use starts from its own copy of the full result, because it is filtered again below
        // for each kind of total.
        DataSet rows = all.copy().filter(scope(orgId, periodId, assetType));
        if (!isSumShow) {
            return rows;
        }
        // Totals go in the order period, org, whole report, so a batch that closes a period and an
        // org ends with the period total followed by the org total.
        if (periodLastBatch) {
            // Dropping the category takes every root of the period, so the period total also
            // counts categories from earlier batches of that period.
            rows = rows.union(total(all.copy().filter(scope(orgId, periodId, 0L)), rows, "org", "period_1"));
        }
        if (orgLastBatch) {
            rows = rows.union(total(all.copy().filter(scope(orgId, 0L, 0L)), rows, "org"));
        }
        // The grand-total flag is not part of the batch rows built in getQueryBatchBy, so it
        // arrives from the caller as a separate argument.
        if (totalLastBatch) {
            rows = rows.union(total(all.copy(), rows));
        }
        return rows;
    }

    /**
     * Builds the filter text; "1 = 1" keeps it valid when all three ids are 0. scope(11, 202602,
     * 0) gives "1 = 1 and org = 11 and period_1 = 202602".
     */
    private String scope(long orgId, long periodId, long assetType) {
        return "1 = 1" + (orgId == 0 ? "" : " and org = " + orgId) + (periodId == 0 ? "" : " and period_1 = " + periodId)
                + (assetType == 0 ? "" : " and category = " + assetType);
    }

    /** One row of the amounts summed over the keys, laid out as the detail rows, labelled in number. */
    private DataSet total(DataSet dataSet, DataSet layout, String... keys) {
        // With no keys the group covers every row and gives the single grand-total row.
        DataSet.GroupbyDataSet group = dataSet.groupBy(keys);
        for (String field : SUM_FIELDS) {
            group = group.sum(field);
        }
        DataSet sum = group.finish();
        List<String> fields = new ArrayList<>();
        // Walks the detail columns in their own order, so the total row lines up with them column
        // by column for the union in getQueryData. With keys org and period_1, those two columns
        // keep their values, the three amounts hold sums, number holds the localized total label
        // and the rest are null.
        for (String name : layout.getRowMeta().getFieldNames()) {
            boolean kept = Arrays.asList(keys).contains(name) || Arrays.asList(SUM_FIELDS).contains(name);
            fields.add(kept ? name : "number".equals(name)
                    ? "'" + ResManager.loadKDString("合计", "DepreciationRptQueryServiceImpl_0", "fi-fa-business") + "' number"
                    : "null " + name);
        }
        return sum.select(fields.toArray(new String[0]));
    }

    @Override
    public Set<String> getQueryFileds() {
        // Query fields of the financial card in a fixed order; the trailing words are aliases, so
        // monthdepre reaches the report as actual_depreciation and assetcat as category.
        return new LinkedHashSet<>(Arrays.asList("assetcat category", "realcard.masterid masterid", "org", "bizperiod",
                "clearperiod", "monthdepre actual_depreciation", "assetbook", "realcard.number number",
                "realcard.assetname assetname", "originalval", "accumdepre"));
    }

    @Override
    public int getYearByPeriodId(long periodId) {
        // Loads the whole bd_period row by id and reads its periodyear as a number.
        return ((Number) FaBaseDaoFactory.getInstance("bd_period").queryOne(periodId).get("periodyear")).intValue();
    }

    @Override
    public DataSet getAssetBookId2StartPeriodYearDataSet(Map<Long, Integer> assetBookId2StartPeriodYearMap) {
        // One row per map entry; the year goes into a Long column.
        RowMeta rowMeta = new RowMeta(new Field[]{new Field("assetbook", DataType.LongType), new Field("startyear", DataType.LongType)});
        DataSetBuilder builder = Algo.create(algoKey).createDataSetBuilder(rowMeta);
        assetBookId2StartPeriodYearMap.forEach((book, year) -> builder.append(new Object[]{book, year}));
        return builder.build();
    }

    @Override
    public DataSet handelInitFinCardData(DataSet querySet, DataSet assetBookId2StartPeriodYearDataSet) {
        // The field names are taken before the join, so the joined set holds the original columns
        // plus startyear.
        String[] fields = querySet.getRowMeta().getFieldNames();
        querySet = querySet.leftJoin(assetBookId2StartPeriodYearDataSet).on("assetbook", "assetbook")
                .select(fields, new String[]{"startyear"}).finish();
        // Periods of a year before the book's start year were depreciated before the book took the
        // cards in as opening balances, so those rows carry no actual depreciation here.
        for (int i = 0; i < fields.length; i++) {
            if ("actual_depreciation".equals(fields[i])) {
                // A row whose book has no start year gets a null startyear from the left join; the
                // comparison is then not true and the depreciation is kept. Book start year 2027
                // against period year 2026 gives 0.
                fields[i] = "case when startyear > period_year then 0 else actual_depreciation end actual_depreciation";
            }
        }
        // Selecting the saved names drops startyear again.
        return querySet.select(fields);
    }

    @Override
    public DataSet getClearDataSet(boolean batch, long orgId, long periodId) {
        // Clear columns carry a c_ prefix, restart columns r_ and split columns s_, so they can
        // sit beside the card columns once joined.
        return QueryServiceHelper.queryDataSet(algoKey, "fa_clearbill", "clearperiod c_clearperiod, "
                        + "detail_entry.realcard.masterid c_masterid, detail_entry.addupdepre c_addupdepre, "
                        + "detail_entry.isclearall c_isclearall, detail_entry.assetvalue c_assetvalue",
                billFilters(batch, orgId, periodId, "clearperiod", "detail_entry.depreuse"), null);
    }

    @Override
    public DataSet getReStartClrDataSet(boolean batch, long orgId, long periodId) {
        return QueryServiceHelper.queryDataSet(algoKey, "fa_restartclear",
                "startperiod r_startdate, realcard.masterid r_masterid, isclearall r_isclearall",
                billFilters(batch, orgId, periodId, "startperiod", "depreuse"), null);
    }

    @Override
    public DataSet getSplitDataSet(boolean batch, long orgId, long periodId) {
        return QueryServiceHelper.queryDataSet(algoKey, "fa_assetsplit",
                "splitperiod s_fsplitperiod, realcard.masterid s_masterid, change_addupdepre",
                billFilters(batch, orgId, periodId, "splitperiod", "depreuse"), null);
    }

    /** Audited bills of the depreciation use, in the one org and period or in the filter's orgs and periods. */
    private QFilter[] billFilters(boolean batch, long orgId, long periodId, String period, String depreuse) {
        // In batch mode the filter narrows to one org and one period, and the last slot is left
        // null; otherwise it takes every filter org and the period range, both ends included.
        return new QFilter[]{new QFilter("billstatus", "=", "C"), new QFilter(depreuse, "=", depreUse),
                batch ? new QFilter("org", "=", orgId) : new QFilter("org", "in", orgIds),
                batch ? new QFilter(period, "=", periodId) : new QFilter(period, ">=", startPeriodId),
                batch ? null : new QFilter(period, "<=", endPeriodId)};
    }

    /**
     * A clear in the row's period that no restart undoes takes its asset value off the original
     * value and its depreciation off the accumulated depreciation; a split takes its share of
     * depreciation off too. The clear, restart and split columns are then dropped.
     */
    @Override
    public DataSet dealQuerySet(DataSet querySet, String[] clearFields) {
        // Columns to drop: the caller's clear columns plus the restart date, the restart flag and
        // the split change; originalval and accumdepre are rewritten instead.
        Set<String> helpers = new LinkedHashSet<>(Arrays.asList(clearFields));
        helpers.addAll(Arrays.asList("r_startdate", "r_isclearall", "change_addupdepre"));
        // A joined clear row exists and no restart row was joined to it.
        String cleared = "c_assetvalue is not null and r_isclearall is null";
        List<String> fields = new ArrayList<>();
        for (String name : querySet.getRowMeta().getFieldNames()) {
            if ("originalval".equals(name)) {
                fields.add("case when " + cleared + " then originalval - c_assetvalue else originalval end originalval");
            } else if ("accumdepre".equals(name)) {
                // The split change is taken off in both branches. Accumulated depreciation 100, a
                // cleared 40 and a split 25 give 35.
                fields.add("case when " + cleared + " then accumdepre - c_addupdepre else accumdepre end - change_addupdepre accumdepre");
            } else if (!helpers.contains(name)) {
                fields.add(name);
            }
        }
        return querySet.select(fields.toArray(new String[0]));
    }
}
