package com.aldavan.finance.util.phone;

import android.content.Context;
import android.os.IBinder;
import android.os.RemoteException;

import com.aldavan.finance.util.common.T;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SmartPhoneManager {
	
	private static SmartPhoneManager instance = new SmartPhoneManager();
	private Context context;
	
	/**
	 * For a non-fuzzy lookup, this returns the first public method whose name matches ignoring
	 * case and has exactly paramsCount parameters. It returns null when the service or method is
	 * absent.
	 */
	public static ServiceInterface getServiceInterface(String serviceName, String methodName, int paramsCount, boolean isFuzzyMethodName, boolean insertIntParamAtFirst){
		try {
			Object obj = SmartPhoneManager.getServiceProxy(serviceName);
			if (obj != null) {
				// getMethods includes inherited public methods in no fixed order. Among same-name
				// methods with equal parameter counts, the one picked can vary.
				Method[] methods = obj.getClass().getMethods();
				for (Method method : methods) {
					String name = method.getName();
					if (isFuzzyMethodName) {
						if(name.startsWith(methodName) || name.equalsIgnoreCase(methodName)){
							if(method.getParameterTypes().length == (paramsCount + 1)
									&& method.getParameterTypes()[paramsCount].equals(Integer.TYPE)){
								ServiceInterface si = new ServiceInterface(obj, method);
								si.isFuzzyMethodName = true;
								si.useLastParam = true;
								return si;
							}
							if(method.getParameterTypes().length == (paramsCount + 1)
									&& method.getParameterTypes()[0].equals(Integer.TYPE)){
								ServiceInterface si = new ServiceInterface(obj, method);
								si.isFuzzyMethodName = true;
								si.useLastParam = false;
								return si;
							}
						}
					} else {
						if (name.equalsIgnoreCase(methodName) && method.getParameterTypes().length == paramsCount) {
							return new ServiceInterface(obj, method);
						}
					}
				}
			}
		} catch (SecurityException e) {
		} catch (IllegalArgumentException e) {}
		
		return null;
	}
	
	/**
	 * Fetches the binder via the hidden ServiceManager.getService. It then turns the binder into a
	 * proxy through "<descriptor>$Stub".asInterface, and returns null on any failure.
	 */
	private static Object getServiceProxy(String serviceName) {
		Object obj = null;
		Object ref = null;
		try {
			Class<?> ServiceManager = Class.forName("android.os.ServiceManager");
			Method getService = ServiceManager.getDeclaredMethod("getService", new Class[] { String.class });
			getService.setAccessible(true);
			ref = (IBinder) getService.invoke(null, new Object[] { serviceName });
			if (ref != null) {
				Class<?> stub = Class.forName(((IBinder) ref).getInterfaceDescriptor() + "$Stub");
				Method asInterface = stub.getDeclaredMethod("asInterface", new Class[] { IBinder. class });
				asInterface.setAccessible(true);
				obj = asInterface.invoke(null, new Object[] { ref });
			}
		} catch (RemoteException e) {
		} catch (InvocationTargetException e) {
		} catch (IllegalAccessException e) {
		} catch (IllegalArgumentException e) {
		} catch (NoSuchMethodException e) {
		} catch (SecurityException e) {
		} catch (ClassNotFoundException e) {
		}
		return obj;
	}
	
	/**
	 * Reads a property through the hidden SystemProperties.get and returns null on any Throwable.
	 */
	private static String SystemProperties(String key){
		String retValue=null;
		try{
			Class<?> c=  Class.forName("android.os.SystemProperties");
			java.lang.reflect.Method get= c.getDeclaredMethod("get", String.class);
			get.setAccessible(true);
			retValue=(String)get.invoke(null, key);
		}catch(Throwable ex){
		}
		return retValue;
	}
	
	/**
	 * There is a single shared instance, and each call overwrites its context, so the last
	 * caller's context wins.
	 */
	public  static SmartPhoneManager getDefault(Context context) {
		if (instance != null) {
			instance.context = context;
		}
		return instance;
	}
	
	public boolean isSimReady(int slotId) {
		boolean ready = true;
		String state = SystemProperties("gsm.sim.state_1");
		// Only the first comma-separated field of each SIM state property is compared with
		// "READY".
		if (T.IsStrEmt(state) || 1 != slotId || !state.split(",")[0].equals("READY")) {
			state = SystemProperties("gsm.sim.state_2");
			if (T.IsStrEmt(state) || 2 != slotId || !state.split(",")[0].equals("READY")) {
				state = SystemProperties("gsm.sim.state");
				if (T.IsStrEmt(state) || 0 != slotId || !state.split(",")[0].equals("READY")) {
					ready = false;
				}
			}
		}
		return ready;
	}
}
