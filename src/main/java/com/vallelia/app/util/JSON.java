/*
 * Builds an object of a given class from a JSONObject by reflection. fromJson creates the instance
 * and walks its fields, and read converts each value to the field's declared type. read calls
 * fromJson again for nested objects and list items, so one call fills a whole tree of classes.
 */
package com.vallelia.app.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads JSON objects into plain classes through their public fields, each filled from the key of
 * the same name. Keys that are missing or null leave the field as it is.
 */
public class JSON {

    /**
     * Fills a new T (public no-argument constructor) from the object: ints, longs, booleans,
     * doubles, strings, enums by name, lists of such classes and nested objects.
     */
    public static <T> T fromJson(Class<T> type, JSONObject json) throws JSONException {
        T item;
        try {
            // A non-public or missing no-argument constructor fails here and surfaces as
            // JSONException.
            item = type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new JSONException("Cannot create " + type.getName() + ": " + e);
        }
        // getFields lists public fields only, including inherited ones.
        for (Field field : type.getFields()) {
            // isNull is true both for an absent key and for JSON null, so such fields keep their
            // initial values.
            if (Modifier.isStatic(field.getModifiers()) || json.isNull(field.getName())) {
                continue;
            }
            try {
                field.set(item, read(field.getType(), field.getGenericType(), json.get(field.getName())));
            } catch (IllegalAccessException e) {
                throw new JSONException("Cannot set " + field.getName() + ": " + e);
            }
        }
        return item;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object read(Class<?> type, Type genericType, Object value) throws JSONException {
        if (type == int.class || type == Integer.class) {
            // Numbers are truncated, so 3.7 gives 3; a text such as "12" is parsed, and a
            // non-numeric text throws an unchecked NumberFormatException.
            return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString());
        } else if (type == long.class || type == Long.class) {
            return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
        } else if (type == double.class || type == Double.class) {
            return value instanceof Number ? ((Number) value).doubleValue() : Double.parseDouble(value.toString());
        } else if (type == boolean.class || type == Boolean.class) {
            // Any value that is not a Boolean is compared as text, so "TRUE" gives true and 1
            // gives false.
            return value instanceof Boolean ? value : Boolean.parseBoolean(value.toString());
        } else if (type == String.class) {
            return value.toString();
        } else if (type.isEnum()) {
            // Matches the constant's exact name; an unknown name throws IllegalArgumentException.
            return Enum.valueOf((Class<Enum>) type, value.toString());
        } else if (List.class.isAssignableFrom(type)) {
            // The field must be declared with a class argument such as List<Task>, and each item
            // is read recursively as that class.
            Type itemType = ((ParameterizedType) genericType).getActualTypeArguments()[0];
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(read((Class<?>) itemType, itemType, array.get(i)));
            }
            return list;
        } else if (value instanceof JSONObject) {
            return fromJson(type, (JSONObject) value);
        }
        throw new JSONException("Cannot read " + type.getName() + " from " + value);
    }
}
