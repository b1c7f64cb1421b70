/*
 * Stand-in for the report platform host: builds the H2 database from the shipped schema and a
 * data SQL file, turns key=value arguments into the report filter, calls the named plug-in's
 * entry point and prints a header line and the rows.
 *
 * Usage: <FaAssetRecordListQuery|FaDepreciationListQuery> <data.sql> key=value...
 * q_org=1,2 (orgs), depreuse/period_start/period_end=id (selected objects), true/false (flags),
 * filter=<fa_card_fin condition>, fields=a,b (extra select items), mode=detail (asset register
 * detail rows) or mode=qing (depreciation analytics query); any other value is text.
 */
package kd.bos.entity.report;

import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import org.h2.tools.RunScript;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.fi.fa.report.query.FaAssetRecordListQuery;
import kd.fi.fa.report.query.FaDepreciationListQuery;

public class ReportRunner {
    private static final Set<String> OBJECTS = Set.of("depreuse", "period_start", "period_end");

    public static void main(String[] args) throws Throwable {
        for (DataSet ds : run(args)) {
            print(ds);
        }
    }

    /** A fresh database with the schema and the data file loaded. */
    public static void load(String dataFile) throws Exception {
        DB.reset();
        try (Reader schema = new InputStreamReader(ReportRunner.class.getResourceAsStream("/fa-schema.sql"), StandardCharsets.UTF_8);
             Reader data = new FileReader(dataFile, StandardCharsets.UTF_8)) {
            RunScript.execute(DB.getConnection(), schema);
            RunScript.execute(DB.getConnection(), data);
        }
    }

    /** The query parameter that the key=value arguments describe. */
    public static ReportQueryParam param(Map<String, String> args) {
        FilterInfo filter = new FilterInfo();
        args.forEach((key, value) -> {
            if ("q_org".equals(key)) {
                DynamicObjectCollection orgs = new DynamicObjectCollection();
                for (String id : value.split(",")) {
                    orgs.add(new DynamicObject().set("id", Long.valueOf(id.trim())));
                }
                filter.addFilterItem(key, orgs);
            } else if (OBJECTS.contains(key)) {
                filter.addFilterItem(key, new DynamicObject().set("id", Long.valueOf(value)));
            } else if ("filter".equals(key)) {
                filter.getCommFilter().put("fa_card_fin", QFilter.of(value));
            } else {
                filter.addFilterItem(key, "true".equals(value) || "false".equals(value) ? Boolean.valueOf(value) : value);
            }
        });
        ReportQueryParam param = new ReportQueryParam();
        param.setFilter(filter);
        return param;
    }

    /** Runs the plug-in named by args[0] on the data file args[1] as the host would. */
    public static List<DataSet> run(String... args) throws Throwable {
        load(args[1]);
        Map<String, String> values = new java.util.LinkedHashMap<>();
        for (int i = 2; i < args.length; i++) {
            String[] kv = args[i].split("=", 2);
            values.put(kv[0], kv[1]);
        }
        String mode = values.remove("mode");
        String fieldList = values.remove("fields");
        Set<String> fields = fieldList == null ? null : new LinkedHashSet<>(DataSet.splitFields(fieldList));
        ReportQueryParam param = param(values);
        List<DataSet> results = new ArrayList<>();
        if (FaAssetRecordListQuery.class.getSimpleName().equals(args[0])) {
            FaAssetRecordListQuery plugin = new FaAssetRecordListQuery();
            results.add("detail".equals(mode) ? plugin.query(param, fields == null ? Set.of() : fields, false) : plugin.query(param, null));
        } else if (FaDepreciationListQuery.class.getSimpleName().equals(args[0])) {
            FaDepreciationListQuery plugin = new FaDepreciationListQuery();
            if ("qing".equals(mode)) {
                results.add(plugin.qingQuery(param, fields));
                return results;
            }
            List<Row> batches = new ArrayList<>();
            DataSet batchDs = plugin.queryBatchBy(param);
            if (batchDs != null) {
                batchDs.forEach(batches::add);
            }
            for (int i = 0; i < Math.max(1, batches.size()); i++) {
                param.setByBatchInfo(batches.isEmpty() ? new ReportBatchQueryInfo(1, 0, List.of(), false)
                        : new ReportBatchQueryInfo(batches.size(), i, List.of(batches.get(i)), true));
                results.add(plugin.query(param, fields));
            }
        } else {
            throw new IllegalArgumentException("unknown report plug-in " + args[0]);
        }
        return results;
    }

    private static void print(DataSet ds) {
        if (ds == null) {
            System.out.println("(no data set)");
            return;
        }
        System.out.println(String.join("\t", ds.getRowMeta().getFieldNames()));
        for (Row row : ds) {
            StringJoiner line = new StringJoiner("\t");
            for (int i = 0; i < ds.getRowMeta().getFields().length; i++) {
                Object v = row.get(i);
                line.add(v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : String.valueOf(v));
            }
            System.out.println(line);
        }
    }
}
