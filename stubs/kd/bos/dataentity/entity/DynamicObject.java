/*
 * Stand-in for the report platform's DynamicObject: named values of one entity row. A reference
 * holds the referenced id, and "ref.id" or getDynamicObject("ref") reads it back.
 */
package kd.bos.dataentity.entity;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class DynamicObject {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject set(String name, Object value) {
        values.put(name, value);
        return this;
    }

    public Object get(String name) {
        if (values.containsKey(name) || !name.contains(".")) {
            return values.get(name);
        }
        int dot = name.indexOf('.');
        DynamicObject ref = getDynamicObject(name.substring(0, dot));
        return ref == null ? null : ref.get(name.substring(dot + 1));
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v == null || v instanceof DynamicObject ? (DynamicObject) v : new DynamicObject().set("id", v);
    }

    public Object getPkValue() {
        return get("id");
    }

    public long getLong(String name) {
        Object v = get(name);
        return v == null ? 0L : ((Number) v).longValue();
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }
}
