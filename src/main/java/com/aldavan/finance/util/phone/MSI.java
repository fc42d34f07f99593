package com.aldavan.finance.util.phone;

import android.annotation.SuppressLint;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.aldavan.finance.util.common.LOG;
import com.aldavan.finance.util.common.Sto;
import com.aldavan.finance.util.common.T;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Resolves the subscriber id through a chain of stock and vendor dual-SIM paths. It remembers the
 * last id found and maps an id's prefix to one of the carrier codes below.
 */
public class MSI {
	/**
	 * Carrier codes returned by getRealNetConType. 0 is used for a null id or for a prefix outside
	 * the listed ones.
	 */
	public static final int UNKNOW_IMSI=0; //未知
	public static final int YIDONG_IMSI=2;//移动
	public static final int DIANXIN_IMSI=6;//电信
	public static final int LIANTONG_IMSI=8;//联通
	
	private static final String IMSICNT = "imsicnt";
	private static final String IMSISER = "imsiser";
	public static final String defaultSeri = "1";
	/**
	 * Sim slot selectors: 0 for sim 1, 1 for sim 2, -1 for the default one.
	 */
	public static final int TYPE_SEND_SIM1 = 0;
	public static final int TYPE_SEND_SIM2 = 1;
	public static final int TYPE_SEND_DEFAULT = -1;
	
	/**
	 * Each source is tried in order and its failures are swallowed, so the next source still runs.
	 * The first non-empty result wins.
	 */
	public static String get(Context context) {
		/*
		 * IMSI - International Mobile Subscriber Identity, 国际移动用户识别码
		 */
		String imsi=null;
		
		try {
			// Only this path records the id through serialImsi; the later fallbacks return without
			// storing it.
			imsi = MSI.safeGetSubscriberId(context);
			if(!T.IsStrEmt(imsi)) return imsi;
		} catch (Exception e) {
		}
		
		try {
			imsi = MSI.get(context, 0);
			if(!T.IsStrEmt(imsi)) return imsi;
		} catch (Exception e) {
		}
		
		try {
			imsi = MSI.get(context, 1);
			if(!T.IsStrEmt(imsi)) return imsi;
		} catch (Exception e) {
		}

		// Last resort. Its result can be null, empty, an operator code or a SIM serial number
		// rather than a subscriber id.
		try {
			imsi = MSI.getIMSI(context);
		} catch (Exception e) {
		}

		return imsi;
	}
	
	/**
	 * The reflective fallbacks below ask for phone or slot 1.
	 */
	private static String getIMSI(Context context){ // 获取手机IMSI号 双卡
		TelephonyManager tm;
		String imsi = "";
		Class<?>[] clazz;
		Integer phoneId;
		try {
			tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			imsi = tm.getSubscriberId();
			if(imsi == null || "".equals(imsi)){
				// getSimOperator gives only the operator code (MCC+MNC). When it is non-empty,
				// none of the fallbacks below run.
				imsi = tm.getSimOperator();
			}
			clazz = new Class<?>[]{int.class};
			//顺序 第0为卡一
			phoneId = new Integer(1);
		} catch (Exception e) {
			// Returns imsi as it stands, which may be empty or null. The end of the method
			// normalises empty to null.
			return imsi;
		}

		if(imsi == null || "".equals(imsi)){
			// Reset so that a failed invoke leaves null instead of the empty string.
			imsi = null;
			try {
				Method method = tm.getClass().getDeclaredMethod("getSubscriberIdGemini", clazz);
				method.setAccessible(true);
				imsi = (String) method.invoke(tm, phoneId);
			} catch (Exception e) {
			}
		}

		if (imsi == null || "".equals(imsi)) {
			imsi = null;
			try {
				Class<?> phoneFactory = Class.forName("com.android.internal.telephony.PhoneFactory");
				// Asks PhoneFactory for the service name of phone 1 and looks up a second
				// TelephonyManager under that name.
				String gemini = (String) phoneFactory.getMethod("getServiceName", String.class, int.class).invoke(phoneFactory, Context.TELEPHONY_SERVICE, Integer.valueOf(1));
				TelephonyManager tm2 = (TelephonyManager) context.getSystemService(gemini);
				imsi = tm2.getSubscriberId();
			} catch (Exception e) {

			}
		}

		if (imsi == null || "".equals(imsi)) {
			imsi = null;
			try {
				// This yields the SIM serial number, not a subscriber id, so the returned value
				// may be of a different kind.
				Method method = tm.getClass().getDeclaredMethod("getSimSerialNumber", clazz);
				method.setAccessible(true);
				imsi = (String) method.invoke(tm, phoneId);
			} catch (Exception e) {
			}
		}

		if(imsi == null || "".equals(imsi)){
			return null;
		}
		return imsi;
	}
	
	/**
	 * Reads the subscriber id of one sim slot through the phone sub-info services.
	 * 
	 * @param context ctx
	 * @param type sim slot index
	 * @return imsi
	 */
	private static String get(Context context, int type) { 
		// Type 1 enables the no-argument retry on iphonesubinfo2. Type 0 enables it on
		// iphonesubinfo1 and on the last iphonesubinfo row. Any other type never retries.
		boolean havePool=false;
		if (1 == type) 
		{
			havePool=true;
		}
		String p2 = havePool ? "true" : "false";
		String p1 = 0 == type ? "true" : "false";
		
		// Each row holds a service name, a method name, and whether to retry with no arguments.
		// Rows are tried in order.
		String[][] imsi = {
				{"iphonesubinfo_msim","getSubscriberId","false"},
				{"iphonesubinfo2","getSubscriberId",p2},
				{"iphonesubinfo1","getSubscriberId",p1},
				{"iphonesubinfo","getSubscriberIdOnSubscription","false"},
				{"iphonesubinfo","getSubscriberId",p1}
		};
		
		for(int i =0 ;i < imsi.length ; i ++){
			// Null when the service is absent or has no zero-parameter method of that name; such
			// rows are skipped.
			ServiceInterface si = SmartPhoneManager.getServiceInterface(imsi[i][0], imsi[i][1], 0, false, false);
			if(si == null) continue;
			LOG.v(type+"_"+imsi[i][0] + "_" + imsi[i][1]);
			try{
				String code =  (String) si.invokeWithException(new Object[]{type});
				LOG.v(type+"_"+imsi[i][0] + "_" + imsi[i][1] + "_" + code);
				// Any non-null result is returned, including an empty string.
				if(code != null ){
					return code;
				}
			}catch(IllegalArgumentException e){
			}catch(IllegalAccessException e){
			}catch(InvocationTargetException e){
			}catch(Exception e){
			}
			if(Boolean.parseBoolean(imsi[i][2])){
				try{
					String code =  (String) si.invokeWithException(new Object[]{});
					LOG.v(type+"noP_"+imsi[i][0] + "_" + imsi[i][1]+ "_" + code);
					if(code != null )
						return code;
				}catch(IllegalArgumentException e){
				}catch(IllegalAccessException e){
				}catch(InvocationTargetException e){
				}catch(Exception e){
				}
			}

		}
		return null;
	}
	
	/**
	 * Tries a series of ways to read the subscriber id, including vendor specific dual sim ones.
	 * @param context
	 */
	@SuppressLint("NewApi")
	public static String safeGetSubscriberId(Context context){
		// Every non-empty result is passed to serialImsi before it is returned, which keeps the
		// stored id and its change counter current.
		String imsi=null;
		TelephonyManager manager=null;
		try{
			/*
			 * 1st attempt
			 */
			manager=(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			if(null!=manager){
				imsi=manager.getSubscriberId();
				if(!T.IsStrEmt(imsi)){
					MSI.serialImsi(context,imsi);
				    return imsi;
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
		try{
			/*
			 * 2nd attempt through the sub-info service
			 */
			ServiceInterface si = SmartPhoneManager.getServiceInterface("iphonesubinfo", "getSubscriberId",0,false,false);
			if (si != null) {
				// execMethod returns null on reflection failure instead of throwing.
				imsi = (String)si.execMethod(new Object[]{});
				if(!T.IsStrEmt(imsi)){
					MSI.serialImsi(context,imsi);
					return imsi;
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
		/*
		 * Get it from qualcomm double sim
		 */
		imsi=initQualcommDoubleSim(context);
		if(null!=imsi){MSI.serialImsi(context,imsi); return imsi;}
		
		/*
		 * Get SIM info from others
		 */
		imsi=MSI.getImsiInf(context,2);
		if(null!=imsi){MSI.serialImsi(context,imsi); return imsi;}
		
		/*
		 * Cover cases for SPRD(spread trum) double sim
		 */
		imsi=MSI.initSpreadDoubleSim(context);
		if(null!=imsi){MSI.serialImsi(context,imsi); return imsi;}
		
		/*
		 * Cover cases for MTK-second-double-sim
		 * 4th,for multi sim support
		 */
		imsi=MSI.initMtkSecondDoubleSim(context);
		if(null!=imsi){MSI.serialImsi(context,imsi); return imsi;}
		
		/*
		 * Cover cases for MTK(MedioTek) double sim
		 */
		imsi=MSI.initMtkDoubleSim(context);
		if(null!=imsi){MSI.serialImsi(context,imsi); return imsi;}
		
		/*
		 * Cover Spread(SPRD)/RockChip
		 */
		imsi=MSI.getImsiSprd(context,2);
		// A non-null empty string also returns here; serialImsi ignores it.
		if(null!=imsi){MSI.serialImsi(context,imsi); return imsi;}
		
		// Always null here, because every non-null result has already returned.
		return imsi;
	}
	
	/**
	 * Covers Qualcomm(qlct) Double Sim
	 * @return
	 */
	public static String initQualcommDoubleSim(Context context){
		try{
			// Index 0 is tried before index 1. The first non-empty id wins, and any reflection
			// failure yields null.
			Integer modeCommon = 0;
			Integer modePrmarySlot = 1;

			String imsi1 = null;
			String imsi2 = null;
			
			Class<?> c=Class.forName("android.telephony.MSimTelephonyManager");
			Object msimTelephonyService=context.getSystemService("phone_msim");
			Method m = c.getMethod("getSubscriberId",new Class[]{int.class});
			imsi1 = (String)m.invoke(msimTelephonyService,modeCommon);
			if(!T.isStrEmpty(imsi1)) return imsi1;
			imsi2 = (String)m.invoke(msimTelephonyService,modePrmarySlot);
			if(!T.isStrEmpty(imsi2)) return imsi2;
		}catch(Exception ex){
		}
		return null;
	}
	
	/**
	 * Covers SPRD(SpreadTrum) Double Sim
	 * @param context
	 * @return
	 */
	private static String initSpreadDoubleSim(Context context){
		try {
			//SPRD V44W
			// We do need another way to get the value by using another-class
			Class<?> phoneFactory = Class.forName("com.android.internal.telephony.PhoneFactory");
			String gemini = (String) phoneFactory.getMethod("getServiceName", String.class, int.class).invoke(phoneFactory, Context.TELEPHONY_SERVICE, 1);
			//get the first/default telephone service
			TelephonyManager smsTelManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			String imsi1 = smsTelManager.getSubscriberId();
			if(!T.isStrEmpty(imsi1)) return imsi1;
			//get the second telephone service
			TelephonyManager smsTel2 = (TelephonyManager)context.getSystemService(gemini);
			String imsi2 = smsTel2.getSubscriberId();
			if(!T.isStrEmpty(imsi2)) return imsi2;
		} catch (Exception e1) {}
		return null;
	}

	/**
	 * Builds a TelephonyManager through its (Context, int) constructor for the given index. The
	 * result may be empty and is not normalised to null.
	 */
	private static String getImsiSprd(Context context, int simIndex){
		String retValue = null;
		try {
			Class<?> c = TelephonyManager.class;
			Constructor<?> ocon = c.getConstructor(new Class[] { android.content.Context.class, int.class });
			Object telManager = ocon.newInstance(new Object[] { context, simIndex });
			if(null!=telManager){
				TelephonyManager manager = (TelephonyManager) telManager;
				retValue = manager.getSubscriberId();
			}
		}catch (IllegalArgumentException ex) {
		}catch (SecurityException ex) {
		}catch (NoSuchMethodException ex) {
		}catch (InstantiationException ex) {
		}catch (IllegalAccessException ex) {
		}catch (InvocationTargetException ex) {
		}
		return retValue;
	}
	
	/**
	 * Covers MTK ChineseDualSim
	 * @param context
	 * @return MTK IMSI
	 */
	private static String initMtkDoubleSim(Context context){
		try {
			String imsi1 = null;
			String imsi2 = null;

			TelephonyManager telephonyManager=(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			Class<?> phoneClass=Class.forName("com.android.internal.telephony.Phone");
			
			// The slot numbers come from the GEMINI_SIM_1/2 fields of the internal Phone class
			// rather than from fixed values.
			Field fd = phoneClass.getField("GEMINI_SIM_1");
			fd.setAccessible(true);
			Integer gemini_sim_1=(Integer) fd.get(null);

			Field fd2 = phoneClass.getField("GEMINI_SIM_2");
			fd2.setAccessible(true);
			Integer gemini_sim_2=(Integer) fd2.get(null);

			Method getSubscriberIdGemini=TelephonyManager.class.getDeclaredMethod("getSubscriberIdGemini",int.class);
			imsi1 = (String) getSubscriberIdGemini.invoke(telephonyManager, gemini_sim_1);
			if(!T.isStrEmpty(imsi1)) return imsi1;
			imsi2 = (String) getSubscriberIdGemini.invoke(telephonyManager, gemini_sim_2);
			if(!T.isStrEmpty(imsi2)) return imsi2;
		}catch(Exception e) {}
		return null;
	}
	
	/**
	 * Covers MTK ChineseDualSim(MTK6575)
	 */
	private static String initMtkSecondDoubleSim(Context context){
		try {

			String imsi1 = null;
			String imsi2 = null;

			TelephonyManager telephonyManager=(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			Class<?> phoneClass=Class.forName("com.android.internal.telephony.Phone");
			
			Field fd = phoneClass.getField("GEMINI_SIM_1");
			fd.setAccessible(true);
			Integer gemini_sim_1=(Integer) fd.get(null);

			Field fd2 = phoneClass.getField("GEMINI_SIM_2");
			fd2.setAccessible(true);
			Integer gemini_sim_2=(Integer) fd2.get(null);

			TelephonyManager tm2;
			TelephonyManager tm;
			// getDefault(int) is looked up by reflection and called once per slot; slot 1 is tried
			// before slot 2.
			Method getDefaultMethod = TelephonyManager.class.getMethod("getDefault",new Class[]{int.class});
			tm = (TelephonyManager) getDefaultMethod.invoke(telephonyManager, gemini_sim_1);
			tm2 = (TelephonyManager) getDefaultMethod.invoke(telephonyManager,gemini_sim_2);

			imsi1=tm.getSubscriberId();
			if(!T.isStrEmpty(imsi1)) return imsi1;
			imsi2=tm2.getSubscriberId();
			if(!T.isStrEmpty(imsi2)) return imsi2;
		} catch (Exception e1) {}
		return null;
	}
	
	/**
	 * @param context
	 * @param type
	 * @return
	 */
	private static String getImsiInf(Context context, int type) { //获取手机IMSI号
		//顺序 第0为卡一
		TelephonyManager tm =  null;
		Class<?>[] clazz = new Class<?>[]{int.class};
		Method method;
		try {
			// A missing getSubscriberIdGemini returns null before the telephony service is
			// touched.
			method = TelephonyManager.class.getDeclaredMethod("getSubscriberIdGemini", clazz);
			method.setAccessible(true);
		} catch (SecurityException e) {
			return null;
		} catch (NoSuchMethodException e) {
			return null;
		}
		try {
			tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			return (String) method.invoke(tm, type);	
		} catch (IllegalArgumentException e) {
		} catch (IllegalAccessException e) {
		} catch (SecurityException e) {
		} catch (InvocationTargetException e) {
		}
		return null;
	}

	/**
	* 获取IMSI号次数统计
	* @param context
	* @return
	*/
	public static int getImsiCnt(Context context){
		return Sto.getInstance(context).getInt(IMSICNT, 0);
	}

	/**
	* 增加IMSI号次数统计
	* @param context
	* @return
	*/
	private static int addImsiCnt(Context context){
		// Returns the count from before the increment, or 0 if reading the count failed.
		int cnt = 0;
		try {
			cnt = getImsiCnt(context);
			Sto.getInstance(context).putInt(IMSICNT, cnt + 1);
		} catch (Exception e) {
			e.printStackTrace();
			LOG.e("imsi-"+e.getMessage(), context);
		}
		return cnt;
	}

	/**
	* 连续获取两次IMSI是否一致，并保存本次imsi
	* @param imsi
	*/
	private static void serialImsi(Context context, String imsi){
		try {
			// The counter grows only when the id differs from the stored one, so it counts changes
			// of id. The first store counts too, since the stored value is then null.
			String imsi_o = Sto.getInstance(context).getString(IMSISER, null);
			// Empty ids are neither stored nor counted.
			if(T.IsStrEmt(imsi)) return ;
			Sto.getInstance(context).putString(IMSISER, imsi);
			if(!imsi.equals(imsi_o))
				addImsiCnt(context);
		} catch (Exception e) {
			e.printStackTrace();
			LOG.e("imsi-"+e.getMessage(), context);
		}
	}

	/**
	 * Matches on the first five digits: MCC 460 plus a two-digit MNC. For example, "46001..."
	 * gives LIANTONG_IMSI (8) and "46003..." gives DIANXIN_IMSI (6).
	 */
	public static int getRealNetConType(Context appContext, String imsi) {
		if (null != imsi) {
			if (imsi.startsWith("46000") || imsi.startsWith("46002")
					|| imsi.startsWith("46007")) {
				return YIDONG_IMSI;
			}else if (imsi.startsWith("46001") || imsi.startsWith("46006")) {
				return LIANTONG_IMSI;
			}else if (imsi.startsWith("46003") || imsi.startsWith("46005")) {
				return DIANXIN_IMSI;
			}else if (imsi.startsWith("46020")) {
				return LIANTONG_IMSI;
			}else{
				return UNKNOW_IMSI;
			}
		}else{
			return UNKNOW_IMSI;
		}		
	}
}
