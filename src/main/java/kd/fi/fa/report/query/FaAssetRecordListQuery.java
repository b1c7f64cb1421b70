/*
 * Builds the fixed-asset change register report as an Algo DataSet. For each selected organization
 * it clips the requested period range to that organization's asset book range. It then gathers
 * three row sources: financial cards added in the range, audited clear bills, and change bills
 * that altered original value. Each source is joined to voucher numbers found through the tracker
 * table by period. In detail mode the three sources are aligned to one column layout, unioned and
 * sorted; in sum mode querySum adds subtotal rows beside the detail rows. querySelector and
 * orderSelector are set inside the inner getDataSet before any card query reads them, and
 * otherRealFields holds extra real-card fields that are put in front of the select lists.
 */
package kd.fi.fa.report.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.fa.business.dao.factory.FaBaseDaoFactory;
import kd.fi.fa.business.enums.changemode.ChangeModeTypeEnum;
import kd.fi.fa.business.utils.FaPeriodUtils;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.report.util.IntervalCalcUtil;
import kd.fi.fa.report.util.Rpt;

/**
 * Report data plugin. Both public query entry points end in the three-argument query; that
 * overload lets callers add real-card columns and choose between detail rows and subtotalled rows.
 */
public class FaAssetRecordListQuery extends AbstractReportListDataPlugin {
    private static final Log logger = LogFactory.getLog(FaAssetRecordListQuery.class);

    /**
     * Name used as the Algo key for the queries and DataSet builders created here.
     */
    private static final String algoKey = FaAssetRecordListQuery.class.getName();
    /**
     * Comma-separated select list for fa_card_fin, filled by getSelectFields at the start of the
     * inner getDataSet. getFinDataSet and getAddDataSet read it, so they must run after that
     * assignment.
     */
    private String querySelector;
    /**
     * Column list built by getOrderFields. It ends in the remianamount expression with no trailing
     * comma, so callers append their own leading comma.
     */
    private String orderSelector;
    /**
     * Extra real-card fields added by query. Fields are only ever added, so on a reused instance
     * the fields from earlier calls stay in the set. getQingFeilds turns them into a
     * comma-terminated prefix for select lists.
     */
    private Set<String> otherRealFields = new HashSet<>(1);
    /**
     * Change-mode ids written into the addredmethod expression of getChangeBillDataSet and the
     * only ids whose names getFaChangeModeBaseDataNameDataSet loads, so the name join finds a
     * match.
     */
    private static final String ADDRED_METHOD_NAME_ADD_ID = "1455098287437775872";
    private static final String ADDRED_METHOD_NAME_REDUCE_ID = "1455100429317956608";
    /**
     * Change mode excluded from clear bills in getClearBillFilters.
     */
    private static final Long MERGE_CHANGE_ID = 21L;

    @Override
    public DataSet query(ReportQueryParam queryParam, Object select) throws Throwable {
        // Uses no extra fields and sum mode, so this entry point yields subtotal rows; the select
        // argument is not read.
        return query(queryParam, new HashSet(), Boolean.TRUE);
    }

    /**
     * Data set with no columns and no rows, returned whenever there is nothing to report.
     */
    private DataSet getEmptyDataSet() {
        // 返回空表
        RowMeta rowMeta = new RowMeta(new Field[0]);
        DataSetBuilder dataSetBuilder = Algo.create(FaAssetRecordListQuery.algoKey).createDataSetBuilder(rowMeta);
        return dataSetBuilder.build();
    }


    /**
     * Clips the requested period range per organization and runs one inner query per organization,
     * so each org's rows use only the periods its asset book covers.
     */
    public DataSet query(ReportQueryParam param, Set<String> otherFields, Boolean isSum) {
        otherRealFields.addAll(otherFields);
        FilterInfo filterInfo = param.getFilter();
        DynamicObjectCollection forgs = filterInfo.getDynamicObjectCollection("q_org");
        DynamicObject fdepreUse = filterInfo.getDynamicObject("depreuse");
        DynamicObject fstartPeriod = filterInfo.getDynamicObject("period_start");
        DynamicObject fendPeriod = filterInfo.getDynamicObject("period_end");
        List<Long> orgs = new LinkedList<>();
        for (DynamicObject org : forgs) {
            orgs.add((Long) org.getPkValue());
        }
        // Only asset books of the chosen orgs and depreciation use are considered; each book
        // supplies one org's usable period range.
        QFilter qOrg = new QFilter("org", "in", orgs);
        QFilter qDepreUse = new QFilter("depreuse", "=", fdepreUse.getPkValue());

        String selectAssetBookField = Fa.join(",", new String[]{"id", "startperiod", "curperiod", "org"});
        // Loads each matching book's org, start period and current period; if there is none, the
        // report is empty.
        DynamicObject[] assetBookDynObjArray = BusinessDataServiceHelper.load("fa_assetbook", selectAssetBookField, new QFilter[]{qOrg, qDepreUse});

        if (assetBookDynObjArray == null || assetBookDynObjArray.length == 0) {
            return this.getEmptyDataSet();
        }

        // Period pk values are used as ordered numbers here and in the id range filters further
        // down, so a later period is expected to carry a larger id.
        long queryStartPeriod = (Long) fstartPeriod.getPkValue();
        long queryEndPeriod = (Long) fendPeriod.getPkValue();

        Long[] queryInterval = new Long[]{queryStartPeriod, queryEndPeriod};

        //每一个会计主体在账簿中的可使用区间
        Map<Long, Long[]> org2PeriodIntersection = new HashMap(assetBookDynObjArray.length);
        // Stores the result of IntervalCalcUtil.intersection per org, and a null result drops the
        // org. For a query range 100..112 and a book range 105..120 the overlap would be 105..112.
        // A second book for the same org replaces the first entry.
        for (DynamicObject assetBookDynObj : assetBookDynObjArray) {
            long orgId = (Long) assetBookDynObj.getDynamicObject("org").getPkValue();
            long staPeriod = (Long) assetBookDynObj.getDynamicObject("startperiod").getPkValue();
            long curPeriod = (Long) assetBookDynObj.getDynamicObject("curperiod").getPkValue();
            Long[] assetBookInterval = new Long[]{staPeriod, curPeriod};
            Long[] intersection = IntervalCalcUtil.intersection(queryInterval, assetBookInterval);

            if (intersection != null) {
                org2PeriodIntersection.put(orgId, intersection);
            }
        }

        // Empty result when no book overlaps the requested range.
        if (org2PeriodIntersection.isEmpty()) {
            return this.getEmptyDataSet();
        }

        List<DataSet> totalDataSetList = new ArrayList<>(org2PeriodIntersection.size());

        for (Map.Entry<Long, Long[]> map : org2PeriodIntersection.entrySet()) {
            Long orgId = map.getKey();
            Long[] intersection = map.getValue();
            Long startPeriod = intersection[0];
            Long endPeriod = intersection[1];
            //根据orgId、period_start和period_end作为条件取数
            DataSet dataSet = getDataSet(isSum, filterInfo, fdepreUse, startPeriod, endPeriod, Collections.singletonList(orgId));
            // A null data set is skipped rather than unioned.
            if (dataSet == null) {
                continue;
            }
            totalDataSetList.add(dataSet);
        }

        if (totalDataSetList.size() == 0) {
            return this.getEmptyDataSet();
        }

        // With a single org the data set is returned as is, without the union chain.
        if (totalDataSetList.size() == 1) {
            return totalDataSetList.get(0);
        }

        DataSet dataSet = totalDataSetList.get(0);
        // The union relies on every per-org data set having the same column layout. That holds
        // because each one comes from the same getDataSet path and mode.
        for (int i = 1; i < totalDataSetList.size(); i++) {
            dataSet = dataSet.union(totalDataSetList.get(i));
        }

        return dataSet;
    }

    /**
     * Turns the three raw sources for one org and period range into either subtotalled output
     * (isSum true) or detail output.
     */
    private DataSet getDataSet(Boolean isSum, FilterInfo filterInfo, DynamicObject fdepreUse, Long startPeriod, Long endPeriod, List<Long> orgList) {
        //取期间Id范围
        List<Long> periodIds = FaPeriodUtils.getPeriodIdByRange(startPeriod, endPeriod);
        DataSet[] dataSet = this.queryDataSet(orgList, periodIds, filterInfo, fdepreUse, startPeriod, endPeriod); // 查询数据
        DataSet result;
        // Unboxing isSum means a null value throws NullPointerException.
        if (isSum) {
            result = this.operateDataSet(dataSet);
        } else {//明细表
            // Card and clear rows get empty aftervalue and beforevalue columns because only change
            // rows carry them; without these, the union with dataSet[2] would not line up.
            dataSet[0] = dataSet[0].addNullField("aftervalue");   // 财务卡片
            dataSet[0] = dataSet[0].addNullField("beforevalue");  // 财务卡片
            dataSet[1] = dataSet[1].addNullField("aftervalue");  // 清理单
            dataSet[1] = dataSet[1].addNullField("beforevalue"); // 清理单
            // dataSet[0]'s column order becomes the shared layout, and selecting it on the other
            // two puts their columns in the same positions before the union.
            String[] fieldNames = dataSet[0].getRowMeta().getFieldNames();
            dataSet[1] = dataSet[1].select(fieldNames); // 清理单
            dataSet[2] = dataSet[2].select(fieldNames); // 变动

            result = dataSet[0].union(dataSet[1]);
            result = result.union(dataSet[2]);
            // Detail rows all carry rowtype '1', so this sort orders them by org, category, change
            // type, method and card number.
            result = this.orderByDs(result);
        }
        return result;
    }

    /**
     * Sum mode output is subtotal rows plus details. The sort puts each rowtype '2' subtotal after
     * the rowtype '1' details of the same org, category, type and method.
     */
    private DataSet operateDataSet(DataSet[] dataSet) {
        DataSet sumCDataSet = querySum(dataSet);
        sumCDataSet = this.orderByDs(sumCDataSet);
        return sumCDataSet;
    }

    private DataSet orderByDs(DataSet sumCDataSet) {
        //按照顺序排列：使用组织  资产类别  变动类型  变动方式  行类型  卡片编号

        sumCDataSet = sumCDataSet.orderBy(new String[]{"orgid", "assetcat", "addredmethodtype", "addredmethod", "rowtype", "assetnumber"});
        return sumCDataSet;
    }

    /**
     * Builds four subtotal sets, grouped by org, currency, category and method: change increases,
     * change decreases, added cards and clear bills. It then unions them with the detail rows; the
     * final row order comes from orderByDs.
     */
    private DataSet querySum(DataSet[] dataSet) {
        // Rows whose before and after values are equal get an empty addredmethodtype and match
        // neither this filter nor the REDUCE one, so in sum mode they drop out of the output
        // entirely.
        DataSet changeAdd = dataSet[2].filter("addredmethodtype = 'ADD'");//变动增加
        // sum on the constant "null" expression keeps an empty column under that alias, so
        // per-card and text columns stay in the layout; accumdepre is summed from the constant 0.
        // Example: two increases of 200 and 50 under one method give originalval 250.
        DataSet sumChangeAddDataSet = changeAdd.groupBy(new String[]{"orgid", "currency", "assetcat", "addredmethod"})
                .sum("fincardid").sum("null", "addredperoid").sum("null", "assetnumber").sum("null", "assetname").sum("assetamount")
                .sum("originalval").sum("0", "accumdepre").sum("networth")
                .sum("decval").sum("netamount").sum("null", "preusingamount")
                .sum("null", "depredamount").sum("null", "remianamount").sum("null", "vouchernumber").finish();
        sumChangeAddDataSet = sumChangeAddDataSet.addField("0L", "realcard"); // realcard不留空，用于排序
        // Constant columns restore fields that groupBy dropped, so subtotal rows carry the same
        // columns as the detail rows.
        sumChangeAddDataSet = sumChangeAddDataSet.addField(String.format("'%s'", ChangeModeTypeEnum.ADD.getValue()), "addredmethodtype");
        sumChangeAddDataSet = sumChangeAddDataSet.addField("'2'", "rowtype"); //设置排序字段，用于排序
        sumChangeAddDataSet = sumChangeAddDataSet.addField(String.format("'%s'", ResManager.loadKDString("增加", "FaAssetRecordListQuery_0", "fi-fa-report")), "addredtype");

        DataSet changeReduce = dataSet[2].filter("addredmethodtype = 'REDUCE'");//变动减少
        DataSet sumChangeReduceDataSet = changeReduce.groupBy(new String[]{"orgid", "currency", "assetcat", "addredmethod"})
                .sum("fincardid").sum("null", "addredperoid").sum("null", "assetnumber").sum("null", "assetname").sum("assetamount")
                .sum("originalval").sum("0", "accumdepre").sum("networth")
                .sum("decval").sum("netamount").sum("null", "preusingamount")
                .sum("null", "depredamount").sum("null", "remianamount").sum("null", "vouchernumber").finish();
        sumChangeReduceDataSet = sumChangeReduceDataSet.addField("0L", "realcard"); // realcard不留空，用于排序
        sumChangeReduceDataSet = sumChangeReduceDataSet.addField(String.format("'%s'", ChangeModeTypeEnum.REDUCE.getValue()), "addredmethodtype");
        sumChangeReduceDataSet = sumChangeReduceDataSet.addField("'2'", "rowtype"); //设置排序字段，用于排序
        sumChangeReduceDataSet = sumChangeReduceDataSet.addField(String.format("'%s'", ResManager.loadKDString("减少", "FaAssetRecordListQuery_1", "fi-fa-report")), "addredtype");

        // 增加卡片
        DataSet sumADataSet = dataSet[0].groupBy(new String[]{"orgid", "currency", "assetcat", "addredmethod"}).sum("fincardid")
                .sum("null", "addredperoid").sum("null", "assetnumber").sum("null", "assetname").sum("assetamount")
                .sum("originalval").sum("accumdepre").sum("networth")
                .sum("decval").sum("netamount").sum("null", "preusingamount")
                .sum("null", "depredamount").sum("null", "remianamount").sum("null", "vouchernumber").finish();
        sumADataSet = sumADataSet.addField("0L", "realcard"); // realcard不留空，用于排序
        sumADataSet = sumADataSet.addField(String.format("'%s'", ChangeModeTypeEnum.ADD.getValue()), "addredmethodtype");
        sumADataSet = sumADataSet.addField("'2'", "rowtype"); //设置排序字段，用于排序
        sumADataSet = sumADataSet.addField(String.format("'%s'", ResManager.loadKDString("增加", "FaAssetRecordListQuery_0", "fi-fa-report")), "addredtype");

        // 清理单据
        DataSet sumCDataSet = dataSet[1].groupBy(new String[]{"orgid", "assetcat", "addredmethod", "currency"}).sum("fincardid")
                .sum("null", "addredperoid").sum("null", "assetnumber").sum("null", "assetname").sum("assetamount")
                .sum("originalval").sum("accumdepre").sum("networth")
                .sum("decval").sum("netamount").sum("null", "preusingamount")
                .sum("null", "depredamount").sum("null", "remianamount").sum("null", "vouchernumber").finish();
        sumCDataSet = sumCDataSet.addField("0L", "realcard"); // realcard不留空，用于排序
        sumCDataSet = sumCDataSet.addField(String.format("'%s'", ChangeModeTypeEnum.REDUCE.getValue()), "addredmethodtype");
        sumCDataSet = sumCDataSet.addField("'2'", "rowtype"); //设置排序字段，用于排序
        sumCDataSet = sumCDataSet.addField(String.format("'%s'", ResManager.loadKDString("减少", "FaAssetRecordListQuery_1", "fi-fa-report")), "addredtype");//增减

        // Logs the column metadata of each detail set next to its subtotal before they are
        // aligned.
        logger.info("dataSet[0]-sumADataSet---------");
        Rpt.getRowMetaLog(dataSet[0], sumADataSet, logger);
        logger.info("dataSet[1]-sumCDataSet---------");
        Rpt.getRowMetaLog(dataSet[1], sumCDataSet, logger);
        // 相同字段
        dataSet[0] = dataSet[0].addNullField("addredtype");     // 增减
        dataSet[1] = dataSet[1].addNullField("addredtype");     // 增减
        changeAdd = changeAdd.addNullField("addredtype");     // 增减
        changeReduce = changeReduce.addNullField("addredtype");     // 增减

        dataSet[0] = dataSet[0].addNullField("aftervalue");   // 财务卡片
        dataSet[0] = dataSet[0].addNullField("beforevalue");  // 财务卡片
        dataSet[1] = dataSet[1].addNullField("aftervalue");  // 清理单
        dataSet[1] = dataSet[1].addNullField("beforevalue"); // 清理单

        sumADataSet = sumADataSet.addNullField("aftervalue");
        sumADataSet = sumADataSet.addNullField("beforevalue");
        sumCDataSet = sumCDataSet.addNullField("aftervalue");
        sumCDataSet = sumCDataSet.addNullField("beforevalue");
        sumChangeAddDataSet = sumChangeAddDataSet.addNullField("aftervalue");
        sumChangeAddDataSet = sumChangeAddDataSet.addNullField("beforevalue");
        sumChangeReduceDataSet = sumChangeReduceDataSet.addNullField("aftervalue");
        sumChangeReduceDataSet = sumChangeReduceDataSet.addNullField("beforevalue");

        //设置相同顺序
        String[] fieldNames = sumADataSet.getRowMeta().getFieldNames();
        sumADataSet = sumADataSet.select(fieldNames);       // 合计增加
        dataSet[0] = dataSet[0].select(fieldNames);         // 增加卡片
        sumCDataSet = sumCDataSet.select(fieldNames);      // 合计清理
        dataSet[1] = dataSet[1].select(fieldNames);         // 清理卡片
        sumChangeAddDataSet = sumChangeAddDataSet.select(fieldNames);// 合计变动 增加
        changeAdd = changeAdd.select(fieldNames);//变动增加
        changeReduce = changeReduce.select(fieldNames);// 变动减少
        // Subtotal and detail sets are interleaved here, but the orderByDs call in operateDataSet
        // decides the final row order.
        DataSet result = sumADataSet.union(dataSet[0])
                .union(sumCDataSet)
                .union(dataSet[1])
                .union(changeAdd)
                .union(sumChangeAddDataSet)
                .union(changeReduce)
                .union(sumChangeReduceDataSet);
        logger.info("result---------");
        Rpt.getRowMetaLog(dataSet[1], null, logger);
        return result;
    }


    /**
     * Audited financial cards (billstatus C) of the given orgs whose business period is in range
     * and whose depreciation use matches. Returns a mutable list because queryDataSet appends more
     * filters to it.
     */
    public List<QFilter> getFinFilters(List<Long> orgs, List<Long> periodIds, DynamicObject fdepreUse) {
        //查询单据状态为已审核的财务卡片
        List<QFilter> finCardFilters = new ArrayList<>();
        finCardFilters.add(new QFilter("org", QCP.in, orgs));
        finCardFilters.add(new QFilter("bizperiod", QCP.in, periodIds));
        finCardFilters.add(new QFilter("depreuse", QCP.in, fdepreUse.getPkValue()));
        finCardFilters.add(new QFilter("billstatus", QCP.equals, "C"));
        return finCardFilters;
    }

    /**
     * Audited clear bills whose clear period is in range and which have an entry with the matching
     * depreciation use, excluding change mode MERGE_CHANGE_ID. getClearDataSet may append one more
     * filter to this list.
     */
    public List<QFilter> getClearBillFilters(List<Long> orgs, DynamicObject depreuse, List<Long> periodIds) {
        //查询单据状态为已审核的清理单
        List<QFilter> clearBillFilters = new ArrayList<>();
        QFilter cStatusFilter = new QFilter("billstatus", QCP.equals, "C");
        QFilter cDepreuseFilter = new QFilter("detail_entry.depreuse", QCP.equals, depreuse.getPkValue());
        QFilter cFilter = new QFilter("org", QCP.in, orgs);
        QFilter clearFilter = new QFilter("clearperiod", QCP.in, periodIds);
        // 排除汇总卡片
        QFilter cmergeCardFilter = new QFilter("changemode", QCP.not_equals, MERGE_CHANGE_ID); // 汇总id = 21
        clearBillFilters.add(cStatusFilter);
        clearBillFilters.add(cDepreuseFilter);
        clearBillFilters.add(cFilter);
        clearBillFilters.add(clearFilter);
        clearBillFilters.add(cmergeCardFilter);
        return clearBillFilters;
    }

    /**
     * When showdispatch is off, excludes rows whose real card has source flag DISPATCH; when it is
     * on, null is returned.
     */
    private QFilter getSourceFlagsFilters(FilterInfo filterInfo) {
        QFilter qFilter = null;
        List<String> sourceflags = new ArrayList<>();
        // The filter item value is cast to Boolean and unboxed, so it must be present and boolean.
        boolean showDispatch = (Boolean) filterInfo.getFilterItem("showdispatch").getValue();
        if (!showDispatch) {
            sourceflags.add("DISPATCH");
        }
        if (sourceflags.size() > 0) {
            qFilter = new QFilter("realcard.sourceflag", QCP.not_in, sourceflags);
        }
        return qFilter;
    }

    /**
     * Same rule as getSourceFlagsFilters but on the real card's own sourceflag field, for the
     * query run directly against fa_card_real.
     */
    private QFilter getRealSourceFlagsFilters(FilterInfo filterInfo) {
        QFilter qFilter = null;
        List<String> sourceflags = new ArrayList<>();
        boolean showDispatch = (Boolean) filterInfo.getFilterItem("showdispatch").getValue();
        if (!showDispatch) {
            sourceflags.add("DISPATCH");
        }
        if (sourceflags.size() > 0) {
            qFilter = new QFilter("sourceflag", QCP.not_in, sourceflags);
        }
        return qFilter;
    }

    //orgs组织，periodIds期间
    private DataSet[] queryDataSet(List<Long> orgs, List<Long> periodIds, FilterInfo filterInfo, DynamicObject depreUse, Long startPeriod, Long endPeriod) {
        List<QFilter> finCardFilters = this.getFinFilters(orgs, periodIds, depreUse);
        List<QFilter> clearBillFilters = this.getClearBillFilters(orgs, depreUse, periodIds);

        List<QFilter> changeBillFilterList = getChangeBillFilter(orgs, depreUse, startPeriod, endPeriod);
        // Map from period start date to period id in descending id order, used later to find the
        // period that a change date falls in.
        Map<Date, Long> periodStartDateReversedAndPeriodIdMap = getPeriodStartDateReversedAndPeriodIdMap(startPeriod, endPeriod);

        Map<String, QFilter> commFilter = filterInfo.getCommFilter();
        // Filter entered by the user on financial card fields, if any. It narrows both card
        // queries and, after field renaming, the change bill query.
        QFilter qFilter = commFilter.get("fa_card_fin");
        if (Objects.nonNull(qFilter)) {
            finCardFilters.add(qFilter);
            // 变动单重拼修改字段
            String qFilterStr = qFilter.toString();
            // Plain text replacement: every occurrence of realcard and of number in the filter
            // text is rewritten, so the card filter is expressed on the change bill's entry card.
            String qFilterStrReplace = qFilterStr.replace("realcard", "fa_change_dept.fieldentry.realcard1").replace("number", "fa_change_dept.fieldentry.realcard1.number");
            changeBillFilterList.add(QFilter.of(qFilterStrReplace));
        }

        // The dispatch exclusion is added before the list is copied, so both the base card filters
        // and the added-card filters carry it.
        finCardFilters.add(this.getSourceFlagsFilters(filterInfo));
        // Snapshot taken before the two added-card conditions are appended; filters drives the
        // reduction card query and addFilters the added-card query.
        QFilter[] filters = finCardFilters.toArray(new QFilter[0]);

        // 新增卡片：来源方式为增加且业务期间等于当前期间
        QFilter addFilter = new QFilter("realcard.originmethod.type", QCP.equals, ChangeModeTypeEnum.ADD.getValue());
        // Compares two fields of the same row, so only card rows whose bizperiod equals their
        // period pass.
        QFilter addFilter2 = QFilter.of("bizperiod.id = period.id");
        finCardFilters.add(addFilter);
        finCardFilters.add(addFilter2);
        QFilter[] addFilters = finCardFilters.toArray(new QFilter[0]);

        return this.getDataSet(periodIds, filters, addFilters, clearBillFilters, (Long) depreUse.getPkValue(), orgs, filterInfo, changeBillFilterList, periodStartDateReversedAndPeriodIdMap);
    }


    /**
     * Audited change bills for the orgs and depreciation use whose entry changed
     * fa_card_fin.originalval and whose change date lies between the start period's begin date and
     * the end period's end date, both inclusive.
     */
    private List<QFilter> getChangeBillFilter(List<Long> orgs, DynamicObject depreUse,
                                              Long periodIdStart, Long periodIdEnd) {
        // 过滤条件
        List<QFilter> finCardFilters = new ArrayList<>();
        finCardFilters.add(new QFilter("org", QCP.in, orgs));
        finCardFilters.add(new QFilter("fieldentry.depreuse1", QCP.in, depreUse.getPkValue()));
        finCardFilters.add(new QFilter("billstatus", QCP.equals, "C"));
        finCardFilters.add(new QFilter("fieldentry.field", QCP.equals, "fa_card_fin.originalval"));
        // queryOne results are used without a null check, so both period ids must exist in
        // bd_period.
        DynamicObject periodStart = FaBaseDaoFactory.getInstance("bd_period").queryOne(periodIdStart);
        DynamicObject periodEnd = FaBaseDaoFactory.getInstance("bd_period").queryOne(periodIdEnd);
        // 变动日期范围
        finCardFilters.add(new QFilter("changedate", ">=", periodStart.getDate("begindate")));
        finCardFilters.add(new QFilter("changedate", "<=", periodEnd.getDate("enddate")));
        return finCardFilters;
    }

    /**
     * Maps each period's begin date to its id for ids in the inclusive range, then collects the
     * entries again into a LinkedHashMap in descending id order so that the iteration order is
     * kept. If two periods share a begin date, the HashMap keeps the one put last.
     */
    private Map<Date, Long> getPeriodStartDateReversedAndPeriodIdMap(Long periodIdStart, Long periodIdEnd) {
        List<QFilter> periodFilters = new ArrayList<>(2);
        QFilter periodIdStartFilter = new QFilter("id", ">=", periodIdStart);
        QFilter periodIdEndFilter = new QFilter("id", "<=", periodIdEnd);
        periodFilters.add(periodIdStartFilter);
        periodFilters.add(periodIdEndFilter);
        DynamicObject[] periodDynObjArr = FaBaseDaoFactory.getInstance("bd_period").query(periodFilters.toArray(new QFilter[0]));

        Map<Date, Long> map = new HashMap<>(16);

        for (DynamicObject periodDyn : periodDynObjArr) {
            Date date = periodDyn.getDate("begindate");
            Long pkValue = (Long) periodDyn.getPkValue();
            map.put(date, pkValue);
        }

        // Sorts by value, not by key: the newest period comes first only if ids grow with dates.
        return map.entrySet().stream()
                .sorted(Map.Entry.<Date, Long>comparingByValue().reversed())
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (oldVal, newVal) -> oldVal, LinkedHashMap::new));
    }

    /**
     * Runs the card, clear bill, change bill and voucher queries and assembles the three row
     * sources. querySelector and orderSelector are assigned first because the card queries read
     * them.
     */
    private DataSet[] getDataSet(List<Long> periodIds, QFilter[] finCardFilters, QFilter[] addFilters,
                                 List<QFilter> clearBillFilters, Long fdepreUse, List<Long> orgIds, FilterInfo filterInfo,
                                 List<QFilter> changeBillFilterList,
                                 Map<Date, Long> periodStartDateReversedAndPeriodIdMap) {
        this.querySelector = this.getSelectFields();
        this.orderSelector = this.getOrderFields();

        DataSet addResult;
        DataSet queryDs;
        DataSet clearQueryDs;
        DataSet deResult;

        String qingFeild = this.getQingFeilds(otherRealFields);//附加字段
        // Common output column list for added rows and reduction rows: extra fields, the order
        // columns, then the voucher and method columns. It is split on commas, so each piece,
        // including the remianamount expression, becomes one select item.
        String[] orderVoucher = (qingFeild + this.orderSelector + ",vouchernumber,addredmethod,addredmethodname, realcard,addredmethodtype").split(",");

        /** 1、增加*/
        DataSet addQueryDs = this.getAddDataSet(addFilters);
        logger.info("添加的财务卡片-----------");
        Rpt.getRowMetaLog(addQueryDs, null, logger);

        /**凭证*/
        DataSet vQueryDs = this.getVoucherDataSet(orgIds, periodIds);
        // Vouchers of financial cards, matched to added rows by card number and period.
        DataSet vQueryDsFromFaCardFin = this.getVoucherDataSetFromFaCardFin(orgIds, periodIds);
        addResult = this.getAddDataSet(addQueryDs, vQueryDsFromFaCardFin, orderVoucher);

        /** 2、减少*/
        queryDs = this.getFinDataSet(finCardFilters);
        // Clear rows carry fincardid, which links them back to the card rows from queryDs.
        clearQueryDs = this.getClearDataSet(clearBillFilters, fdepreUse, orgIds, filterInfo);
        deResult = this.getDeDataSet(queryDs, clearQueryDs, vQueryDs, orderVoucher);

        /** 3、变动*/
        DataSet changeBillDataSet = this.getChangeBillDataSet(changeBillFilterList, vQueryDs, periodStartDateReversedAndPeriodIdMap);
        return new DataSet[]{addResult, deResult, changeBillDataSet};
    }

    /**
     * Produces one row per change bill entry that altered original value. The direction and size
     * of the change come from comparing the before and after values; method names, the period of
     * the change date and the voucher number are then joined on.
     */
    private DataSet getChangeBillDataSet(List<QFilter> changeBillFilterList, DataSet vQueryDs, Map<Date,
            Long> periodStartDateReversedAndPeriodIdMap) {
        // otherRealFields realcard信息
        String joinQingFieldStr = "";
        // Each extra field s is selected through the change bill's entry card, with realcard
        // replaced in the path, and aliased back to s, so these columns match the card queries.
        if (!otherRealFields.isEmpty()) {
            String qingFeild = this.getQingFeilds(otherRealFields);
            String[] split = qingFeild.split(",");
            List<String> qingFeildList = new ArrayList<>(split.length);
            for (String s : split) {
                qingFeildList.add(s.replace("realcard", "fa_change_dept.fieldentry.realcard1") + " " + s);
            }
            String join = String.join(", ", qingFeildList);
            joinQingFieldStr = join + ",";
        }

        // Reads one row per change bill entry; accumdepre and decval are fixed at zero in the
        // select list.
        DataSet changeBillDataSet = QueryServiceHelper.queryDataSet(algoKey,
                "fa_change_dept",
                joinQingFieldStr + " id,  org orgid, changedate addredperoid, fa_change_dept.fieldentry.realcard1 realcard, " +
                        "fa_change_dept.fieldentry.realcard1.assetcat assetcat,"
                        + " fa_change_dept.fieldentry.realcard1.assetname assetname,"
                        + " fa_change_dept.fieldentry.realcard1.number assetnumber,"
                        + " fa_change_dept.fieldentry.realcard1.assetamount assetamount,"
                        + " fa_change_dept.fieldentry.basecurrency1 currency, fa_change_dept.fieldentry.fincard1 fincardid,"
                        + " fa_change_dept.fieldentry.aftervalue aftervalue, fa_change_dept.fieldentry.beforevalue beforevalue,"
                        + " 0 accumdepre, 0 decval, fa_change_dept.fieldentry.fincard1.preusingamount preusingamount, fa_change_dept.fieldentry.fincard1.depredamount depredamount",
                changeBillFilterList.toArray(new QFilter[0]), null);

        // 扩充字段
        String addredmethodtype = "case when cast(beforevalue as decimal) > cast(aftervalue as decimal) " +
                "then 'REDUCE' when cast(beforevalue as decimal) < cast(aftervalue as decimal)  then 'ADD' else '' end";
        // Example: before 1000 and after 1200 gives ADD; before 1200 and after 1000 gives REDUCE;
        // equal values give an empty string.
        changeBillDataSet = changeBillDataSet.addField(addredmethodtype, "addredmethodtype");
        // The decrease branch yields the reduce change-mode id and the increase branch the add one.
        // Equal values give null, which matches no name in the join below.
        String addredmethod = "case when cast(beforevalue as decimal) > cast(aftervalue as decimal) " +
                "then " + ADDRED_METHOD_NAME_REDUCE_ID + " when cast(beforevalue as decimal) < cast(aftervalue as decimal) then " + ADDRED_METHOD_NAME_ADD_ID + " else null end";
        changeBillDataSet = changeBillDataSet.addField(addredmethod, "addredmethod");
        // The three amount columns all hold the size of the change and are never negative; a
        // change from 1200 to 1000 puts 200 in each.
        changeBillDataSet = changeBillDataSet.addField("abs(cast(aftervalue as decimal) - cast(beforevalue as decimal))", "originalval");
        changeBillDataSet = changeBillDataSet.addField("abs(cast(aftervalue as decimal) - cast(beforevalue as decimal))", "networth");
        changeBillDataSet = changeBillDataSet.addField("abs(cast(aftervalue as decimal) - cast(beforevalue as decimal))", "netamount");
        // Remaining workload is derived from the card's planned and used amounts, as for the card
        // rows.
        changeBillDataSet = changeBillDataSet.addField("preusingamount - depredamount", "remianamount");

        // 查询名称
        DataSet faChangeModeBaseDataNameDataSet = getFaChangeModeBaseDataNameDataSet();
        // The left join keeps rows without a matching change mode and leaves their
        // addredmethodname null.
        changeBillDataSet = changeBillDataSet.leftJoin(faChangeModeBaseDataNameDataSet).on("addredmethod", "fachangemodeid").
                select(changeBillDataSet.getRowMeta().getFieldNames(), new String[]{"addredmethodname"}).finish();

        // 查询期间
        DataSet changeBillIdAndPeriodIdDS = getChangeBillIdAndPeriodIdDS(periodStartDateReversedAndPeriodIdMap,
                changeBillDataSet);
        // Attaches a period id per bill id; the pairs are distinct, so this left join does not
        // multiply the rows of one bill.
        changeBillDataSet = changeBillDataSet.leftJoin(changeBillIdAndPeriodIdDS).on("id", "id").
                select(changeBillDataSet.getRowMeta().getFieldNames(), new String[]{"periodId"}).finish();

        // 关联会计期间和变动单获取凭证
        changeBillDataSet = changeBillDataSet.leftJoin(vQueryDs).on("id", "sourcebillid").on("periodId", "periodid").
                select(changeBillDataSet.getRowMeta().getFieldNames(), new String[]{"vouchernumber"}).finish();

        // Change rows are detail rows, with rowtype '1' like the card and clear rows.
        changeBillDataSet = changeBillDataSet.addField("'1'", "rowtype"); //设置排序字段，用于排序
        return changeBillDataSet;

    }

    /**
     * Iterates a copy of the change rows, leaving the original for the joins after this call. For
     * each row with a change date it takes the first period in the descending map whose begin date
     * is not after that date. Example: for periods 101, 102 and 103 with rising begin dates and a
     * change date between the begin dates of 102 and 103, 103 is skipped and 102 matches. A row
     * with no date, or with no period starting early enough, gets no pair.
     */
    private DataSet getChangeBillIdAndPeriodIdDS(Map<Date, Long> periodStartDateReversedAndPeriodIdMap,
                                                 DataSet changeBillDataSet) {

        RowMeta rowMeta = new RowMeta(new Field[]{new Field("id", DataType.LongType), new Field("periodId", DataType.LongType)});
        DataSetBuilder dataSetBuilder = Algo.create(getClass().getName()).createDataSetBuilder(rowMeta);

        for (Row row : changeBillDataSet.copy()) {
            Date addredperoid = row.getDate("addredperoid");
            if (Objects.isNull(addredperoid)) {
                continue;
            }
            // 期间按id倒序，取第一个开始日期不晚于变动日期的期间
            for (Map.Entry<Date, Long> map : periodStartDateReversedAndPeriodIdMap.entrySet()) {
                Date key = map.getKey();
                if (addredperoid.after(key) || addredperoid.compareTo(key) == 0) {
                    Long id = row.getLong("id");
                    Long value = map.getValue();
                    dataSetBuilder.append(new Object[]{id, value});
                    break;
                }
            }
        }

        // distinct removes the repeats that come from several entries of one bill, since each
        // entry yields the same id and period.
        DataSet distinct = dataSetBuilder.build().distinct();


        return distinct;
    }

    /**
     * Loads the names for the two change-mode ids at the root org and returns them as
     * fachangemodeid and addredmethodname rows. An empty result still has both columns, so the
     * left join in getChangeBillDataSet yields null names.
     */
    private DataSet getFaChangeModeBaseDataNameDataSet() {
        long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
        QFilter qFilter = new QFilter("id", "in", Arrays.asList(Long.parseLong(ADDRED_METHOD_NAME_ADD_ID), Long.parseLong(ADDRED_METHOD_NAME_REDUCE_ID)));
        String entityID = "fa_changemode";
        String selectFields = "id, name";
        DynamicObjectCollection dynamicObjectCollection = BaseDataServiceHelper.queryBaseData(entityID, rootOrgId, qFilter, selectFields);

        String faChangemodeIdField = "fachangemodeid";
        String addRedmethodNameField = "addredmethodname";
        RowMeta rowMeta = new RowMeta(new Field[]{new Field(faChangemodeIdField, DataType.LongType), new Field(addRedmethodNameField, DataType.StringType)});
        DataSetBuilder dataSetBuilder = Algo.create(FaAssetRecordListQuery.algoKey).createDataSetBuilder(rowMeta);

        if (dynamicObjectCollection.isEmpty()) {
            return dataSetBuilder.build();
        }

        for (DynamicObject dynamicObject : dynamicObjectCollection) {

            dataSetBuilder.append(new Object[]{dynamicObject.get("id"), dynamicObject.get("name")});
        }

        DataSet dataSet = dataSetBuilder.build();

        return dataSet;
    }

    /**
     * Reduction rows: each clear row is left-joined to the card rows by fincardid to take
     * category, number, name and workload from the card, then to the vouchers by bill id and
     * period. A clear row without a matching card row keeps nulls in those card fields.
     */
    private DataSet getDeDataSet(DataSet queryDs, DataSet clearQueryDs, DataSet vQueryDs, String[] orderVoucher) {
        clearQueryDs = clearQueryDs.join(queryDs, JoinType.LEFT).on("fincardid", "fincardid")
                .select(new String[]{"id", "addredmethod", "addredmethodtype", "fincardid", "addredperoid",
                        "originalval", "accumdepre", "networth", "decval", "netamount", "depredamount",
                        "assetamount", "addredmethodname", "orgid", "currency", "period"}, (getQingFeilds(otherRealFields) + "realcard,assetcat," +
                        "assetnumber,assetname,preusingamount,preusingamount-depredamount remianamount").split(",")).finish();
        // orderVoucher fixes the output columns, so reduction rows share the layout of the added
        // rows.
        DataSet deFinVoucher = clearQueryDs.join(vQueryDs, JoinType.LEFT).on("id", "sourcebillid").on("period", "periodid")
                .select(orderVoucher).finish();
        deFinVoucher = deFinVoucher.addField("'1'", "rowtype"); //设置排序字段，用于排序
        return deFinVoucher;
    }

    /**
     * Attaches a voucher number to each added card by card number and period; a card with no match
     * keeps a null voucher number.
     */
    private DataSet getAddDataSet(DataSet addQueryDs, DataSet vQueryDsFromFaCardFin, String[] orderVoucher) {

        DataSet addVoucher = addQueryDs.join(vQueryDsFromFaCardFin, JoinType.LEFT).on("assetnumber", "assetnumber")
                .on("period", "periodid").select(orderVoucher).finish();
        addVoucher = addVoucher.addField("'1'", "rowtype"); //设置排序字段，用于排序

        return addVoucher;
    }

    /**
     * Clear rows limited to cards valid at the clear period. The real-card join maps the bill's
     * masterid to card ids, and the financial-card join brings each card's bizperiod and
     * endperiod. The final filter keeps the card version whose range covers the clear period.
     */
    private DataSet getClearDataSet(List<QFilter> clearBillFilters, Long fdepreUse, List<Long> orgIds, FilterInfo filterInfo) {
        boolean showDispatch = (Boolean) filterInfo.getFilterItem("showdispatch").getValue();
        // Changes the caller's list: when showdispatch is off, bills with clear source DISPATCH
        // are excluded.
        if ((!showDispatch)) {
            clearBillFilters.add(new QFilter("clearsource", "!=", "DISPATCH"));
        }
        DataSet cDs = QueryServiceHelper.queryDataSet(this.algoKey,
                "fa_clearbill", "id,billstatus," +
                        "changemode addredmethod, changemode.type addredmethodtype," +
                        "detail_entry.realcard.masterid realcardid, cleardate addredperoid, detail_entry.assetvalue originalval," +
                        " detail_entry.addupdepre accumdepre, detail_entry.assetvalue-detail_entry.addupdepre networth, detail_entry.decval decval," +
                        " detail_entry.depredamount depredamount, detail_entry.netamount netamount,clearperiod, detail_entry.clearqty assetamount," +
                        "changemode.name addredmethodname,detail_entry.realcard.org orgid,detail_entry.basecurrency currency, clearperiod period ",
                clearBillFilters.toArray(new QFilter[0]), null);

        QFilter orgFilter = new QFilter("org", QCP.in, orgIds);
        QFilter realSourceFlagsFilters = this.getRealSourceFlagsFilters(filterInfo);
        QFilter depreUseFilter = new QFilter("depreuse", "=", fdepreUse);
        // Real cards of the orgs with the dispatch rule, and financial cards of the orgs and
        // depreciation use. Neither query is limited to the report periods, so the period check
        // happens in the final filter.
        DataSet realCardDs = QueryServiceHelper.queryDataSet(this.algoKey,
                "fa_card_real", "masterid, id realcardid", new QFilter[]{orgFilter, realSourceFlagsFilters}, null);
        DataSet finCardDs = QueryServiceHelper.queryDataSet(this.algoKey,
                "fa_card_fin", "id fincardid, realcard.id realcardid, bizperiod, endperiod",
                new QFilter[]{orgFilter, depreUseFilter}, null);

        // 清理单的实物卡片masterid关联实物卡片id
        cDs = cDs.join(realCardDs, JoinType.FULL).on("realcardid", "masterid")
                .select("id,billstatus,addredmethod, addredmethodtype,addredperoid,originalval, accumdepre,depredamount,networth,decval,netamount,clearperiod, assetamount, addredmethodname,orgid,currency,period".split(","), "realcardid".split(",")).finish();

        // 关联财务卡片
        cDs = cDs.join(finCardDs, JoinType.INNER).on("realcardid", "realcardid")
                .select("id,billstatus,addredmethod, addredmethodtype,addredperoid,originalval, accumdepre,depredamount,networth,decval,netamount,clearperiod, assetamount, addredmethodname,orgid,currency,period".split(","), "fincardid, bizperiod, endperiod".split(",")).finish();

        // bizperiod is inclusive and endperiod exclusive: with bizperiod 5 and endperiod 9, clear
        // periods 5 to 8 pass and 9 does not.
        cDs = cDs.filter("bizperiod <= clearperiod and clearperiod < endperiod");
        return cDs;
    }


    /**
     * Card rows for the reduction path, queried with filters rather than addFilters. They are used
     * only as the lookup side of the join in getDeDataSet.
     */
    private DataSet getFinDataSet(QFilter[] finCardFilters) {
        DataSet fDs = QueryServiceHelper.queryDataSet(this.algoKey,
                "fa_card_fin", this.getQingFeilds(otherRealFields) + this.querySelector, finCardFilters, null);
        return fDs;
    }

    /**
     * 从fa_card_fin单据查询凭证号
     */
    private DataSet getVoucherDataSetFromFaCardFin(List<Long> orgIds, List<Long> periodIds) {
        Set<String> billTypeSet = new HashSet<>(1);
        billTypeSet.add("fa_card_fin");
        SqlBuilder sqlBuilder = new SqlBuilder();
        // Only tracker rows of bill type fa_card_fin for the orgs and periods count; the card
        // number comes from t_fa_card_fin through the tracker's source bill id.
        sqlBuilder.append("SELECT ai.FPERIODID AS periodid, cf.fnumber AS assetnumber, gl.FNUMBER AS vouchernumber FROM t_ai_daptracker ai" +
                " LEFT JOIN t_gl_voucher gl ON ai.fvoucherid = gl.FID LEFT JOIN t_fa_card_fin cf ON cf.fid = ai" +
                ".FSOURCEBILLID WHERE ");
        sqlBuilder.appendIn("ai.forgid ", orgIds.toArray());
        sqlBuilder.appendIn("AND ai.FPERIODID ", periodIds.toArray());
        sqlBuilder.appendIn("AND ai.fbilltype ", billTypeSet.toArray());
        DataSet dataSet = DB.queryDataSet(FaAssetRecordListQuery.algoKey, DBRoute.of("ai"), sqlBuilder);

        return dataSet;
    }

    /**
     * 从凭证表查询凭证号
     */
    private DataSet getVoucherDataSet(List<Long> orgIds, List<Long> periodIds) {
        Set<String> billTypeSet = new HashSet<>(3);
        billTypeSet.add("fa_change_dept");
        billTypeSet.add("fa_clearbill");
        billTypeSet.add("fa_asset_devalue");
        SqlBuilder sqlBuilder = new SqlBuilder();
        // Same tracker lookup as for cards, but it returns the source bill id itself across three
        // bill types; change rows and clear rows match on it together with the period.
        sqlBuilder.append("SELECT ai.FPERIODID AS periodid, ai.FSOURCEBILLID AS sourcebillid, gl.FNUMBER AS vouchernumber FROM t_ai_daptracker" +
                " ai LEFT JOIN t_gl_voucher gl ON ai.fvoucherid = gl.FID WHERE ");
        sqlBuilder.appendIn("ai.forgid ", orgIds.toArray());
        sqlBuilder.appendIn("AND ai.FPERIODID ", periodIds.toArray());
        sqlBuilder.appendIn("AND ai.fbilltype ", billTypeSet.toArray());
        DataSet dataSet = DB.queryDataSet(FaAssetRecordListQuery.algoKey, DBRoute.of("ai"), sqlBuilder);

        return dataSet;
    }

    /**
     * Added-card rows with cleared quantity put back. Partial clears (isclearall '2' on audited
     * bills) are summed per real card and added to assetamount. Example: a card now showing 7 with
     * partial clears of 2 and 1 yields 10.
     */
    private DataSet getAddDataSet(QFilter[] addFilters) {
        DataSet addDs = QueryServiceHelper.queryDataSet(this.algoKey,
                "fa_card_fin", this.getQingFeilds(otherRealFields) + this.querySelector, addFilters, null);

        Set<Long> realCardIdSet = new HashSet<>(16);
        // Reads a copy so that addDs itself stays available for the join below; the realcard ids
        // feed the clear bill filter.
        for (Row row : addDs.copy()) {
            realCardIdSet.add(row.getLong("realcard"));
        }

        // 部分清理的数量加回到资产数量
        QFilter[] filters = new QFilter[]{new QFilter("detail_entry.realcard", "in", realCardIdSet),
                new QFilter("detail_entry.isclearall", "=", "2"),
                new QFilter("billstatus", "=", "C")};
        String selectFields = "detail_entry.realcard realcardid, detail_entry.clearqty clearqty";
        DataSet partClearDs = QueryServiceHelper.queryDataSet(this.algoKey,
                "fa_clearbill", selectFields, filters, null);
        // One row per real card, so the left join adds at most one clearqty to each card row.
        partClearDs = partClearDs.groupBy(new String[]{"realcardid"}).
                sum("clearqty").finish();
        String joinAddDsFields = this.getQingFeilds(otherRealFields) + "orgid,currency,fincardid,realcard,assetcat," +
                "addredmethod,addredmethodname,addredmethodtype,addredperoid,assetnumber,assetname,assetamount," +
                "originalval,accumdepre,networth,decval,netamount,preusingamount,depredamount,period";

        String joinPartClearDsFields = "realcardid,clearqty";
        addDs = addDs.join(partClearDs, JoinType.LEFT)
                .on("realcard", "realcardid")
                .select(joinAddDsFields.split(","), joinPartClearDsFields.split(","))
                .finish();

        String mergeFields = this.getQingFeilds(otherRealFields) + "orgid,currency,fincardid, realcard, assetcat," +
                " addredmethod,addredmethodname, addredmethodtype," +
                " addredperoid, assetnumber, assetname, assetamount + case when clearqty is null then 0 else clearqty end assetamount, originalval, accumdepre, networth, decval," +
                " netamount, preusingamount, depredamount, period";
        addDs = addDs.select(mergeFields);
        addDs.addField("0", "remianamount");
        return addDs;
    }


    /**
     * Select list for fa_card_fin with the report aliases. Every item but the last ends in a
     * comma, and the string is appended after the comma-terminated prefix from getQingFeilds. The
     * LinkedHashSet keeps insertion order, so the column order is fixed.
     */
    private String getSelectFields() {
        Set<String> querySet = new LinkedHashSet<>(20);
        querySet.add("id fincardid,");
        querySet.add("realcard.org orgid,");
        querySet.add("assetbook.basecurrency currency,");
        querySet.add("realcard realcard,");
        querySet.add("assetcat.masterid assetcat,");
        querySet.add("realcard.originmethod addredmethod,");//变动方式
        querySet.add("realcard.originmethod.type addredmethodtype,");//变动类型
        querySet.add("realcard.originmethod.name addredmethodname,");//变动方式名称
        querySet.add("finaccountdate addredperoid,");//变动日期
        querySet.add("realcard.number assetnumber,");//设备编码
        querySet.add("realcard.assetname assetname,");//设备名称
        querySet.add("realcard.assetamount assetamount,");// 变动数量
        // An init_originalval of -1 falls back to originalval; any other value is used as the
        // original value.
        querySet.add("case when init_originalval = -1 then originalval else init_originalval end originalval,");//原值
        querySet.add("accumdepre accumdepre,");//累计折旧
        querySet.add("networth networth,");//净残值
        querySet.add("decval decval,");//累计减值
        querySet.add("netamount netamount,");
        querySet.add("PREUSINGAMOUNT preusingamount,");
        querySet.add("depredamount depredamount,");
        querySet.add("period period");
        StringBuilder tempStr = new StringBuilder(querySet.size());
        for (String field:querySet){
            tempStr.append(field);
        }
        return tempStr.toString();
    }

    /**
     * Output column list shared by added rows and reduction rows; its last item is an expression
     * with an alias, not a plain column.
     */
    private String getOrderFields() {
        StringBuilder tempStr = new StringBuilder(14);
        tempStr.append("assetcat,");
        tempStr.append("fincardid,");
        tempStr.append("orgid,");
        tempStr.append("currency,");
        tempStr.append("addredperoid,");//变动日期
        tempStr.append("assetnumber,");//设备编码
        tempStr.append("assetname,");//设备名称
        tempStr.append("assetamount,");// 变动数量
        tempStr.append("originalval,");//原值
        tempStr.append("accumdepre,");//累计折旧
        tempStr.append("networth,");//净残值
        tempStr.append("decval,");//累计减值
        tempStr.append("netamount,");//净额
        tempStr.append("preusingamount,");//工作量
        tempStr.append("depredamount,");//累计工作量
        tempStr.append("preusingamount-depredamount remianamount");//剩余工作量

        return tempStr.toString();
    }



    /**
     * Puts a comma after each extra field, so the result is either empty or ends with a comma and
     * can go straight in front of another field list. HashSet order is not fixed, but callers
     * select these fields by name.
     */
    private String getQingFeilds(Set<String> otherRealFields) {
        StringBuilder tempStr = new StringBuilder();
        for (String feild : otherRealFields) {
            tempStr.append(feild);
            tempStr.append(",");
        }
        return tempStr.toString();
    }



}
