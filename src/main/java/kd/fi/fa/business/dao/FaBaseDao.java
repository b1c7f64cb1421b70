package kd.fi.fa.business.dao;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Reads whole rows of one entity.
 */
public class FaBaseDao {
    private final String entity;

    public FaBaseDao(String entity) {
        this.entity = entity;
    }

    /** The row with this id, or null. */
    public DynamicObject queryOne(Object pk) {
        DynamicObject[] rows = query(new QFilter[]{new QFilter("id", "=", pk)});
        return rows.length == 0 ? null : rows[0];
    }

    public DynamicObject[] query(QFilter[] filters) {
        return BusinessDataServiceHelper.load(entity, "*", filters);
    }
}
