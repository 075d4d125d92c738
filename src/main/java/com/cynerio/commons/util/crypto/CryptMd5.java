package com.cynerio.commons.util.crypto;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <b>MD5 단방향 암호화~</b>
 */
public class CryptMd5 {
	
	// logger
	private final Logger logger = LogManager.getLogger(getClass());
	
	/**
	 * salt, encoding이 null이 아니면 기본값 대신 사용한다.
	 */
	public static CryptMd5 newInstance(String salt, String encoding){
		CryptMd5 instance = new CryptMd5();
		
		if(salt != null){
			instance.salt = salt;
		}
		
		if(encoding != null) {
			instance.encoding = encoding;
		}
		
		return instance;
	}
	
	public static CryptMd5 newInstance(){
		return newInstance(null, null);
	}
	
	/**
	 * 생성자
	 */
	private CryptMd5(){}
	
	private String salt = "204298529418905250994209";	// hashing에서 사용할 salt이다.
	private String encoding = "UTF-8";
	
	/**
	 * 문자를 MD5로 변경한다. null의 경우 ""으로 한다.
	 * @param str 변경할 문자
	 * @return String MD5 변경된 문자, 변환실패시 null
	 */
	public String encrypt(String str){
		
		// Null and "" give the same digest.
		if(str == null){ str = "";	}
		
		// The salt is appended after the input. Changing the salt or the encoding changes every
		// stored digest.
		str = str + this.salt;
		
		byte[] data = null;
		try {
			data = str.getBytes(this.encoding);
		} catch (Exception e) {
			logger.error("error MD5 encrypt!");
			// Only an unsupported encoding name gets here. The caller gets null, not an exception.
			return null;
		}
		// Gives 32 lowercase hex characters.
		return DigestUtils.md5Hex(data);
	}
}
