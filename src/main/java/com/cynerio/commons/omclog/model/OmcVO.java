package com.cynerio.commons.omclog.model;

/**
 * OMC 로그 한 건. OMCService가 toLog()의 결과를 한 줄로 기록한다.
 * 호출측에서 상속하여 toLog()를 재정의할 수 있다.
 */
public class OmcVO {

	/**
	 * toLog returns exactly what was given here, null included.
	 */
	private final String log;

	public OmcVO(String log) {
		this.log = log;
	}

	/**
	 * 개행 없이 한 줄의 로그 문자열을 반환한다.
	 */
	public String toLog() {
		return log;
	}
}
