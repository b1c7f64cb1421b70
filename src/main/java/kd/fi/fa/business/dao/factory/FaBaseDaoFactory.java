package kd.fi.fa.business.dao.factory;

import kd.fi.fa.business.dao.FaBaseDao;

/**
 * Hands out the data access object of an entity.
 */
public class FaBaseDaoFactory {
    public static FaBaseDao getInstance(String entity) {
        return new FaBaseDao(entity);
    }
}
