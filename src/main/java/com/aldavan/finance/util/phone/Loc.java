/*
 * Reads the current cell's identifiers from the phone's TelephonyManager, choosing CDMA or GSM
 * accessors by network type. getStation collects them into locals and returns nothing;
 * getStationBean returns a fixed string without consulting the context.
 */
package com.aldavan.finance.util.phone;

import android.annotation.SuppressLint;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import java.util.ArrayList;

/**
 * @ ClassName: Loc
 * @ Description:运营商基站信息
 */
public class Loc {

    @SuppressLint("NewApi")
    public static void getStation(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        int networkType = tm.getNetworkType();
        ArrayList<String> list = new ArrayList<String>();
        // Only EVDO_A, CDMA and 1xRTT take this branch; other CDMA-family types, LTE and UMTS fall
        // through both branches.
        if (networkType == TelephonyManager.NETWORK_TYPE_EVDO_A ||
                networkType == TelephonyManager.NETWORK_TYPE_CDMA ||
                networkType == TelephonyManager.NETWORK_TYPE_1xRTT) {
            CdmaCellLocation cdma = (CdmaCellLocation) tm.getCellLocation();
            if (cdma != null) {
                String op = tm.getNetworkOperator();
                int ci = cdma.getBaseStationId();//获取基站id
                int nid = cdma.getNetworkId();//获取网络id
                int sid = cdma.getSystemId();//获取系统id
                // The first three characters of the operator string are parsed as the country
                // code, e.g. "12345" gives 123.
                int mcc = Integer.parseInt(op.substring(0, 3));//获取国家代码
            }


        } else if (networkType == TelephonyManager.NETWORK_TYPE_EDGE ||
                networkType == TelephonyManager.NETWORK_TYPE_GPRS) {
            GsmCellLocation gsm = (GsmCellLocation) tm.getCellLocation();
            GsmCellLocation gsmCellLocation = (GsmCellLocation) tm.getCellLocation();
            if (gsmCellLocation != null) {
                String op = tm.getNetworkOperator();
                int mcc = Integer.parseInt(op.substring(0, 3));
                // Everything after the third character becomes the network code, e.g. "12345"
                // gives 45.
                int mnc = Integer.parseInt(op.substring(3));
                int cid = gsmCellLocation.getCid();
                int lac = gsmCellLocation.getLac();
            }
        }
    }

    @SuppressLint("NewApi")
    public static String getStationBean(Context context){
        String cellStr = "0X0";
        return cellStr;
    }
}
