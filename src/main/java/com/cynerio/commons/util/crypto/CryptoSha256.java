package com.cynerio.commons.util.crypto;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <b>Sha256 단방향 암호화</b>
 */
public class CryptoSha256 {
	
	// logger
	private final Logger logger = LogManager.getLogger(getClass());
	
	public static CryptoSha256 newInstance(String salt, String encoding){
		CryptoSha256 instance = new CryptoSha256();
		if(salt != null){ instance.salt = salt;	}
		if(encoding != null) { instance.encoding = encoding;}
		
		return instance;		
	}
	
	public static CryptoSha256 newInstance(){
		return newInstance(null, null);		
	}

	// 객체 생성 불가
	private CryptoSha256(){}
	
	private String salt = "204298529418905250994209";
	private String encoding = "UTF-8";		

	/**
	 * 문자를 Hash 문자료 변경한다. null의 경우 ""으로 한다.
	 * 
	 * @param str 변경할 문자
	 * @return String Hash 변경된 문자, 변환실패시 null
	 */
	public String encrypt(String str){
		
		// Null and "" give the same digest.
		if(str == null){ str = "";	}
		
		// The salt goes after the input. Changing the salt or the encoding changes every stored
		// hash.
		str = str + this.salt;
		
		byte[] data = null;
		try {
			data = str.getBytes(this.encoding);
		} catch (Exception e) {
			logger.error("error Sha 256 encrypt!");
			// Only an unsupported encoding name gets here, and null is returned.
			return null;
		}
		
		// Gives 64 lowercase hex characters.
		return DigestUtils.sha256Hex(data);
	}
}
