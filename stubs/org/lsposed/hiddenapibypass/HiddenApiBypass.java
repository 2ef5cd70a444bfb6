/*
 * Stand-in for org.lsposed.hiddenapibypass's HiddenApiBypass: the served AAR reads the Android
 * runtime's own memory layout through sun.misc.Unsafe and cannot load on the host's JVM, so this
 * one calls the (hidden) method by plain reflection.
 */
package org.lsposed.hiddenapibypass;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class HiddenApiBypass {
    private HiddenApiBypass() {
    }

    /** Calls the method of clazz (or a superclass) with that name whose parameters take args. */
    public static Object invoke(Class<?> clazz, Object thiz, String methodName, Object... args)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.getName().equals(methodName) && accepts(method.getParameterTypes(), args)) {
                    method.setAccessible(true);
                    return method.invoke(thiz, args);
                }
            }
        }
        throw new NoSuchMethodException(clazz.getName() + "." + methodName);
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            if (args[i] == null ? types[i].isPrimitive() : !box(types[i]).isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> box(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        if (type == int.class) return Integer.class;
        if (type == boolean.class) return Boolean.class;
        if (type == long.class) return Long.class;
        if (type == byte.class) return Byte.class;
        if (type == short.class) return Short.class;
        if (type == char.class) return Character.class;
        if (type == float.class) return Float.class;
        return Double.class;
    }
}
