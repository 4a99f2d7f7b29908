package com.welbefen.kit;

import com.alibaba.fastjson.JSONArray;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Applies an attribute change of a sync event to a bean through its setter: attribute "x_y" is
 * set with setX_y. "add" and "delete" add the values to, or remove them from, a list attribute
 * (read with getX_y); any other method ("change", "merge") sets the attribute to the first value,
 * converted to the setter's parameter type. A bean without such a setter is left unchanged.
 */
public class ObjectAttributeUpdater {

    public static final String METHOD_ADD = "add";
    public static final String METHOD_DELETE = "delete";

    public static void updateAttribute(String method, Object target, Class<?> clazz, String attribute, JSONArray value) {
        if (target == null || attribute == null || attribute.length() == 0 || value == null) {
            return;
        }
        String property = Character.toUpperCase(attribute.charAt(0)) + attribute.substring(1);
        Method setter = findSetter(clazz, "set" + property);
        if (setter == null) {
            return;
        }
        Class<?> type = setter.getParameterTypes()[0];
        try {
            if (List.class.isAssignableFrom(type) && (METHOD_ADD.equals(method) || METHOD_DELETE.equals(method))) {
                List<Object> list = new ArrayList<Object>();
                try {
                    Object current = clazz.getMethod("get" + property).invoke(target);
                    if (current instanceof List) {
                        list.addAll((List<?>) current);
                    }
                } catch (NoSuchMethodException e) {
                    // no getter: start from an empty list
                }
                for (int i = 0; i < value.size(); i++) {
                    String item = String.valueOf(value.get(i));
                    if (METHOD_ADD.equals(method)) {
                        if (!list.contains(item)) {
                            list.add(item);
                        }
                    } else {
                        list.remove(item);
                    }
                }
                setter.invoke(target, list);
            } else if (List.class.isAssignableFrom(type)) {
                List<String> list = new ArrayList<String>();
                for (int i = 0; i < value.size(); i++) {
                    list.add(String.valueOf(value.get(i)));
                }
                setter.invoke(target, list);
            } else if (!METHOD_ADD.equals(method) && !METHOD_DELETE.equals(method) && !value.isEmpty()) {
                setter.invoke(target, convert(value, type));
            }
        } catch (Exception e) {
            Logger2.log("error", "[ObjectAttributeUpdater] {} of {} failed: {}", attribute, clazz.getSimpleName(), e);
        }
    }

    private static Method findSetter(Class<?> clazz, String name) {
        for (Method m : clazz.getMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == 1) {
                return m;
            }
        }
        return null;
    }

    private static Object convert(JSONArray value, Class<?> type) {
        if (type == String.class) {
            return value.getString(0);
        } else if (type == int.class || type == Integer.class) {
            return value.getInteger(0);
        } else if (type == long.class || type == Long.class) {
            return value.getLong(0);
        } else if (type == boolean.class || type == Boolean.class) {
            return value.getBoolean(0);
        } else if (type == double.class || type == Double.class) {
            return value.getDouble(0);
        } else if (type == float.class || type == Float.class) {
            return value.getFloat(0);
        }
        return value.get(0);
    }
}
