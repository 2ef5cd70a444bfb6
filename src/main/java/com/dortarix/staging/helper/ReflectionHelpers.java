/*
 * Finds a method by exact name and parameter types on a class or one of its superclasses, opens
 * its access and invokes it, either on an instance or statically. All three public entry points
 * end in invoke, which splits the ClassParameter pairs into parallel type and value arrays:
 * findMethod uses the types and Method.invoke the values.
 */
package com.dortarix.staging.helper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Calls methods, hidden ones included, by name and typed arguments. Failures surface as
 * RuntimeExceptions; an exception thrown by the called method is rethrown as it is where it is
 * unchecked.
 */
public class ReflectionHelpers {

    /**
     * The search starts at the instance's runtime class, so a null instance fails here with a
     * NullPointerException, and a subclass's redeclared method is found before its parent's.
     */
    public static <R> R callInstanceMethod(Object instance, String methodName, ClassParameter<?>... parameters) {
        return callInstanceMethod(instance.getClass(), instance, methodName, parameters);
    }

    public static <R> R callInstanceMethod(Class<?> cls, Object instance, String methodName, ClassParameter<?>... parameters) {
        return invoke(cls, instance, methodName, parameters);
    }

    public static <R> R callStaticMethod(Class<?> cls, String methodName, ClassParameter<?>... parameters) {
        return invoke(cls, null, methodName, parameters);
    }

    @SuppressWarnings("unchecked")
    private static <R> R invoke(Class<?> cls, Object instance, String methodName, ClassParameter<?>... parameters) {
        Class<?>[] types = new Class<?>[parameters.length];
        Object[] values = new Object[parameters.length];
        for (int i = 0; i < parameters.length; i++) {
            types[i] = parameters[i].clazz;
            values[i] = parameters[i].value;
        }
        try {
            Method method = findMethod(cls, methodName, types);
            // This step is what lets private and protected methods be called on any class in the
            // chain.
            method.setAccessible(true);
            // The cast is unchecked, so a wrong R surfaces as a ClassCastException at the caller;
            // void methods yield null and primitive results come back boxed.
            return (R) method.invoke(instance, values);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            throw new RuntimeException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    private static Method findMethod(Class<?> cls, String methodName, Class<?>[] types) throws NoSuchMethodException {
        // Only superclasses are walked, not interfaces, and each level needs an exact type match,
        // so a method taking int is found with int.class but not with Integer.class.
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredMethod(methodName, types);
            } catch (NoSuchMethodException ignored) {
            }
        }
        throw new NoSuchMethodException(cls.getName() + "." + methodName);
    }

    public static class ClassParameter<V> {
        final Class<? extends V> clazz;
        final V value;

        public ClassParameter(Class<? extends V> clazz, V value) {
            this.clazz = clazz;
            this.value = value;
        }

        public static <V> ClassParameter<V> from(Class<? extends V> clazz, V value) {
            return new ClassParameter<>(clazz, value);
        }
    }
}
