/*
 * Stand-in for the report platform's org service: the root org is the one without a parent.
 */
package kd.bos.servicehelper.org;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgUnitServiceHelper {
    public static long getRootOrgId() {
        return QueryServiceHelper.query("bos_org", "id", new QFilter[]{new QFilter("parent", "=", 0L)}).get(0).getLong("id");
    }
}
