/*
 * Turns strings into Base64 text using either the key string given at construction or a public key
 * file. There is RSA encryption with an X.509-encoded key read from a file, and RC4 encryption
 * with the stored key's bytes. Each method handles failure its own way: the RSA path logs and
 * returns null, crypt logs and returns an empty string, and the RC4 path throws to the caller.
 */
package net.calretor.framework.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import net.calretor.framework.io.LogWriter;

public class CryptManager {
	String _key = "";
	
	public CryptManager(String key)
	{
		_key = key;
	}
	
	/**
	 * Reads the key file into a buffer sized from the file's length, builds an RSA public key from
	 * the X.509 bytes, and encrypts the platform-default bytes of data.
	 */
	public String cryptSSL(String data,String file)
	{
		byte[] encryptedData = null;
		try{
			//ファイルを読み込んでインスタンスを生成
	    	File keyFile = new File(file);
	    	byte[] encodedKey = new byte[(int)keyFile.length()];
	    	InputStream in = new FileInputStream(keyFile);
	    	in.read(encodedKey);
	    	in.close();
	
	    	//外部形式の鍵仕様から公開鍵を生成
	    	X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(encodedKey);

	    	//RSA形式の鍵生成ファクトリを取得
	    	KeyFactory kf = KeyFactory.getInstance("RSA");

	    	// 公開鍵を生成
	    	PublicKey pubKey = kf.generatePublic(pubKeySpec);
	
	    	// 暗号化
	    	Cipher rsa = Cipher.getInstance("RSA");
	    	rsa.init(Cipher.ENCRYPT_MODE, pubKey);
	    	// A null data throws NullPointerException, which none of the catches below handle.
	    	encryptedData = rsa.doFinal(data.getBytes());
		}catch(FileNotFoundException e){
			LogWriter.error(e);
		} catch (IOException e) {
			LogWriter.error(e);
		} catch (NoSuchAlgorithmException e) {
			LogWriter.error(e);
		} catch (InvalidKeySpecException e) {
			LogWriter.error(e);
		} catch (NoSuchPaddingException e) {
			LogWriter.error(e);
		} catch (InvalidKeyException e) {
			LogWriter.error(e);
		} catch (IllegalBlockSizeException e) {
			LogWriter.error(e);
		} catch (BadPaddingException e) {
			LogWriter.error(e);
		}
	    // Null comes back after any logged failure; otherwise the result is the cipher output as
	    // Base64.
	    return (encryptedData == null) ? null : Base64.encodeBytes(encryptedData);
	}
	
	public String crypt(String value)
	{
		// Starts as an empty string, so an UnsupportedEncodingException or a failure while
		// encoding returns "" after logging.
		String ret = "";
		
		SecretKeySpec key = null;
		IvParameterSpec iv = null;
		try {
			byte[] skey = _key.getBytes("UTF-8");
			key = new SecretKeySpec(skey,"AES");
			String initiv = "_initiv_12345678";
			iv = new IvParameterSpec(initiv.getBytes("UTF-8"));
			
			try{
				ret = Base64.encodeBytes(value.getBytes());
			}catch(Exception ex)
			{
				LogWriter.error(ex);
			}
		} catch (UnsupportedEncodingException e) {
			LogWriter.error(e);
		}
		return ret;
	}
	
	/**
	 * Keyed by the platform-default bytes of the stored key string; every failure is thrown to the
	 * caller rather than logged.
	 */
	public String cryptRC4(String data) throws Exception{
		byte[] raw = _key.getBytes();
		byte[] txt = data.getBytes();
		SecretKey skeySpec = new SecretKeySpec(raw, "RC4");
		Cipher cipher = Cipher.getInstance("RC4");
		cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
		byte[] enctyptData = cipher.doFinal(txt);
		return Base64.encodeBytes(enctyptData);
	}
}
