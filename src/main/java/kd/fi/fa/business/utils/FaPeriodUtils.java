package kd.fi.fa.business.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.fi.fa.business.dao.factory.FaBaseDaoFactory;

/**
 * Accounting period helpers.
 */
public class FaPeriodUtils {
    /**
     * The ids of the bd_period rows from start to end, both included, in ascending order.
     */
    public static List<Long> getPeriodIdByRange(Long start, Long end) {
        DynamicObject[] periods = FaBaseDaoFactory.getInstance("bd_period")
                .query(new QFilter[]{new QFilter("id", ">=", start), new QFilter("id", "<=", end)});
        List<Long> ids = new ArrayList<>(periods.length);
        Arrays.stream(periods).forEach(p -> ids.add(p.getLong("id")));
        ids.sort(null);
        return ids;
    }
}
