/*
 * newInstance calls the public constructor matching argClass with args; any reflective failure is
 * printed and null is returned.
 */
package com.solviria.app.core.utils;

import java.lang.reflect.Constructor;

public class ReflectionUtils {
    public static Object newInstance(Class clazz, Class[] argClass, Object[] args) {
        Object inst = null;
        try {
            Constructor c = clazz.getConstructor(argClass);
            inst = c.newInstance(args);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return inst;
    }
}
