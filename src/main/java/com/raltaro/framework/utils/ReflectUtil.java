/*
 * Reads and writes named fields by reflection, searching the object's class and then each
 * superclass and forcing access, so inherited private fields work too.
 */
package com.raltaro.framework.utils;

import java.lang.reflect.Field;

/**
 * 读写对象的字段，包括父类中声明的私有、受保护字段
 */
public class ReflectUtil {

	public static Object getFildValue(Object target, String fieldName) {
		try {
			return getField(target.getClass(), fieldName, null).get(target);
		} catch (IllegalAccessException e) {
			// Access errors are wrapped unchecked, and a missing field surfaces as the
			// IllegalArgumentException from getField.
			throw new RuntimeException(e);
		}
	}

	public static void setFieldValue(Object target, String fieldName, Class fieldType, Object value) {
		try {
			getField(target.getClass(), fieldName, fieldType).set(target, value);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 在类及其父类中查找字段，fieldType为null时不比较类型
	 */
	private static Field getField(Class clazz, String fieldName, Class fieldType) {
		for (Class c = clazz; c != null; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				// The first match from the most derived class wins, so a subclass field shadows a
				// same-named superclass field.
				if (field.getName().equals(fieldName) && (fieldType == null || field.getType() == fieldType)) {
					field.setAccessible(true);
					return field;
				}
			}
		}
		throw new IllegalArgumentException("No field " + fieldName + " in " + clazz.getName());
	}
}
