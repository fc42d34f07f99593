/*
 * MD5 digests of strings and files as 32-character lowercase hex, plus a check of a file's digest
 * against an expected code. One static MessageDigest, created when the class loads, serves every
 * method. md5Check and md5File(Object) turn a File or a path String into a File and pass it to
 * md5File(File). That method streams the file's bytes into the digest and formats the result
 * through bufferToHex and appendHexPair.
 */
package com.aldavan.finance.util.en;

import com.aldavan.finance.util.common.LOG;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 算法描述:MD5并不是一种加密算法，而是一种摘要算法<br>
 * 加密机制：<br>
 * <ol>
 * <li>MD5对任意长度的信息产生一个128位（16个字节）的"信息指纹"</li>
 * <li>据说，对于给定的信息，要找到两个具有相同"信息指纹"的资料是不可能的，即使有，其概率也极小可以忽略不计</li>
 * <li>同样，对于给定的信息指纹，要找到具有该指纹的信息也是不可能的</li>
 * <li>MD5还是一种"不可逆"的算法，也就是说，不可能由"信息指纹"还原其原始的信息</li>
 * <li>因为"信息指纹"的长度有限，所以有可能出现碰撞现象，即多条信息对应着同一个指纹，但是很难找！</li>
 * </ol>
 * 注 意：<br>
 * <ol>
 * <li>随着网络速度的提高，网络安全的问题也越来越多</li>
 * <li>类似地，密钥长度从最初56位的DES算法逐渐提高到128位的3DES算法</li>
 * <li>密钥越长，计算的强度也就越大，计算也就越慢。</li>
 * <li>同样，MD5得到的信息指纹长度也越长，碰撞的可能性也越小，也就越安全，同时，计算工作量也越大，也就越慢。</li>
 * </ol>
 */
public class DMd5 {

	/**
	 * Shared by all methods; each digest() call returns the hash and resets the digest for the
	 * next use.
	 */
	protected static MessageDigest messagedigest = null;
	static {
		try {
			messagedigest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException nsaex) {
		}
	}

	/**
	 * 对指定字符串进行MD5加密
	 * 
	 * @param str 要加密的原字符串
	 * @return 加密后的字符串，出错时返回原字符串
	 */
	public static String md5(String str) {
		// Starts as the input, so any failure, including a digest that stayed null, returns the
		// string unchanged.
		String result = str;
		try {
			byte[] b = messagedigest.digest(str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder(b.length * 2);
			for (byte i : b) {
				// toHexString drops leading zeros, so a byte below 0x10 gets one added: 0x0a
				// becomes "0a", not "a", which keeps the result at 32 chars for 16 bytes.
				if ((i & 0xFF) < 0x10) {
					sb.append("0");
				}
				sb.append(Integer.toHexString(i & 0xFF));
			}
			result = sb.toString();
		} catch (UnsupportedEncodingException uee) {
			uee.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * MD5校验,返回校验的matchCode是否相等，相等则为true，反之则为false
	 * 
	 * @param sFile 文件对象
	 * @param matchCode 要匹配的MD5特征码
	 * */

	public static boolean md5Check(Object sFile, String matchCode) {
		LOG.v("md5Check-in");
		File f = null;
		// Only a File or a String path is accepted; any other type, or null, gives false.
		if (sFile instanceof File) {
			f = (File) sFile;
		} else if (sFile instanceof String) {
			f = new File((String) sFile);
		}
		if (f != null) {
			// f's static type is File, so this calls md5File(File), which does not check that the
			// file exists. A missing file yields an empty result and a mismatch. matchCode must be
			// non-null and lowercase hex to match.
			String fMatchCode = md5File(f);
			LOG.v("md5Check-" + fMatchCode + "|" + matchCode);
			return matchCode.equals(fMatchCode);
		} else {
			LOG.v("md5Check-NULL");
			return false;
		}
	}

	public static String md5File(Object sFile) {
		File f = null;
		if (sFile instanceof File) {
			f = (File) sFile;
		} else if (sFile instanceof String) {
			f = new File((String) sFile);
		}
		// A missing path or a directory gives an empty string without opening anything. The call
		// below resolves to the File overload, not back to this method.
		if (f != null && f.exists() && f.isFile()) {
			return md5File(f);
		}
		return "";
	}

	/**
	 * 对一个文件求出它的MD5
	 * 
	 * @param file
	 * @return 文件的MD5，出错时返回空字符串
	 */
	public static String md5File(File file) {
		FileInputStream in = null;
		try {
			in = new FileInputStream(file);
			byte buffer[] = new byte[1024];
			int len;
			// read returns -1 at end of file, which ends the loop; each chunk of up to 1024 bytes
			// is fed in order into the shared digest.
			while ((len = in.read(buffer)) > 0) {
				messagedigest.update(buffer, 0, len);
			}
			in.close();
			String md5 = bufferToHex(messagedigest.digest());
			LOG.v("MD5CK", "md5File-" + md5);
			return md5;
		} catch (FileNotFoundException e) {
			// The file was never opened here, so no bytes reached the digest and it needs no
			// reset.
			LOG.v("MD5CK", "md5File-" + e.getMessage());
		} catch (IOException e) {
			LOG.v("MD5CK", "md5File-" + e.getMessage());
			// A read that failed part way leaves neither the file open nor its bytes in the digest.
			messagedigest.reset();
			try {
				in.close();
			} catch (IOException ce) {
			}
		}

		return "";
	}

	/**
	 * 对字节数组换成16进制字符串
	 * 
	 * @param bytes
	 * @return 16进制字符串
	 */
	private static String bufferToHex(byte bytes[]) {
		return bufferToHex(bytes, 0, bytes.length);
	}

	/**
	 * Formats n bytes starting at offset m, two hex digits per byte.
	 */
	private static String bufferToHex(byte bytes[], int m, int n) {
		StringBuffer stringbuffer = new StringBuffer(2 * n);
		int k = m + n;
		for (int l = m; l < k; l++) {
			appendHexPair(bytes[l], stringbuffer);
		}
		return stringbuffer.toString();
	}

	/**
	 * Lowercase, so file digests use the same format as md5().
	 */
	protected static char[] hexDigits = new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c',
			'd', 'e', 'f' };

	private static void appendHexPair(byte bt, StringBuffer stringbuffer) {
		// Masking with 0xf0 before the shift keeps a negative byte's sign bits out of the index;
		// (byte)0xAB gives index 10 and then 11, so 'a' then 'b'.
		char c0 = hexDigits[(bt & 0xf0) >> 4];// 取字节中高4位的数字转换
		char c1 = hexDigits[bt & 0xf];// 取字节中低4位的数字转换
		stringbuffer.append(c0);
		stringbuffer.append(c1);
	}
}
