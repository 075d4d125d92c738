/*
 * Parses one Unix-style FTP LIST line into an FTPFile when the line's date carries the year, month
 * and day in Korean notation. The parent class matches each entry against REGEX, and parseFTPEntry
 * then reads the numbered groups for type, link count, owner, group, size, name and date. A line
 * that does not match gives null, and a date that fails to parse leaves the timestamp unset.
 */
package com.cynerio.commons.ftp;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.apache.commons.net.ftp.FTPClientConfig;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.parser.ConfigurableFTPFileEntryParserImpl;

/*
 * 한글 OS FTP 서버의 LIST 결과 파서.
 * Unix 형식이며 날짜가 "yyyy년 M월 d일" 형식으로 표시된다.
 * 예) -rw-r--r--  1 ftp ftp  1234 2020년 1월 31일 a.txt
 */
public class KorOSFTPEntryParser extends ConfigurableFTPFileEntryParserImpl {

	private static final String DEFAULT_DATE_FORMAT = "yyyy년 M월 d일";

	/**
	 * The groups are: 1 is the type character, 2 the nine permission characters, 3 the link count,
	 * 4 the user, 5 the group, 6 the size, 7 the date with its year and 8 the rest of the line as
	 * the name. Because group 8 takes the rest of the line, names may contain spaces.
	 */
	private static final String REGEX = "([bcdlps-])(\\S{9})\\S*\\s+(\\d+)\\s+(\\S+)\\s+(\\S+)\\s+(\\d+)\\s+"
			+ "(\\d{4}년\\s*\\d{1,2}월\\s*\\d{1,2}일)\\s+(.+)";

	private final String dateFormat;

	public KorOSFTPEntryParser() {
		this(null);
	}

	public KorOSFTPEntryParser(FTPClientConfig config) {
		super(REGEX);
		configure(config);
		// 연도가 포함된 형식이므로 설정된 날짜 형식 그대로 파싱한다.
		this.dateFormat = (config != null ? config : getDefaultConfiguration()).getDefaultDateFormatStr();
	}

	@Override
	protected FTPClientConfig getDefaultConfiguration() {
		return new FTPClientConfig(FTPClientConfig.SYST_UNIX, DEFAULT_DATE_FORMAT, DEFAULT_DATE_FORMAT);
	}

	@Override
	public FTPFile parseFTPEntry(String entry) {
		if (!matches(entry)) {
			return null;
		}
		FTPFile file = new FTPFile();
		file.setRawListing(entry);
		switch (group(1).charAt(0)) {
		case 'd':
			file.setType(FTPFile.DIRECTORY_TYPE);
			break;
		case 'l':
			file.setType(FTPFile.SYMBOLIC_LINK_TYPE);
			break;
		case '-':
			file.setType(FTPFile.FILE_TYPE);
			break;
		default:
			file.setType(FTPFile.UNKNOWN_TYPE);
		}
		file.setHardLinkCount(Integer.parseInt(group(3)));
		file.setUser(group(4));
		file.setGroup(group(5));
		file.setSize(Long.parseLong(group(6)));

		String name = group(8);
		// For a symbolic link, "a -> b" splits at the first arrow into the name "a" and the link
		// "b". The check arrow > 0 keeps a name that starts with the arrow whole.
		int arrow = name.indexOf(" -> ");
		if (file.getType() == FTPFile.SYMBOLIC_LINK_TYPE && arrow > 0) {
			file.setLink(name.substring(arrow + 4));
			name = name.substring(0, arrow);
		}
		file.setName(name);

		try {
			Calendar timestamp = Calendar.getInstance();
			timestamp.setTime(new SimpleDateFormat(dateFormat).parse(group(7)));
			file.setTimestamp(timestamp);
		} catch (ParseException e) {
			// 날짜를 해석할 수 없으면 timestamp 없이 반환한다.
		}
		return file;
	}
}
