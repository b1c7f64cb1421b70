package kd.fi.fa.report.util;

/**
 * Interval arithmetic on closed id ranges {start, end}.
 */
public class IntervalCalcUtil {
    /**
     * The overlap of two closed ranges, e.g. 100..112 and 105..120 give 105..112; null when they
     * do not meet.
     */
    public static Long[] intersection(Long[] a, Long[] b) {
        long start = Math.max(a[0], b[0]);
        long end = Math.min(a[1], b[1]);
        return start > end ? null : new Long[]{start, end};
    }
}
