/*
 * Stand-in for the report platform's Log.
 */
package kd.bos.logging;

public interface Log {
    void info(String message);
}
