/*
 * Validates passwords against rules that are set through setters and completed by Spring's
 * afterPropertiesSet. That call fills in the default rules, character-class regexes and error
 * message, then joins the regexes into one lookahead pattern. validatePassword walks validatorList
 * and returns the first failing rule's message. Setters must run before afterPropertiesSet, and
 * validatePassword and checkPwdChar can fail on a null field if called before it.
 */
package com.cynerio.commons.view;

import com.cynerio.commons.util.NumberUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.InitializingBean;

public class PasswordValidatorEx implements InitializingBean {
	/**
	 * One parsed rule. arg1 and arg2 are the inclusive bounds for length, arg1 alone is the
	 * threshold for repeatLength and straightLength, and both stay 0 for checkPwdChar.
	 */
	public static class PwdValidatorInfo {
		private final String methodName;
		private int arg1;
		private int arg2;

		public PwdValidatorInfo(String method) {
			this.methodName = method;
		}

		public String getMethodName() {
			return methodName;
		}

		public int getArg1() {
			return arg1;
		}

		public void setArg1(int arg1) {
			this.arg1 = arg1;
		}

		public int getArg2() {
			return arg2;
		}

		public void setArg2(int arg2) {
			this.arg2 = arg2;
		}
	}

	// 암호정책 체크 함수 식별 상수
	private static final String PWD_LENGTH = "length"; // 암호 길이 체크
	private static final String PWD_REPEAT_LENGTH = "repeatLength"; // 연속된 문자 체크
	private static final String PWD_STRAIGHT_LENGTH = "straightLength"; // 키보드 연속
																		// 문자 체크
	private static final String PWD_CHECK_CHAR = "checkPwdChar"; // 설정된 문자 조건
																	// 포함 여부
																	// 체크

	public static final String DEFAULT_CHAR_ERROR = "영문자,숫자,특수문자를 혼합하여 입력해야 합니다.";

	/**
	 * Null until setValidateInfos gets a non-empty spec or afterPropertiesSet installs the
	 * defaults.
	 */
	private List<PwdValidatorInfo> validatorList = null;
	private List<String> pwdCharRegexList;
	/**
	 * Combined pattern that afterPropertiesSet builds from pwdCharRegexList; null before then.
	 */
	private String pwdCharRegex;
	private String pwdCharErrorMsg;

	public void setPwdCharErrorMsg(String pwdCharErrorMsg) {
		this.pwdCharErrorMsg = pwdCharErrorMsg;
	}

	public void setPwdCharRegexList(List<String> pwdCharRegexList) {
		this.pwdCharRegexList = pwdCharRegexList;
	}

	public void setValidateInfos(String validateInfos) {
		validatorList = generateValidatorInfoList(validateInfos);
	}

	private List<PwdValidatorInfo> generateValidatorInfoList(String pwdValidateInfos) {
		// Returns null rather than an empty list for a null or empty spec; afterPropertiesSet then
		// replaces it with the defaults.
		if (StringUtils.isEmpty(pwdValidateInfos)) {
			return null;
		}

		String[] pwdValidateInfoArr = pwdValidateInfos.split("[,]");
		List<PwdValidatorInfo> list = new ArrayList<PwdValidatorInfo>();
		for (String token : pwdValidateInfoArr) {
			// Entries take the form "name|arg|arg", so "repeatLength|4" sets arg1 to 4; a missing
			// argument throws ArrayIndexOutOfBoundsException.
			String[] tokens = token.split("[|]");
			String method = tokens[0].trim();
			PwdValidatorInfo validateInfo = new PwdValidatorInfo(method);
			if (PWD_CHECK_CHAR.equalsIgnoreCase(method)) {
				// 인자 없음
			} else if (PWD_REPEAT_LENGTH.equalsIgnoreCase(method) || PWD_STRAIGHT_LENGTH.equalsIgnoreCase(method)) {
				int arg1 = NumberUtil.atoi(tokens[1].trim());
				validateInfo.setArg1(arg1);
			} else if (PWD_LENGTH.equalsIgnoreCase(method)) {
				int arg1 = NumberUtil.atoi(tokens[1].trim());
				int arg2 = NumberUtil.atoi(tokens[2].trim());
				validateInfo.setArg1(arg1);
				validateInfo.setArg2(arg2);
			} else {
				throw new RuntimeException("not support password validator method:" + method);
			}
			list.add(validateInfo);
		}
		return list;
	}

	public String validatePassword(String pwd) {
		// An empty list yields null, whereas passing every rule yields "", so the two results
		// differ.
		if (validatorList.isEmpty()) {
			return null;
		}

		for (PwdValidatorInfo validateInfo : validatorList) {
			String method = validateInfo.getMethodName();
			if (PWD_LENGTH.equalsIgnoreCase(method)) {
				if (!length(pwd, validateInfo.arg1, validateInfo.arg2)) {
					return String.format("암호길이는 %d ~ %d 범위내여야 합니다. ", validateInfo.arg1, validateInfo.arg2);
				}
			} else if (PWD_REPEAT_LENGTH.equalsIgnoreCase(method)) {
				if (!repeatLength(pwd, validateInfo.arg1)) {
					return String.format("동일한 문자를 연속해서 %d회 이상 사용할수 없습니다.", validateInfo.arg1);
				}
			} else if (PWD_STRAIGHT_LENGTH.equalsIgnoreCase(method)) {
				if (!straightLength(pwd, validateInfo.arg1)) {
					return String.format("키보드상에서 연속한 위치에 있는 문자들을 %d자이상 사용할 수 없습니다.", validateInfo.arg1);
				}
			} else if (PWD_CHECK_CHAR.equalsIgnoreCase(method)) {
				if (!checkPwdChar(pwd)) {
					// This message is configurable and falls back to DEFAULT_CHAR_ERROR in
					// afterPropertiesSet.
					return pwdCharErrorMsg;
				}
			} else {
				throw new RuntimeException("지원하지 않는 암호 유효성체크 함수 입니다.");
			}
		}
		return "";
	}

	// 키보드 상의 연속된 문자 체크
	public boolean straightLength(String pwd, int checkLength) {
		if (pwd == null) {
			return true;
		}

		// There are length - checkLength + 1 windows of checkLength characters; "zxcv9" with 4
		// fails on its first window "zxcv".
		int limit = checkLength - 1;
		int length = pwd.length();
		if (length < limit) {
			return true;
		}

		String numStr = "`1234567890-=\\";
		String reverseNum = StringUtils.reverse(numStr);
		String specialStr = "~!@#$%^&*()_+|";
		String reverseSpecial = StringUtils.reverse(specialStr);
		String topStr = "qwertyuiop[]";
		String reverseTop = StringUtils.reverse(topStr);
		String middleStr = "asdfghjkl;'";
		String reverseMiddle = StringUtils.reverse(middleStr);
		String bottomStr = "zxcvbnm,./";
		String reverseBottom = StringUtils.reverse(bottomStr);

		int max = length - limit;
		for (int i = 0; i < max; i++) {
			String tempPwd = pwd.substring(i, i + checkLength);

			// Letter rows compare ignoring case, so "QwEr" also fails. Digit and symbol rows
			// compare exactly, and the reversed rows catch descending runs such as "4321".
			if (StringUtils.contains(numStr, tempPwd) || StringUtils.contains(reverseNum, tempPwd)
					|| StringUtils.contains(specialStr, tempPwd) || StringUtils.contains(reverseSpecial, tempPwd)
					|| StringUtils.containsIgnoreCase(topStr, tempPwd)
					|| StringUtils.containsIgnoreCase(reverseTop, tempPwd)
					|| StringUtils.containsIgnoreCase(middleStr, tempPwd)
					|| StringUtils.containsIgnoreCase(reverseMiddle, tempPwd)
					|| StringUtils.containsIgnoreCase(bottomStr, tempPwd)
					|| StringUtils.containsIgnoreCase(reverseBottom, tempPwd)) {
				return false;
			}
		}
		return true;
	}

	// 암호가 설정된 문자 조건(기본: 영문,숫자,특수기호)을 모두 포함하는지 확인합니다.
	public boolean checkPwdChar(String pwd) {
		if (pwd == null) {
			return false;
		}

		// matches needs the whole string to fit pwdCharRegex, and its ".+" tail makes an empty
		// password fail.
		return pwd.matches(pwdCharRegex);
	}

	// 동일한 문자의 연속체크
	public boolean repeatLength(String pwd, int limit) {
		if (pwd == null) {
			return false;
		}

		// With limit 4 this gives "(.)\1{3,}", a character followed by at least three copies, so
		// "aaaa" fails and "aaab" passes. With limit 1 it gives "{0,}", which fails any non-empty
		// password but not an empty one.
		String repeatRegex = String.format("(.)\\1{%d,}", limit - 1);
		Pattern ptrn = Pattern.compile(repeatRegex);
		Matcher matcher = ptrn.matcher(pwd);
		return !matcher.find();
	}

	// 암호의 길이를 체크합니다.
	public boolean length(String pwd, int min, int max) {
		// Null and empty passwords fail. The bounds are inclusive, so 8..20 accepts lengths 8 and
		// 20.
		if (StringUtils.isEmpty(pwd)) {
			return false;
		}

		int length = pwd.length();
		if (min <= length && length <= max) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Runs once after the container sets properties. Each default applies only when its setting is
	 * null or empty; the rules fall back to a repeat limit of 4, a keyboard run of 4, a length of
	 * 8 to 20, and the character check.
	 */
	@Override
	public void afterPropertiesSet() throws Exception {

		if (validatorList == null || validatorList.isEmpty()) {
			validatorList = generateValidatorInfoList("repeatLength|4,straightLength|4,length|8|20,checkPwdChar");
		}

		if (pwdCharRegexList == null || pwdCharRegexList.isEmpty()) {
			pwdCharRegexList = Arrays.asList("[a-zA-Z]{1}", "[0-9]{1}", "[~!@#$%^&\\*()_\\+]{1}");
		}

		if (StringUtils.isEmpty(pwdCharErrorMsg)) {
			pwdCharErrorMsg = DEFAULT_CHAR_ERROR;
		}

		// 각 조건을 lookahead로 묶어 모든 조건을 만족해야 일치하도록 구성
		StringBuilder sbRegex = new StringBuilder();
		// Each entry is inserted as raw regex, so the defaults yield (?=.*[a-zA-Z]{1}) and two
		// more lookaheads. Each lookahead scans from the start, so the order of entries does not
		// change the result.
		for (String regex : pwdCharRegexList) {
			sbRegex.append(String.format("(?=.*%s)", regex));
		}

		sbRegex.append(".+");
		pwdCharRegex = sbRegex.toString();
	}
}
