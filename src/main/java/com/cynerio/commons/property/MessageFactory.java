package com.cynerio.commons.property;

import com.cynerio.commons.core.CommonsContext;

import java.util.Locale;

import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ReloadableResourceBundleMessageSource;

/**
 * Message Factory
 *
 */
public class MessageFactory {

	
	/** spring message source : spring framework 내에서 메시지 관리 */
	private final static ReloadableResourceBundleMessageSource msa;	
	
	static {		
		// The source is looked up once, when the class is first loaded, so the application context
		// must already be running by then; if the lookup fails, the class cannot be initialised
		// and every later call fails.
		final ApplicationContext ctx = CommonsContext.getInstance().getApplicationContext();
		msa = (ReloadableResourceBundleMessageSource) ctx.getBean("messageSource");
	}


	/**
	 * 메시지 조회
	 * 
	 * @param code
	 *            message key
	 * @return 조회된 메시지 스트링 ==> message key 기준
	 */
	public static String getMessage(final String code) {
		// The locale is fixed to Korean, so the caller's locale is never used to pick the bundle.
		return msa.getMessage(code, null, Locale.KOREA);
	}

	
	/**
	 * 메시지 조회
	 * 
	 * @param code
	 *            message key
	 * @param args
	 *            message 문구 인자
	 * @return 조회된 메시지 스트링 ==> message key 기준
	 */
	public static String getMessage(final String code, final String[] args) {		
		return msa.getMessage(code, args, Locale.KOREA);
	}


	/**
	 * Running this standalone only works if the static block can get a context outside the
	 * application.
	 */
	public static void main(String[] args) {		
		System.out.println(">>" + MessageFactory.getMessage("error.framework.util.KoreanNotEncode"));		
	}

}
