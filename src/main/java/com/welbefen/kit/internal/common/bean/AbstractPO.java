/*
 * Base class for beans filled by reflection from a parsed fastjson JSONObject or a HashMap.
 * mapToBean creates the target through its no-arg constructor and walks its public one-parameter
 * setters. For each setter it derives a key from the setter name, and if the source holds that
 * key, setValue converts the value to the parameter's type and invokes the setter.
 * collectionConvert applies mapToBean to each JSONObject in a List or JSONArray and recurses into
 * nested arrays. Exceptions are printed and swallowed, so one bad field leaves its default value
 * and the rest are still filled.
 */
package com.welbefen.kit.internal.common.bean;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.UiHelper;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public abstract class AbstractPO implements Serializable {
    protected static final long serialVersionUID = 1L;


    // 转换方式一:根据实体bean反射获取值
    public Object mapToBean(Object hashMap) {
        Class<?> beanClass = this.getClass();
        return mapToBean(hashMap, beanClass);
    }

    /**
     * Returns null for null input. Input that is neither a HashMap nor a JSONObject yields an
     * unfilled new instance. If instantiation fails, obj stays null, each setter call then throws
     * inside setValue's catch, and null is returned.
     */
    public Object mapToBean(Object hashMap, Class<?> beanClass) {
        if (hashMap == null)
            return null;
        Object obj = null;
        try {
            obj = beanClass.newInstance();

        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        // getMethods also returns inherited public methods, so the "set" prefix and
        // single-parameter checks filter out everything else; the order of the methods does not
        // matter because each setter is handled on its own.
        Method[] methods = beanClass.getMethods();
        for (int i = 0; i < methods.length; i++) {
            Method method = methods[i];
            String methodName = method.getName();
            if (methodName.startsWith("set")) {
                Class[] fieldClasses = method.getParameterTypes();
                if (fieldClasses.length == 1) {// 是否只有一个参数
                    String fieldClassName = fieldClasses[0].getSimpleName();
                    try {
                        String temp = methodName.substring(3);
                        // The key is the setter name without "set" and with its first letter
                        // lowered, for example setLast_message_id gives "last_message_id" and
                        // setAdmin gives "admin".
                        String beanFieldName = temp.substring(0, 1).toLowerCase() + temp.substring(1);
                        if ((hashMap instanceof HashMap<?, ?>)) {
                            if (((HashMap<?, ?>) hashMap).containsKey(beanFieldName)) {
                                Object value = ((HashMap<?, ?>) hashMap).get(beanFieldName);
                                setValue(fieldClassName, value, i, methods, obj);
                            }
                        } else if ((hashMap instanceof JSONObject)) {
                            if (((JSONObject) hashMap).containsKey(beanFieldName)) {
                                Object value = null;
                                if (((JSONObject) hashMap).containsKey("attachments")) {

                                }
                                value = ((JSONObject) hashMap).get(beanFieldName);

                                setValue(fieldClassName, value, i, methods, obj);

                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        }
        return obj;
    }


    /**
     * Nested arrays become nested lists rather than being flattened, and elements that are not
     * JSONObject or JSONArray are dropped; for example [obj, [obj], 5] gives [bean, [bean]]. A
     * source that is neither a List nor a JSONArray gives an empty list.
     */
    public List<?> collectionConvert(Object object, Class<?> clazz) {
        List<Object> resultList = new ArrayList<Object>();
        if (object instanceof List<?>) {
            Iterator<?> iterator = ((List<?>) object).iterator();
            while (iterator.hasNext()) {
                Object objInto = iterator.next();
                if (objInto instanceof JSONObject) {
                    resultList.add(mapToBean(objInto, clazz));
                } else if (objInto instanceof JSONArray)
                    resultList.add(collectionConvert(objInto, clazz));
            }
        } else if (object instanceof JSONArray) {
            Iterator<?> iterator = ((JSONArray) object).iterator();
            while (iterator.hasNext()) {
                Object objInto = iterator.next();
                if (objInto instanceof JSONObject) {
                    resultList.add(mapToBean(objInto, clazz));
                } else if (objInto instanceof JSONArray)
                    resultList.add(collectionConvert(objInto, clazz));
            }
        }
        return resultList;
    }

    private static void setValue(String fieldClassName, Object value, int i, Method[] methods, Object obj) {
        // A null or empty-string value means the setter is not called and the field keeps its
        // current value.
        if (value != null && !value.equals("")) {

            try {
                if (fieldClassName.equals("String")) {
                    // An Integer going to a String setter is turned into text, for example 42 into
                    // "42"; any other value type is passed to invoke unchanged.
                    if (value instanceof Integer) value = ((Integer) value).intValue() + "";
                    methods[i].invoke(obj, value);

                } else if (fieldClassName.equals("int") || fieldClassName.equals("Integer")) {
                    // Numbers are parsed from the value's text, so 12 and "12" both give 12, while
                    // a Double such as 1.0 gives "1.0", fails to parse, and the field is left
                    // unset.
                    methods[i].invoke(obj, new Integer(value + ""));

                } else if (fieldClassName.equals("long") || fieldClassName.equals("Long")) {
                    methods[i].invoke(obj, new Long(value + ""));

                } else if (fieldClassName.equals("boolean") || fieldClassName.equals("Boolean")) {
                    // Boolean.valueOf gives true only for the text "true" in any case, so 1 or
                    // "yes" sets false.
                    methods[i].invoke(obj, Boolean.valueOf(value + ""));

                } else if (fieldClassName.equals("Date")) {
                    Date targetDate = null;
                    if (value.getClass().getName().equals("java.util.Date"))
                        targetDate = (Date) value;
                    else {
                        // A colon after the first character selects the date-and-time pattern,
                        // otherwise the date-only pattern is used; a non-String value throws here
                        // and is caught, and a null parse result skips the setter.
                        String dtformat = ((String) value).indexOf(":") > 0 ? "yyyy-M-d HH:mm" : "yyyy-M-d";
                        targetDate = UiHelper.parseDate(value + "", dtformat);
                    }

                    if (targetDate != null)
                        methods[i].invoke(obj, targetDate);

                } else if (fieldClassName.equals("byte[]")) {
                    // The byte array is the value's text encoded with the platform default
                    // charset.
                    methods[i].invoke(obj, new String(value + "").getBytes());

                } else {

                    // Any other parameter type receives the raw value, so invoke succeeds only if
                    // that value is already an instance of the parameter type.
                    methods[i].invoke(obj, value);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }
}
