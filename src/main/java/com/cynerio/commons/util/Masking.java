/*
 * Static helpers that hide parts of personal strings by replacing characters with '*'. Null or
 * empty input gives "" from each method except maskingDefault, which returns it unchanged.
 */
package com.cynerio.commons.util;

import org.apache.commons.lang3.StringUtils;

public class Masking {

	public static String doMaskingEmail(String $email) {

		if (StringUtils.isEmpty($email))
			return "";

		// Input without '@' is masked as an id alone.
		String[] tokens = $email.split("@");

		String		id		= tokens[0];
		String		domain	= tokens.length > 1 ? "@" + tokens[1] : "";

		if (StringUtils.length(id) < 2)
			id = "**";


		return StringUtils.rightPad(id.substring(0, 2), id.length(), "*") + domain;
	}

	public static String doMaskingTelno(String $telno) {

		if (StringUtils.isEmpty($telno))
			return "";

		// Keeps the last three characters and any characters before the last seven, masking those
		// in between: "01012345678" becomes "0101****678". Under three characters only the last
		// one stays, so "12" gives "*2".
		int length = $telno.length();
		int end = length - 3;
		if (end < 0)
			end = 1;

		String $telno2 = StringUtils.substring($telno, end);

		end = length - 7;
		if (end < 0)
			end = 0;
		String $telno1 = StringUtils.substring($telno, 0, end);

		String $masking_telno = StringUtils.rightPad($telno1, length - StringUtils.length($telno2), "*") + $telno2;

		return $masking_telno;
	}

	public static String doMaskingId(String $id) {
		return doMaskingId($id, 0);
	}

	public static String doMaskingId(String $id, int $start) {
		return doMaskingId($id, $start, -1);
	}

	public static String doMaskingId(String $id, int $start, int $length) {

		if (StringUtils.isEmpty($id))
			return "";

		int idLength = $id.length();



		// A start below 1 means half the length, at least 1, so "abcdef" gives "abc***". A
		// positive $length masks only that many characters, so start 1 with length 2 gives
		// "a**def".
		if ( $start < 1)
			$start = idLength / 2;

		if ( $start < 1)
			$start = 1;


		String $id1 = $id.substring(0, $start);
		String $masking_id = null;

		if ($length < 1) {
			$masking_id = StringUtils.rightPad($id1, idLength, "*");
		} else {
	
			int end = $start + $length;
	
			if (end > idLength)
				end = idLength;
			
			String $id2 = $id.substring(end);
			$masking_id	= StringUtils.rightPad($id1, end, "*") + $id2;
		}

		return $masking_id;
	}

	public static String doMaskingName(String $str) {

		if (StringUtils.isEmpty($str))
			return "";

		int length = $str.length();
		StringBuilder buffer = new StringBuilder();

		for (int idx = 0; idx < length; idx++) {
			char cha = $str.charAt(idx);

			// Every odd index is masked, so "abcde" becomes "a*c*e".
			if (idx % 2 == 1) {
				buffer.append('*');
			} else {
				buffer.append(cha);
			}
		}

		return buffer.toString();
	}

	public static String maskingDefault(String str) {

		if (StringUtils.isEmpty(str))
			return str;

		int length = str.length();

		// Always five stars between the first and last characters, whatever the length, so "a"
		// becomes "a*****a".
		return str.charAt(0) + "*****" + str.charAt(length - 1);
	}
}
