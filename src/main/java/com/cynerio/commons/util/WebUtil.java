package com.cynerio.commons.util;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;

/**
 * Web 요청 관련 유틸리티.
 */
public class WebUtil {

	/**
	 * 클라이언트의 실제 IP를 반환한다.
	 * 프록시가 X-Forwarded-For 헤더를 설정한 경우 그 첫 번째 주소, 아니면 request.getRemoteAddr().
	 */
	public static String getRealClientIp(HttpServletRequest request) {
		String forwarded = request.getHeader("X-Forwarded-For");
		if (StringUtils.isNotBlank(forwarded)) {
			return forwarded.split(",")[0].trim();
		}
		return request.getRemoteAddr();
	}
}
