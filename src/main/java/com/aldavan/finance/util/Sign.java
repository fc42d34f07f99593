/*
 * Reads the first signing certificate of the app's own package as X.509 and keeps its serial
 * number as decimal text. If any step throws, the exception is printed and s_SerialNumber stays
 * null.
 */
package com.aldavan.finance.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * 本应用签名证书的序列号
 */
public class Sign {
	public String s_SerialNumber = null;

	public Sign(Context context) {
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
					.generateCertificate(new ByteArrayInputStream(pi.signatures[0].toByteArray()));
			s_SerialNumber = cert.getSerialNumber().toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
