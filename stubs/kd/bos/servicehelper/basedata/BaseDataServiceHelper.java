/*
 * Stand-in for the report platform's base data service: base data is shared by every org here.
 */
package kd.bos.servicehelper.basedata;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BaseDataServiceHelper {
    public static DynamicObjectCollection queryBaseData(String entity, Long orgId, QFilter filter, String selectFields) {
        return QueryServiceHelper.query(entity, selectFields, new QFilter[]{filter});
    }
}
