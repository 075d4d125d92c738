/*
 * Checks a password against an ordered list of rules and returns the first failing rule's message,
 * or an empty string. Each rule is a name plus up to two int arguments. generateValidatorInfoList
 * turns a spec such as "length|8|20,checkPwdChar" into PwdValidatorInfo entries. validatePassword
 * runs those entries in order through length, repeatLength, straightLength and checkPwdChar. All
 * members are static, so no state is shared between calls.
 */
package com.cynerio.commons.view;

import com.cynerio.commons.util.NumberUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class PasswordValidator {
	/**
	 * One parsed rule. For length, arg1 and arg2 are the inclusive minimum and maximum;
	 * repeatLength and straightLength use only arg1; checkPwdChar uses neither, so both stay 0.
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
	private static final String PWD_CHECK_CHAR = "checkPwdChar"; // 영문자,숫자,특수문자
																	// 혼합 여부
																	// 체크

	public static String validatePassword(List<PwdValidatorInfo> pwdValidateInfoList, String pwd) {
		String resultMsg = "";
		if (pwdValidateInfoList == null || pwdValidateInfoList.isEmpty()) {
			return resultMsg;
		}

		// Rules run in list order and the loop stops at the first failure, so only one message
		// comes back even when several rules fail.
		for (PwdValidatorInfo validateInfo : pwdValidateInfoList) {
			String method = validateInfo.getMethodName();
			if (PWD_LENGTH.equalsIgnoreCase(method)) {
				if (!length(pwd, validateInfo.arg1, validateInfo.arg2)) {
					resultMsg = String.format("암호길이는 %d ~ %d 범위내여야 합니다. ", validateInfo.arg1, validateInfo.arg2);
					break;
				}

			} else if (PWD_REPEAT_LENGTH.equalsIgnoreCase(method)) {

				if (!repeatLength(pwd, validateInfo.arg1)) {
					resultMsg = String.format("동일한 문자를 연속해서 %d회 이상 사용할수 없습니다.", validateInfo.arg1);
					break;
				}
			} else if (PWD_STRAIGHT_LENGTH.equalsIgnoreCase(method)) {

				if (!straightLength(pwd, validateInfo.arg1)) {
					resultMsg = String.format("키보드상에서 연속한 위치에 있는 문자들을 %d자이상 사용할 수 없습니다.", validateInfo.arg1);
					break;
				}
			} else if (PWD_CHECK_CHAR.equalsIgnoreCase(method)) {
				if (!checkPwdChar(pwd)) {
					resultMsg = "영문자,숫자,특수문자를 혼합하여 입력해야 합니다.";
					break;
				}
			} else {
				// Names are compared ignoring case, so "LENGTH" selects the length rule, and any
				// other name aborts validation instead of being skipped.
				throw new RuntimeException("지원하지 않는 암호 유효성체크 함수 입니다.");
			}
		}
		return resultMsg;
	}

	public static List<PwdValidatorInfo> generateValidatorInfoList(String pwdValidateInfos) {
		// A null spec throws NullPointerException here. Each comma-separated entry is split on
		// '|', so "length|8|20" gives method "length", arg1 8 and arg2 20.
		String[] pwdValidateInfoArr = pwdValidateInfos.split("[,]");
		List<PwdValidatorInfo> list = new ArrayList<PwdValidatorInfo>();
		for (String token : pwdValidateInfoArr) {
			String[] tokens = token.split("[|]");
			String method = tokens[0].trim();
			PwdValidatorInfo validateInfo = new PwdValidatorInfo(method);
			if (PWD_CHECK_CHAR.equalsIgnoreCase(method)) {
				// 인자 없음
			} else if (PWD_REPEAT_LENGTH.equalsIgnoreCase(method) || PWD_STRAIGHT_LENGTH.equalsIgnoreCase(method)) {
				// An entry missing its argument, such as a bare "repeatLength", throws
				// ArrayIndexOutOfBoundsException at tokens[1].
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

	// 암호의 길이를 체크합니다.
	public static final boolean length(String pwd, int min, int max) {
		// Null and empty passwords fail. The bounds are inclusive, so with 8..20 a length of 8 or
		// 20 passes and 21 fails.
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

	// 동일한 문자의 연속체크
	public static final boolean repeatLength(String pwd, int limit) {
		if (pwd == null) {
			return false;
		}

		char[] pwdChars = pwd.toCharArray();
		char beforeChar = 0x00;
		int repeatCnt = 1;
		for (char curChar : pwdChars) {
			if (curChar == beforeChar) {
				repeatCnt++;
			} else {
				// A run is judged only when it ends: "aaab" with limit 3 reaches repeatCnt 3 on
				// the third 'a' and fails when 'b' arrives.
				if (repeatCnt >= limit) {
					return false;
				}
				beforeChar = curChar;
				repeatCnt = 1;
			}
		}

		// This checks the last run, which the loop never closes. Because repeatCnt starts at 1, a
		// limit of 1 or less fails every password, even an empty one.
		if (repeatCnt >= limit) {
			return false;
		}

		return true;
	}

	// 키보드 상의 연속된 문자 체크
	public static final boolean straightLength(String pwd, int checkLength) {
		if (pwd == null) {
			return true;
		}

		// The password is scanned in windows of checkLength characters, length - checkLength + 1
		// of them; 5 characters with checkLength 4 give windows starting at 0 and 1.
		int limit = checkLength - 1;
		int length = pwd.length();
		if (length < limit) {
			return true;
		}

		String numStr = "`1234567890-=\\";
		String reverseNum = "\\=-0987654321`";
		String specialStr = "~!@#$%^&*()_+|";
		String reverseSpecial = "|+_)(*&^%$#@!~";
		String topStr = "qwertyuiop[]";
		String topStrUpper = topStr.toUpperCase();
		String reverseTop = "][poiuytrewq";
		String reverseTopUpper = reverseTop.toUpperCase();
		String middleStr = "asdfghjkl;'";
		String middleStrUpper = middleStr.toUpperCase();
		String reverseMiddle = "';lkjhgfdsa";
		String reverseMiddleUpper = reverseMiddle.toUpperCase();
		String bottomStr = "zxcvbnm,./";
		String bottomStrUpper = bottomStr.toUpperCase();
		String reverseBottom = "/.,mnbvcxz";
		String reverseBottomUpper = reverseBottom.toUpperCase();

		int max = length - limit;
		for (int i = 0; i < max; i++) {
			String tempPwd = pwd.substring(i, i + checkLength);

			// A window fails if it appears in any keyboard row read forwards or backwards, as
			// "rewq" does in reverseTop. Letter rows are tried only all-lower and all-upper, so a
			// mixed-case window such as "qWer" matches none of them.
			if (numStr.indexOf(tempPwd) != -1 || reverseNum.indexOf(tempPwd) != -1
					|| specialStr.indexOf(tempPwd) != -1 || reverseSpecial.indexOf(tempPwd) != -1
					|| topStr.indexOf(tempPwd) != -1 || reverseTop.indexOf(tempPwd) != -1
					|| middleStr.indexOf(tempPwd) != -1 || reverseMiddle.indexOf(tempPwd) != -1
					|| bottomStr.indexOf(tempPwd) != -1 || reverseBottom.indexOf(tempPwd) != -1
					|| topStrUpper.indexOf(tempPwd) != -1 || reverseTopUpper.indexOf(tempPwd) != -1
					|| middleStrUpper.indexOf(tempPwd) != -1 || reverseMiddleUpper.indexOf(tempPwd) != -1
					|| bottomStrUpper.indexOf(tempPwd) != -1 || reverseBottomUpper.indexOf(tempPwd) != -1) {
				return false;
			}
		}
		return true;
	}

	// 암호에 영문,숫자,특수기호 포함되었는지 확인합니다.
	public static final boolean checkPwdChar(String pwd) {
		if (pwd == null) {
			return false;
		}

		// Each pattern needs at least one character of its class anywhere in the string, so
		// "abc123!" passes while "abc123" fails for lacking one of ~!@#$%^&*()_+.
		String engRegex = "^.*[a-zA-Z]{1}.*$";
		String numRegex = "^.*[0-9]{1}.*$";
		String specialRegex = "^.*[~!@#$%^&\\*()_\\+]{1}.*$";

		if (pwd.matches(engRegex) && pwd.matches(numRegex) && pwd.matches(specialRegex)) {
			return true;
		} else {
			return false;
		}
	}
}
