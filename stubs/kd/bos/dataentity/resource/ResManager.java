/*
 * Stand-in for the report platform's ResManager: returns the given text.
 */
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String resourceId, String project) {
        return text;
    }
}
