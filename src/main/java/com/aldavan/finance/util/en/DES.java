/*
 * Symmetric encryption and decryption of byte arrays with DES in CBC mode and PKCS5 padding, using
 * the KEY and IV_VALUE constants of the class. The two methods invert each other only because both
 * use those same constants, and each returns its input unchanged on any failure.
 */
package com.aldavan.finance.util.en;

import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES加密
 */
public class DES {
	/**
	 * A fixed 8-byte IV, matching the DES block size that CBC needs; encryption and decryption
	 * must use the same value.
	 */
	private static final byte[] IV_VALUE = new byte[] { (byte) 12, (byte) 24, (byte) 48, (byte) 36, (byte) 48,
			(byte) 60, (byte) 72, (byte) 84 };
	// 8-byte DES key (placeholder)
	public static final byte[] KEY = new byte[] { (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0,
			(byte) 0, (byte) 0 };

	/**
	 * DES算法，加密
	 * 
	 * @param data 待加密数据
	 * @return 加密后的字节数组，出错时返回原数据
	 */
	public static byte[] encryptDES(byte[] data) {
		try {
			// 初始化向量
			AlgorithmParameterSpec mAlgorithmParameterSpec = new IvParameterSpec(IV_VALUE);
			SecretKey secretKey = new SecretKeySpec(KEY, "DES");
			Cipher mCipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			mCipher.init(Cipher.ENCRYPT_MODE, secretKey, mAlgorithmParameterSpec);
			// Padding rounds the output up to the next multiple of 8 and always adds at least one
			// byte: 5 input bytes give 8, and 8 give 16.
			return mCipher.doFinal(data);
		} catch (Exception e) {
			// Any failure hands back the input itself, so a result equal to the input can mean the
			// cipher did not run.
			return data;
		}
	}

	/**
	 * DES算法，解密
	 * 
	 * @param data 待解密数据
	 * @return 解密后的字节数组，出错时返回原数据
	 */
	public static byte[] decryptDES(byte[] data) {
		try {
			// 初始化向量
			AlgorithmParameterSpec mAlgorithmParameterSpec = new IvParameterSpec(IV_VALUE);

			// 从原始密钥数据创建SecretKeySpec对象
			SecretKey secretKey = new SecretKeySpec(KEY, "DES");

			// 创建Cipher对象
			Cipher mCipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			// Input whose length is not a multiple of 8, or whose padding is bad, makes doFinal
			// throw; the catch then returns the input unchanged.
			mCipher.init(Cipher.DECRYPT_MODE, secretKey, mAlgorithmParameterSpec);

			// 真正开始解密操作
			return mCipher.doFinal(data);
		} catch (Exception e) {
			return data;
		}
	}
}
