package kd.fi.fa.report.util;

import java.util.Arrays;

import kd.bos.algo.DataSet;
import kd.bos.logging.Log;

/**
 * Report helpers.
 */
public class Rpt {
    /**
     * Logs the column names of a and, when b is not null, of b.
     */
    public static void getRowMetaLog(DataSet a, DataSet b, Log log) {
        log.info(Arrays.toString(a.getRowMeta().getFieldNames()));
        if (b != null) {
            log.info(Arrays.toString(b.getRowMeta().getFieldNames()));
        }
    }
}
