/*
 * Loads a filter dictionary once into a shared instance, then hands out copies of its category
 * lists and a file-extension rule. Construction runs init. init reads the dictionary text into
 * per-category lists of strings, looking for a file path first and then the classpath. It also
 * reads properties that turn extension checking on and build its pattern. Any exception while
 * loading the dictionary leaves all four categories as empty arrays rather than missing.
 */
package com.cynerio.commons.security.castle.impl;

import com.cynerio.commons.property.PropertyFactory;
import com.cynerio.commons.security.castle.CastleDic;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CastleDicImpl implements CastleDic {

	private final Logger log = LogManager.getLogger(getClass());

	/**
	 * Built in the static block when the class is initialised, so every getInstance call returns
	 * the same object.
	 */
	private static final CastleDic castleDic;

	/**
	 * Filled in init from the matching dictionary category; a category with no entries yields an
	 * empty array, not null.
	 */
	protected String[] listSQLInjection;
	protected String[] listXSS;
	protected String[] listWord;
	protected String[] listTag;
	protected String[] listIP;

	private boolean allowBlockingFiles;
	/**
	 * Compiled only when file blocking is enabled.
	 */
	private Pattern allowExtsPattern;

	static {
		castleDic = new CastleDicImpl();
	}

	public static CastleDic getInstance() {
		return castleDic;
	}

	public CastleDicImpl() {
		init();
	}

	/**
	 * 초기화 함수.
	 */
	private void init() {
		Map<String, String[]> castleDicItems = getCastleDicItems();
		this.listSQLInjection = castleDicItems.get(SQLINJECTION);
		this.listXSS = castleDicItems.get(XSS);
		this.listWord = castleDicItems.get(WORD);
		this.listTag = castleDicItems.get(TAG);

		this.allowBlockingFiles = getAllowBlockingFilesProperty();

		if (this.allowBlockingFiles) {
			String allowExtensions = getAllowExtensionsProperty();
			// With the default list the regex is (.+\.(?i)(gif|jpg|png|bmp|zip|doc))$. It needs at
			// least one character, a dot, then one of the extensions in any case at the end. So
			// "photo.JPG" matches, while ".jpg" and "a.jpg.exe" do not.
			String regex = String.format("(.+\\.(?i)(%s))$", allowExtensions);
			this.allowExtsPattern = Pattern.compile(regex);
		}
	}

	
	/** 
	 * castle.dic의 파일 명 추출
	 * @return String
	 */
	private String getCastleDicFilePath() {
		String path = null;
		try {
			path = PropertyFactory.getProperty("castle.dictionary.path");
		} catch (Exception ex) {
			log.error(ex.getMessage());
			log.warn("no setting castle.dictionary.path property");
		}
		// A missing, empty or failing property lookup falls back to the dictionary bundled on the
		// classpath.
		if (StringUtils.isEmpty(path)) {
			path = "com/cynerio/commons/security/castle/dic/castle.dic";
		}
		return path;
	}
	
	private String getAllowExtensionsProperty() {
		String extensions = null;
		try {
			extensions = PropertyFactory.getProperty("castle.permittedextensions");
		} catch (Exception ex) {
			log.error(ex.getMessage());
			log.warn("no setting castle.permittedextensions property");
		}
		// The value is placed into the regex unchanged, so extensions are separated by '|'.
		if (StringUtils.isEmpty(extensions)) {
			extensions = "gif|jpg|png|bmp|zip|doc";
		}
		return extensions;
	}
	
	//허용된 파일 확장자만 업로드 허용
	private boolean getAllowBlockingFilesProperty() {
		try {
			String temp = PropertyFactory.getProperty("castle.allowfileblocking");
			// Only the text "true", in any case, enables blocking; null or any other value
			// disables it.
			if (!"true".equalsIgnoreCase(temp)) {
				return false;
			} else {
				return true;
			}
		} catch (Exception ex) {
			log.error(ex.getMessage());
			log.warn("no setting castle.permittedextensions property");
			return false;
		}
	}

	/** 
	 * castle.dic 파일을 읽은 후 필터링 데이터 추출
	 * @return Map<String, String[]>
	 */
	private Map<String, String[]> getCastleDicItems() {
		Map<String, String[]> castleDicItems = getEmptyCastleDicItems();
		Map<String, List<String>> castleDic = null;

		try {
			castleDic = readCastleDictionary();

			// Only these four categories are copied out; any other header in the file is parsed
			// and then discarded.
			List<String> itemList = castleDic.get(SQLINJECTION);
			if (itemList != null) {
				castleDicItems.put(SQLINJECTION, itemList.toArray(new String[0]));
			}

			itemList = castleDic.get(TAG);
			if (itemList != null) {
				castleDicItems.put(TAG, itemList.toArray(new String[0]));
			}
			
			itemList = castleDic.get(WORD);
			if (itemList != null) {
				castleDicItems.put(WORD, itemList.toArray(new String[0]));
			}
			
			itemList = castleDic.get(XSS);
			if (itemList != null) {
				castleDicItems.put(XSS, itemList.toArray(new String[0]));
			}

		} catch (Exception e) {
			e.printStackTrace();
			castleDicItems = getEmptyCastleDicItems();
		}

		return castleDicItems;
	}

	/** 
	 * castle.dic의 필터의 기본 카테고리 설정
	 * @return Map<String, String[]>
	 */
	private Map<String, String[]> getEmptyCastleDicItems() {
		Map<String, String[]> castleDicItems = new HashMap<String, String[]>();
		castleDicItems.put(SQLINJECTION, new String[0]);
		castleDicItems.put(TAG, new String[0]);
		castleDicItems.put(WORD, new String[0]);
		castleDicItems.put(XSS, new String[0]);
		return castleDicItems;
	}

	/** 
	 * castle.dic 파일 읽기 : 카테고리, 필터 리스트 순으로 형성. 
	 * @return Map<String, List<String>>
	 */
	private Map<String, List<String>> readCastleDictionary() throws Exception {
		String dicFilePath = getCastleDicFilePath();
		InputStream inputStream = null;

		// file을 먼저 찾습니다.
		File file = new File(dicFilePath);

		// A path that exists on the file system wins. Otherwise it is looked up through the class
		// loader, relative to the classpath root. If that fails, it is looked up through the
		// class, relative to this package unless it starts with '/'.
		if (file.exists()) {
			inputStream = new FileInputStream(file);
		} else { // 클래스패스에서 찾습니다.
			inputStream = this.getClass().getClassLoader().getResourceAsStream(dicFilePath);
			if(inputStream == null) {
				inputStream = this.getClass().getResourceAsStream(dicFilePath);
			}
		}
		
		InputStreamReader fileReader = new InputStreamReader(inputStream, Charset.forName("utf-8"));
		BufferedReader reader = new BufferedReader(fileReader);

		Map<String, List<String>> castleDic = new HashMap<String, List<String>>();
		String line = null;
		String key = null;

		while ((line = reader.readLine()) != null) {
			line = line.trim();
			char[] chars = line.toCharArray();
			int charSize = chars.length;

			// Lines are trimmed first, so indented comments and blank lines are skipped too.
			if (charSize == 0 || chars[0] == '#') {
				continue;
			}

			// A header such as {{sql}} (more than four characters, wrapped in double braces) sets
			// the current category to "SQL" for the lines that follow. "{{}}" is too short to be a
			// header and falls through to entry parsing.
			if (charSize > 4 && chars[0] == '{' && chars[1] == '{' && chars[charSize - 1] == '}'
					&& chars[charSize - 2] == '}') {

				key = String.valueOf(chars, 2, charSize - 4).toUpperCase();
				continue;
			} else if (StringUtils.isEmpty(key)) {
				continue;
			}

			// start and count mark the current comma-separated segment.
			int start = 0;
			int count = 0;

			for (int i = 0; i < charSize; i++) {
				final char ch = chars[i];

				if (ch == ',') {
					// Consecutive commas give a zero-length segment, which is not stored.
					if (count > 0) {
						String value = String.valueOf(chars, start, count).trim().replaceAll("\\\\,", ",");
						insertCastleDicItem(castleDic, key, value);
					}

					start = i + 1;
					count = 0;

				} else {
					// A backslash before a comma keeps that comma inside the segment. For "a\,b,
					// c" the first segment is "a\,b", which replaceAll turns into "a,b", and the
					// last segment " c" is trimmed to "c".
					if (ch == '\\' && charSize > i + 1 && chars[i + 1] == ',') {
						count++;
						i++;
					}
					count++;

				}
			}
			// The last segment has no trailing comma, so it is stored after the loop.
			if (count > 0 && start < charSize) {
				String value = String.valueOf(chars, start, count).trim().replaceAll("\\\\,", ",");
				insertCastleDicItem(castleDic, key, value);
			}
		}
		return castleDic;
	}

	/** 
	 * 카테고리별 리스트에 필터 항목을 추가
	 */
	private void insertCastleDicItem(Map<String, List<String>> castleDic, String key, String item) {

		// Creates the category list on first use; entries keep file order and repeats are kept.
		List<String> list = castleDic.get(key);

		if (list == null) {
			list = new ArrayList<String>();
			castleDic.put(key, list);
		}
		list.add(item);
	}

	@Override
	public String[] getListSQLInjection() {
		// Each getter returns a new array per call, so changes made by the caller do not reach the
		// shared dictionary.
		return Arrays.copyOf(this.listSQLInjection,	this.listSQLInjection.length);
	}

	/**
	 * @return the listXSS
	 */
	@Override
	public String[] getListXSS() {
		return this.listXSS.clone();
	}

	/**
	 * @return the listWord
	 */
	@Override
	public String[] getListWord() {
		return this.listWord.clone();
	}

	/**
	 * @return the listTag
	 */
	@Override
	public String[] getListTag() {
		return this.listTag.clone();
	}

	/**
	 * @return the listIP
	 */
	public String[] getListIP() {
		return this.listIP.clone();
	}

	@Override
	public boolean getAllowBlockingFiles() {
		return this.allowBlockingFiles;
	}

	@Override
	public Matcher getAllowExtMatcher(String file) {
		// Returns a fresh matcher on each call; the caller chooses between matches and find.
		return this.allowExtsPattern.matcher(file);
	}
}
