// Part of the stand-in for Firebase Realtime Database (firebase-database is not served): maps Java
// values to the stored tree and back, as Firebase does, and orders keys and values as Firebase does.
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

final class Mapper {

    private static final Pattern INT_KEY = Pattern.compile("0|-?[1-9][0-9]{0,9}");
    private static final Pattern BAD_KEY = Pattern.compile("[.#$\\[\\]/\\x00-\\x1f\\x7f]");

    /** Keys that are 32-bit integers first, by value, then the other keys as strings. */
    static final Comparator<String> KEYS = (a, b) -> {
        Integer x = index(a), y = index(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        return x != null ? -1 : y != null ? 1 : a.compareTo(b);
    };

    /** Missing first, then false, true, numbers, strings, and objects last. */
    static final Comparator<Object> VALUES = (a, b) -> {
        int ra = rank(a), rb = rank(b);
        if (ra != rb) {
            return Integer.compare(ra, rb);
        }
        if (ra == 3) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return ra == 4 ? ((String) a).compareTo((String) b) : 0;
    };

    private static int rank(Object v) {
        return v == null ? 0 : v instanceof Boolean ? ((Boolean) v ? 2 : 1) : v instanceof Number ? 3 : v instanceof String ? 4 : 5;
    }

    private static Integer index(String key) {
        if (!INT_KEY.matcher(key).matches()) {
            return null;
        }
        long n = Long.parseLong(key);
        return n == (int) n ? (Integer) (int) n : null;
    }

    static String key(String key) {
        if (BAD_KEY.matcher(key).find()) {
            throw new DatabaseException("Invalid key: " + key + ". Keys must not contain '/', '.', '#', '$', '[', or ']'");
        }
        return key;
    }

    static Object get(Object node, String path) {
        for (String key : path.split("/")) {
            if (!key.isEmpty()) {
                node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
            }
        }
        return node;
    }

    /** A copy of node with value at keys[i..]; maps left empty disappear. */
    @SuppressWarnings("unchecked")
    static Object put(Object node, String[] keys, int i, Object value) {
        if (i == keys.length) {
            return value;
        }
        Map<String, Object> map = new TreeMap<>(KEYS);
        if (node instanceof Map) {
            map.putAll((Map<String, Object>) node);
        }
        Object child = put(map.get(keys[i]), keys, i + 1, value);
        if (child == null) {
            map.remove(keys[i]);
        } else {
            map.put(keys[i], child);
        }
        return map.isEmpty() ? null : map;
    }

    /** A Java value as stored: beans by their getters and public fields, lists as maps keyed "0", "1", ... */
    static Object toTree(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Number) {
            double d = ((Number) value).doubleValue();
            // the server keeps whole numbers as integers
            boolean whole = !(value instanceof Double || value instanceof Float) || d == Math.rint(d) && Math.abs(d) < 1e15;
            return whole ? (Object) ((Number) value).longValue() : (Object) d;
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        if (value.getClass().isArray()) {
            throw new DatabaseException("Serializing Arrays is not supported, please use Lists instead");
        }
        Map<String, Object> map = new TreeMap<>(KEYS);
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                putTree(map, (String) e.getKey(), e.getValue());
            }
        } else if (value instanceof List) {
            int i = 0;
            for (Object o : (List<?>) value) {
                putTree(map, String.valueOf(i++), o);
            }
        } else if (value instanceof Collection) {
            throw new DatabaseException("Serializing Collections is not supported, please use Lists instead");
        } else {
            try {
                for (Field f : value.getClass().getFields()) {
                    if (included(f)) {
                        putTree(map, f.getName(), f.get(value));
                    }
                }
                for (Method m : value.getClass().getMethods()) {
                    String n = m.getName();
                    if ((n.startsWith("get") && n.length() > 3 || n.startsWith("is") && n.length() > 2)
                            && m.getParameterCount() == 0 && m.getReturnType() != void.class && included(m)) {
                        // The stored key comes only from the getter or field name here, whereas
                        // Firebase also honours @PropertyName to give a property another name.
                        putTree(map, property(n), m.invoke(value));
                    }
                }
            } catch (ReflectiveOperationException e) {
                throw new DatabaseException("Can't serialize " + value.getClass().getName() + ": " + e);
            }
        }
        return map.isEmpty() ? null : map;
    }

    private static void putTree(Map<String, Object> map, String key, Object value) {
        Object tree = toTree(value);
        if (tree != null) {
            map.put(key(key), tree);
        }
    }

    private static boolean included(Field f) {
        int mod = f.getModifiers();
        return !Modifier.isStatic(mod) && !Modifier.isTransient(mod) && !f.isAnnotationPresent(Exclude.class);
    }

    private static boolean included(Method m) {
        return !Modifier.isStatic(m.getModifiers()) && !m.isBridge() && !m.isSynthetic()
                && m.getDeclaringClass() != Object.class && !m.isAnnotationPresent(Exclude.class);
    }

    /** getURL, setURL and isURL name the property "url". */
    private static String property(String method) {
        char[] c = method.substring(method.startsWith("is") ? 2 : 3).toCharArray();
        for (int i = 0; i < c.length && Character.isUpperCase(c[i]); i++) {
            c[i] = Character.toLowerCase(c[i]);
        }
        return new String(c);
    }

    /** A stored node as Firebase's getValue() gives it: maps, Lists where the keys are mostly 0..n, and leaves. */
    static Object plain(Object node) {
        if (!(node instanceof Map)) {
            return node;
        }
        Map<?, ?> map = (Map<?, ?>) node;
        int max = -1;
        for (Object key : map.keySet()) {
            Integer i = index((String) key);
            if (i == null || i < 0) {
                max = Integer.MAX_VALUE;
                break;
            }
            max = Math.max(max, i);
        }
        if (max / 2 < map.size()) {
            List<Object> list = new ArrayList<>(Collections.nCopies(max + 1, null));
            for (Map.Entry<?, ?> e : map.entrySet()) {
                list.set(Integer.parseInt((String) e.getKey()), plain(e.getValue()));
            }
            return list;
        }
        Map<String, Object> result = new HashMap<>();
        for (Map.Entry<?, ?> e : map.entrySet()) {
            result.put((String) e.getKey(), plain(e.getValue()));
        }
        return result;
    }

    /** A plain value converted to type: numbers narrowed, List<T> and Map<String, T> converted item by item, beans filled through their setters and public fields. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static Object convert(Object value, Type type) {
        if (value == null) {
            return null;
        }
        Class<?> c = (Class<?>) (type instanceof ParameterizedType ? ((ParameterizedType) type).getRawType() : type);
        if (type instanceof ParameterizedType && (List.class.isAssignableFrom(c) || Map.class.isAssignableFrom(c))) {
            Type[] args = ((ParameterizedType) type).getActualTypeArguments();
            if (value instanceof List && List.class.isAssignableFrom(c)) {
                List<Object> list = new ArrayList<>();
                for (Object o : (List<?>) value) {
                    list.add(convert(o, args[0]));
                }
                return list;
            }
            if (value instanceof Map && Map.class.isAssignableFrom(c)) {
                Map<String, Object> map = new HashMap<>();
                for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                    map.put((String) e.getKey(), convert(e.getValue(), args[1]));
                }
                return map;
            }
            throw cantConvert(value, c);
        }
        if (c.isInstance(value) || c == boolean.class && value instanceof Boolean) {
            return value;
        }
        if (value instanceof Number) {
            Number n = (Number) value;
            double d = n.doubleValue();
            if (c == int.class || c == Integer.class) {
                if (d < Integer.MIN_VALUE || d > Integer.MAX_VALUE) {
                    throw new DatabaseException("Numeric value out of 32-bit integer range: " + d);
                }
                return n.intValue();
            }
            if (c == long.class || c == Long.class) {
                if (d < Long.MIN_VALUE || d > Long.MAX_VALUE) {
                    throw new DatabaseException("Numeric value out of 64-bit long range: " + d);
                }
                return n.longValue();
            }
            if (c == double.class || c == Double.class) {
                return d;
            }
            if (c == float.class || c == Float.class) {
                return n.floatValue();
            }
        }
        if (value instanceof String && c.isEnum()) {
            // A name with no matching constant throws IllegalArgumentException from Enum.valueOf
            // here, whereas Firebase throws a DatabaseException saying it could not find the enum
            // value.
            return Enum.valueOf((Class) c, (String) value);
        }
        if (!(value instanceof Map) || c.isPrimitive() || c.isInterface() || c.isArray()
                || Number.class.isAssignableFrom(c) || c == String.class || c == Boolean.class || Collection.class.isAssignableFrom(c)) {
            throw cantConvert(value, c);
        }
        try {
            Constructor<?> constructor = c.getDeclaredConstructor();
            constructor.setAccessible(true);
            Object bean = constructor.newInstance();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                set(bean, (String) e.getKey(), e.getValue());
            }
            return bean;
        } catch (NoSuchMethodException e) {
            throw new DatabaseException("Class " + c.getName() + " does not define a no-argument constructor.");
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Can't deserialize " + c.getName() + ": " + e);
        }
    }

    /** Sets the property through its setter, else its public field; a property with neither is skipped. */
    private static void set(Object bean, String property, Object value) throws ReflectiveOperationException {
        // A stored property with no setter and no field is dropped silently here, whereas Firebase
        // logs a warning naming the property and class unless the class has
        // @IgnoreExtraProperties.
        for (Method m : bean.getClass().getMethods()) {
            if (m.getName().startsWith("set") && m.getParameterCount() == 1 && included(m) && property(m.getName()).equals(property)) {
                m.invoke(bean, convert(value, m.getGenericParameterTypes()[0]));
                return;
            }
        }
        for (Field f : bean.getClass().getFields()) {
            if (f.getName().equals(property) && included(f)) {
                f.set(bean, convert(value, f.getGenericType()));
                return;
            }
        }
    }

    private static DatabaseException cantConvert(Object value, Class<?> c) {
        return new DatabaseException("Can't convert object of type " + value.getClass().getName() + " to type " + c.getName());
    }
}
