package com.aldavan.finance.util.phone;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Binds a reflected method to its target object so it can be invoked later.
 */
public class ServiceInterface{
	private Object target;
	private Method method;
	
	public boolean isFuzzyMethodName;
	public boolean useLastParam;
	
	public ServiceInterface(final Object obj, final Method method) {
		this.target = obj;
		this.method = method;
	}
	
	/**
	 * Swallows reflection failures, so null means either a failure or a null result.
	 */
	public Object execMethod(Object[] args) {
		try {
			this.method.setAccessible(true);
			return this.method.invoke(this.target, args);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Same call, but failures propagate so callers can retry with another argument list.
	 */
	public Object invokeWithException(Object[] args) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException{
		this.method.setAccessible(true);
		return this.method.invoke(this.target, args);
	}
}
