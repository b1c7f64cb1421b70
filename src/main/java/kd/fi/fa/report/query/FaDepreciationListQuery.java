/*
 * Builds the fixed-asset depreciation detail report for the reporting framework. The batched path
 * delegates to DepreciationRptQueryServiceImpl: queryBatchBy lets the service split the work, and
 * query passes the org, period, asset type and last-batch flags read from the current batch rows.
 * qingQuery assembles the whole result itself. It reads the filter into fields through initParam,
 * pairs financial cards with every period in range, queries cards per root asset category, then
 * left-joins clearing, restart-clearing and split data before the service's final processing.
 * initParam must run before the filters are built, since they read the fields it sets.
 */
package kd.fi.fa.report.query;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportBatchQueryInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.service.DepreciationRptQueryServiceImpl;
import kd.fi.fa.business.service.api.DepreciationRptQueryService;
import kd.fi.fa.common.util.Fa;

/**
 * 折旧明细表
 */
public class FaDepreciationListQuery extends AbstractReportListDataPlugin {

	private final DBRoute faRoute = DBRoute.of("fa");
	private FilterInfo filterInfo;
	private boolean isSumShow = false; // 合计显示
	private boolean isCategory = false; // 分类显示

	/**
	 * Set only when the filter's showexcept0 is unchecked; in qingQuery it chooses the card filter
	 * and whether adjustment periods are removed.
	 */
	private boolean isShowAllCard = false; // 显示所有卡片(默认过滤卡片折旧金额为零这张卡片)

	private long startPeriodId; // 起始计提区间
	private long endPeriodId; // 截止计提区间
	private long basecurrencyId;
	/**
	 * Cleared in qingQuery as soon as any loaded asset book's base currency differs from the first
	 * book's.
	 */
	private boolean hasSumbasecurrency = true; // 各账簿本位币是否一致

	private long depreUse; // 折旧方案
	private List<Object> orgIds; // 组织ids
	private String periodName = "bd_period";

	/**
	 * Used as the algorithm key for every DataSet query here and handed to the service.
	 */
	private static final String algoKey = FaDepreciationListQuery.class.getName();
	private static final Log logger = LogFactory.getLog(FaDepreciationListQuery.class);

	@Override
	public DataSet queryBatchBy(ReportQueryParam queryParam) {

		// The service produces the batch rows whose org, bizperiod, assettype and last-batch
		// columns _query reads back for each batch.
		DepreciationRptQueryService service = new DepreciationRptQueryServiceImpl(algoKey, queryParam, true, null);
		return service.getQueryBatchBy();
	}

	@Override
	public DataSet query(ReportQueryParam queryParam, Object select) throws Throwable {
		// Stored so the rest of the plugin can read it; this path does not call initParam.
		filterInfo = queryParam.getFilter();
		return this._query(queryParam, select);
	}

	/**
	 * Flags here are only switched on and default to false; orgIds is rebuilt as a new list on
	 * every call from the q_org selection.
	 */
	private void initParam() {
		// 初始化参数
		this.depreUse = filterInfo.getLong("depreuse");
		this.startPeriodId = filterInfo.getLong("period_start");
		this.endPeriodId = filterInfo.getLong("period_end");
		DynamicObjectCollection orgs = filterInfo.getDynamicObjectCollection("q_org");
		this.orgIds = new LinkedList<>();
		for (DynamicObject org : orgs) {
			this.orgIds.add(org.getPkValue());
		}
		// A display of "sum" turns on totals, and a sum_method of "1" turns on per-category
		// display.
		if ("sum".equals(filterInfo.getString("display"))) {
			this.isSumShow = true;
		}
		if ("1".equals(filterInfo.getString("sum_method"))) {
			this.isCategory = true;
		}
		if (!filterInfo.getBoolean("showexcept0")) {
			this.isShowAllCard = true;
		}
	}

	/**
	 * 折旧明细表业务处理
	 * 
	 * @param queryParam
	 *            报表工具提供的查询参数
	 * @param select
	 *            报表输出的列信息
	 */
	private DataSet _query(ReportQueryParam queryParam, Object select) {
		ReportBatchQueryInfo batchQueryInfo = (ReportBatchQueryInfo) queryParam.byBatchInfo();
		long curOrgId = 0L;
		long curPeriodId = 0L;
		long curAssetType = 0L;
		boolean orgLastBatch = Boolean.FALSE;
		boolean periodLastBatch = Boolean.FALSE;
		// True only for the final batch, e.g. with 3 batches the one at index 2.
		boolean totalLastBatch = batchQueryInfo.getBatchCount() - 1 == batchQueryInfo.getCurrentBatchIndex();
		// For small data the ids stay 0 and the flags false; for large data each loop pass
		// overwrites them, so the last row of the batch decides the values passed on.
		if (batchQueryInfo.isLargeData()) {
			List<Row> currentBatchRows = batchQueryInfo.getCurrentBatchRows();
			for (Row row : currentBatchRows) {
				curOrgId = row.getLong("org");
				curPeriodId = row.getLong("bizperiod");
				orgLastBatch = row.getBoolean("orglastbatch");
				periodLastBatch = row.getBoolean("periodlastbatch");
				curAssetType = row.getLong("assettype");
			}
		}
		DepreciationRptQueryService service = new DepreciationRptQueryServiceImpl(algoKey, queryParam, true, null);
		return service.getQueryData(queryParam, select, curOrgId, curPeriodId, curAssetType, orgLastBatch,
				periodLastBatch, totalLastBatch);
	}

	/**
	 * 获取DataSet所有字段
	 */
	public static List<String> getFieldsByDataSet(DataSet dataSet) {
		List<String> selFields = new ArrayList<>(12);
		// A null data set gives an empty list instead of an exception; otherwise the aliases come
		// back in column order.
		if (dataSet == null) {
			return selFields;
		}
		RowMeta rowMeta = dataSet.getRowMeta();
		Field[] fields = rowMeta.getFields();
		for (Field field : fields) {
			selFields.add(field.getAlias());
		}
		return selFields;
	}

	public DataSet qingQuery(ReportQueryParam queryParam, Object select) {
		// 获取界面条件过滤
		this.filterInfo = queryParam.getFilter();

		// Must precede the filters below, which read startPeriodId, endPeriodId, orgIds and
		// depreUse.
		initParam();

		DataSet querySet = null;

		QFilter fend = null;
		QFilter fstartPeriod = null;
		QFilter fendPeriod = null;
		QFilter filters = null;

		// Hidden-zero mode needs bizperiod within the range, endperiod after the start and nonzero
		// monthdepre; all-card mode only needs the card's life to overlap the range. Example with
		// range 10 to 12 and a card with bizperiod 8 and endperiod 11: it is kept only in all-card
		// mode.
		if (!this.isShowAllCard) {
			// 不显示折旧为零的卡片时：时间条件(区间条件：以开始期间为准) 且 月折旧不为零
			fend = new QFilter("endperiod", ">", this.startPeriodId);
			fstartPeriod = new QFilter("bizperiod", "<=", this.endPeriodId);
			fendPeriod = new QFilter("bizperiod", ">=", this.startPeriodId);
			QFilter fmonthdepre = new QFilter("monthdepre", "!=", 0);
			filters = fend.and(fstartPeriod).and(fendPeriod).and(fmonthdepre);
		} else {
			// 显示范围内所有卡片时
			fstartPeriod = new QFilter("bizperiod", "<=", this.endPeriodId);
			fendPeriod = new QFilter("endperiod", ">", this.startPeriodId);
			filters = fstartPeriod.and(fendPeriod);
		}

		// 初始化查询条件以外的所有字段
		DepreciationRptQueryService service = new DepreciationRptQueryServiceImpl(algoKey, queryParam, false, select);

		Set<String> listFields = service.getQueryFileds();
		// 获取所有需要查询的字段
		listFields.addAll(select == null ? new ArrayList<>(0) : (Set<String>) select);
		String listFieldStrs = listFields.toString();
		// A set prints as "[a, b]", so dropping the first and last characters leaves "a, b", which
		// is then prefixed with "id,".
		String strFields = "id," + listFieldStrs.substring(1, listFieldStrs.length() - 1);

		QFilter forg = new QFilter("org", "in", this.orgIds);

		QFilter fdepreUse = new QFilter("depreuse", "=", this.depreUse);

		Map<Object, DynamicObject> assetbooksMap = BusinessDataServiceHelper.loadFromCache("fa_assetbook",
				"id, basecurrency, startperiod", new QFilter[]{forg, fdepreUse});
		DynamicObject[] assetbooks = assetbooksMap.values().toArray(new DynamicObject[0]);
		// The first loaded book's base currency, or 0 when no book is loaded, is the reference that
		// the loop compares every other book against.
		this.basecurrencyId = assetbooks.length == 0 ? 0L : assetbooks[0].getLong("basecurrency.id");

		// Asset book id to the year of its start period, later turned into a DataSet by the
		// service.
		Map<Long, Integer> assetBookId2StartPeriodYearMap = new HashMap<>(assetbooks.length);

		for (DynamicObject assetbook : assetbooks) {
			long startPeriodId = assetbook.getLong("startperiod.id");
			int yearByStartPeriod = service.getYearByPeriodId(startPeriodId);
			long assetBookId = assetbook.getLong("id");
			assetBookId2StartPeriodYearMap.put(assetBookId, yearByStartPeriod);
			long tempBasecurrency = assetbook.getLong("basecurrency.id");
			if (this.basecurrencyId != tempBasecurrency) {
				this.hasSumbasecurrency = false;
			}
		}

		// Yields one row per card per period it is live in: the card's bizperiod must be at or
		// before the period and its endperiod after it. A card with bizperiod 10 and endperiod 12
		// over range 10 to 13 gives rows for periods 10 and 11. Period order is taken from id
		// order.
		String sql = "select t1.fid period_1, t1.fnumber  period_1_number , t1.fperiodyear period_year, t2.fid fincardid "
				+ "from "
				+ "(select fid, fnumber, fperiodyear from t_bd_period where fid >= %s and fid <= %s) t1 "
				+ "inner join "
				+ "(select fid,fbizperiodid,fendperiodid from t_fa_card_fin where forg in (%s) and fdepreuseid=%s) t2 "
				+ "on t2.fbizperiodid <= t1.fid and t2.fendperiodid > t1.fid";
		String orgIdsStr = Fa.join(this.orgIds, ",");
		sql = String.format(sql, this.startPeriodId, this.endPeriodId, orgIdsStr, this.depreUse);
		DataSet finCardDataSet = DB.queryDataSet(algoKey, DBRoute.of("fi"), sql);

		// 根据根节点拿到一级分类下所有叶子结点

		Map<Long, LinkedList<Long>> rootLeafCategory = getRootCategoryMap();

		// One query per root category; the category column is replaced by the root's id, and the
		// results are unioned into one set.
		for (Map.Entry<Long, LinkedList<Long>> entry : rootLeafCategory.entrySet()) {
			DataSet littleDataSet = null;
			// 查询卡片一级分类下所有叶子结点
			QFilter fassetcat = new QFilter("assetcat", "in", entry.getValue());
			List<QFilter> filterList = new ArrayList<>();
			filterList.add(forg);
			filterList.add(fdepreUse);
			filterList.add(filters);
			filterList.add(fassetcat);
			// 增加通过选择器选择的基础数据
			if (this.filterInfo.getCommFilter("fa_card_fin") != null) {
				filterList.add(this.filterInfo.getCommFilter("fa_card_fin"));
			}

			littleDataSet = QueryServiceHelper.queryDataSet(algoKey, "fa_card_fin", strFields,
					filterList.toArray(new QFilter[0]), null);

			littleDataSet = littleDataSet.removeFields(new String[]{"category"}).addField(entry.getKey() + "",
					"category");

			querySet = querySet == null ? littleDataSet : querySet.union(littleDataSet);
		}
		List<String> lst = new ArrayList<>();
		for (String field : listFields) {
			// Entries of the form "expression alias" keep only the alias after the first space,
			// e.g. "a.b alias" gives "alias", while "org" stays "org".
			String[] split = field.trim().split(" ");
			if (split.length > 1) {
				lst.add(split[1]);
			} else {
				lst.add(split[0]);
			}
		}

		lst.remove("actual_depreciation");
		// Periods before the card's business period get zero actual depreciation, e.g. bizperiod
		// 11 on period_1 10 gives 0.
		lst.add("(case when bizperiod > period_1 then 0 else actual_depreciation end) actual_depreciation");

		// The inner join keeps only card-period pairs whose card passed the per-category queries.
		querySet = finCardDataSet.join(querySet).on("fincardid", "id")
				.select(new String[]{"period_1", "period_1_number", "period_year"}, lst.toArray(new String[0]))
				.finish();

		DataSet assetBookId2StartPeriodYearDataSet = service
				.getAssetBookId2StartPeriodYearDataSet(assetBookId2StartPeriodYearMap);
		querySet = service.handelInitFinCardData(querySet, assetBookId2StartPeriodYearDataSet);

		// 不显示折旧为零的卡片时，只保留期间与业务期间相等的数据
		if (!this.isShowAllCard) {
			querySet = querySet.filter("period_1 = bizperiod");
		}
		// 审计调整期间数据过滤(只有显示所有卡片时生效)
		if (isShowAllCard) {
			QFilter isAudit = new QFilter("isadjustperiod", "=", true);
			QFilter begin = new QFilter("id", ">=", this.startPeriodId);
			QFilter end = new QFilter("id", "<=", this.endPeriodId);
			StringBuilder sb = new StringBuilder();
			DataSet periodDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), this.periodName, "id",
					new QFilter[]{isAudit, begin, end}, null);
			while (periodDs.hasNext()) {
				if (sb.length() > 0) {
					sb.append(",");
				}
				sb.append(periodDs.next().getLong("id"));
			}
			periodDs.close();
			if (sb.length() > 0) {
				String periods = sb.toString();
				querySet = querySet.filter("period_1 not in (" + periods + ")");
			}
		}

		DataSet clearDataSet = service.getClearDataSet(false, 0L, 0L);
		DataSet splitDataSet = service.getSplitDataSet(false, 0L, 0L);
		// These field names are reused below both to project the clearing set and to tell
		// dealQuerySet which columns came from it.
		List<String> clearFields = getFieldsByDataSet(clearDataSet);

		clearDataSet = clearDataSet.select(clearFields.toArray(new String[0]));

		if (querySet != null) {
			// Left joins keep every row; rows with no clearing, restart or split match get nulls
			// in the added columns.
			querySet = querySet.leftJoin(clearDataSet).on("period_1", "c_clearperiod").on("masterid", "c_masterid")
					.select(getFieldsByDataSet(querySet).toArray(new String[0]),
							new String[]{"c_addupdepre", "c_isclearall", "c_assetvalue"})
					.finish();

			DataSet rsClearDataSet = service.getReStartClrDataSet(false, 0L, 0L);

			querySet = querySet.leftJoin(rsClearDataSet).on("period_1", "r_startdate").on("masterid", "r_masterid")
					.select(getFieldsByDataSet(querySet).toArray(new String[0]), new String[]{"r_startdate", "r_isclearall"}).finish();

			querySet = querySet.leftJoin(splitDataSet).on("period_1", "s_fsplitperiod").on("masterid", "s_masterid")
					.select(getFieldsByDataSet(querySet).toArray(new String[0]), new String[]{"change_addupdepre"}).finish();

			// masterid is dropped only after all three joins that key on it.
			querySet = querySet.removeFields(new String[]{"masterid"});

			// Keeps cards never cleared, where clearperiod is 0, and cards cleared in the row's
			// own period.
			querySet = querySet.filter("clearperiod = 0 or clearperiod = period_1");

			List<String> fields = getFieldsByDataSet(querySet);

			fields.remove("change_addupdepre");

			// Turns a missing split amount into a Long zero so later calculations see a number.
			fields.add(
					"case when change_addupdepre is null then cast(0 as Long) else change_addupdepre" + " end as change_addupdepre");

			querySet = querySet.select(fields.toArray(new String[0]));

			querySet = service.dealQuerySet(querySet, clearFields.toArray(new String[0]));
		}
		return querySet;
	}

	/**
	 * 获取父节点为空的节点和父节点为空的所有下级叶子结点
	 */
	private Map<Long, LinkedList<Long>> getRootCategoryMap() {
		// Maps each root category id to itself and all its descendants, e.g. A root, B under A, C
		// under B gives A: A, B, C, in hash-map order.
		Map<Long, LinkedList<Long>> rootLeafs = new HashMap<>(12);
		Map<Object, DynamicObject> categroysMap = BusinessDataServiceHelper.loadFromCache("fa_assetcategory",
				"id,parent", null);
		DynamicObject[] categroys = categroysMap.values().toArray(new DynamicObject[0]);
		// 存放每个id对应的父id
		Map<Long, Long> tempMap = new HashMap<>(20);
		int length=categroys.length;
		for (int i=0;i<length;i++) {
			Long id = categroys[i].getLong("id");
			Long parent = categroys[i].getLong("parent.id");
			// A null or zero parent both mark a root.
			if (parent == null || parent == 0) {
				parent = null;
			}
			tempMap.put(id, parent);
		}
		// 存放每一个根节点所对应的下级节点
		for (Map.Entry<Long, Long> entry : tempMap.entrySet()) {
			// 父节点为空为根节点
			Long key = entry.getKey();
			Long value = entry.getValue();
			// 值为null，直接等于key，添加进去
			if (null == value) {
				// 查看map中是否有
				LinkedList<Long> tempList = rootLeafs.get(key);
				if (tempList != null) {
					// 存在的话，直接添加到这个list中
					tempList.add(key);
				} else {
					// 不存在，直接插入一个
					tempList = new LinkedList<>();
					tempList.add(key);
					rootLeafs.put(key, tempList);
				}
			} else {
				// 值不为空的话，则寻找其根节点
				Long rootid = getRootCategory(key, tempMap);
				LinkedList<Long> tempList = rootLeafs.get(rootid);
				if (tempList != null) {
					tempList.add(key);
				} else {
					tempList = new LinkedList<>();
					tempList.add(key);
					rootLeafs.put(rootid, tempList);
				}
			}
		}
		// Logs one root:member pair per line.
		StringBuilder sBuilder = new StringBuilder();
		for (Map.Entry<Long, LinkedList<Long>> entry : rootLeafs.entrySet()) {
			Long id = entry.getKey();
			LinkedList<Long> list = entry.getValue();
			int listlength=list.size();
			for (int j=0;j<listlength;j++) {
				sBuilder.append(id).append(':').append(list.get(j)).append(',').append('\n');
			}
		}
		logger.info(sBuilder.toString());
		return rootLeafs;
	}

	/**
	 * 递归查找这个id的根节点
	 */
	private Long getRootCategory(Long nowid, Map<Long, Long> tempMap) {
		// Walks up until an id has no parent in the map; if a parent id was never loaded, that
		// parent id itself is returned as the root.
		Long parent = tempMap.get(nowid);
		if (parent != null) {
			return getRootCategory(parent, tempMap);
		} else {
			return nowid;
		}
	}
}
