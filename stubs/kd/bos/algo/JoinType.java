/*
 * Stand-in for the report platform's JoinType.
 */
package kd.bos.algo;

public enum JoinType {
    INNER, LEFT, FULL
}
