package com.cynerio.commons.property;

import com.cynerio.commons.core.CommonsContext;

import java.util.Locale;

import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ReloadableResourceBundleMessageSource;

/**
 * Property Factory
 *
 */
public class PropertyFactory {
	
	/** spring property source : spring framework 내에서 properties 관리 */
	private final static ReloadableResourceBundleMessageSource msa;	
	
	static {		
		// This uses the "propertySource" bean, not "messageSource", so properties and messages are
		// kept in separate bundles under the same message source API.
		final ApplicationContext ctx = CommonsContext.getInstance().getApplicationContext();
		msa = (ReloadableResourceBundleMessageSource) ctx.getBean("propertySource");
	}

	/**
	 * 속성값 조회
	 * 
	 * @param code
	 *            message key
	 * @return 조회된 속성값
	 */
	public static String getProperty(final String code) {
		// The locale is fixed to Korean for every lookup.
		final String value = msa.getMessage(code, null, Locale.KOREA);
		// Surrounding whitespace is trimmed so that stray spaces after a value in a bundle file do
		// not end up in the result.
		return (value == null) ? null : value.trim();
	}

	
	/**
	 * 속성값 조회
	 * 
	 * @param code
	 *            message key
	 * @param args
	 *            message 매개변수
	 * @return 조회된 속성값
	 */
	public static String getProperty(final String code, final String[] args) {		
		final String value = msa.getMessage(code, args, Locale.KOREA);
		return (value == null) ? null : value.trim();		
	}

}
