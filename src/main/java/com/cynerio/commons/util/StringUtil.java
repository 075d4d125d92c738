/*
 * String helpers for leading-zero stripping, exception text, array lookup, C-style prefix
 * comparison, delimiter tokenizing and flexjson serialization, plus writing text to a servlet
 * response. exceptionMessage walks the cause chain recursively. The doTokenize overloads all end
 * in the four-argument form.
 */
package com.cynerio.commons.util;

import flexjson.JSONSerializer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;

public class StringUtil {
	/**
	 * 제일 처음으로 나오는 1-9까지 숫자에서 0을 지워준다.
	 * 0을 Padding해서 만들어진 스트링을 처리하기 위함. 
	 * @param str 입력문자
	 * @return 변환된 문자(동일) 00010 => 10
	 */
	public static String escapeFirstZero(String str) {
		try {
			for(int i=0; i < str.length(); i++)
			{
				if ((str.substring(i, i + 1)).indexOf("0") > -1)
				{
				}
				else
				{
					return str.substring(i);
				}
			}

		} catch (IndexOutOfBoundsException e) 
		{
			str = "";
		}
		return str;
	}
	
	/**
	 * Logs the cause and message, then one error line per frame as "File:line>> method()".
	 */
	public static void stackTrace(Exception e, Log logger)
	{
		StackTraceElement[] elements = e.getStackTrace();
		logger.error("Cause : " + e.getCause() + ", Message : " + e.getMessage());
		int n = elements.length;
		for (int i = 0; i < n; i++)
		{
			logger.error(elements[i].getFileName() 
					+ ":" + elements[i].getLineNumber() 
					+ ">> " + elements[i].getMethodName() + "()");
		}
	}
	
	
	/**
	 * Same text as the logging overload, joined by newlines into one string.
	 */
	public static String stackTrace(Exception e)
	{
		StringBuffer bf = new StringBuffer();
		bf.append("Cause : " + e.getCause() + ", Message : " + e.getMessage());
		StackTraceElement[] elements = e.getStackTrace();
		
		int n = elements.length;
		for (int i = 0; i < n; i++)
		{
			bf.append("\n");
			bf.append(elements[i].getFileName() 
					+ ":" + elements[i].getLineNumber() 
					+ ">> " + elements[i].getMethodName() + "()");
		}
		return bf.toString();
	}
	
	
	
	/**
	 * Builds "Class=> message" for each exception in the cause chain, joined by ", ". A bare
	 * RuntimeException contributes only its message, or nothing if it has none. For example, an
	 * IOException "disk" whose cause is a RuntimeException with no message gives "IOException=>
	 * disk".
	 */
	public static String exceptionMessage(Throwable e)
	{
		String classNm = e.getClass().getSimpleName();
		
		
		
		String errMsg = e.getMessage();
		String error = null;
		
		if (errMsg == null || errMsg.isEmpty())
		{
			if (classNm.equals("RuntimeException"))
			{
				error = null;
			}
			else
			{
				error = classNm;
			}
		}
		else
		{
			if (classNm.equals("RuntimeException"))
			{
				error = errMsg;
			}
			else
			{
				error = String.format("%s=> %s", classNm, errMsg);
			}
			
		}
		
		// A null result from either level is dropped, so the method can return null only when
		// every level contributed nothing.
		if (e.getCause() != null) 
		{
			String causeError = exceptionMessage(e.getCause());
			if (error == null)
			{
				return causeError;
			}
			else if (causeError == null)
			{
				return error;
			}
			else
			{
				return String.format("%s, %s", error, causeError);
			}

		}
		else
		{
			return error;
		}
		
	}
	
	/**
	 * Compares trimmed values and treats null as "", so a null arg matches a null or blank entry;
	 * returns the first match or -1.
	 */
	public static int indexOfArray(String[] args, String arg)
	{
		if(arg == null) {
			arg = "";
		}else {
			arg = arg.trim();
		}
		
		
		if(args != null) {
			int count = args.length;
			for(int i = 0; i < count; i++) {
				String temp = args[i];
				if(temp == null) {
					temp = "";
				}else {
					temp = temp.trim();
				}
				
				if(arg.equals(temp))
					return i;
			}
		}
		
		return -1;
	}
	
	
	/**
	 * Writes the text line by line in UTF-8 with println, so line breaks become the writer's own
	 * separator; the response writer is closed afterwards.
	 */
	public static void callback(String contents, HttpServletResponse response) {		
		response.setCharacterEncoding("UTF-8");
		BufferedReader reader = new BufferedReader(new StringReader(contents));
		PrintWriter writer = null;
		try {
			writer = response.getWriter();			
			String line = "";
			while( (line = reader.readLine()) != null ){
				writer.println(line);
			}						
			response.flushBuffer();
		}catch(IOException e1) {
			e1.printStackTrace(); 
		}finally{			
			if(reader != null) try{reader.close();} catch(IOException e){ e.printStackTrace(); }	
			if(writer != null) writer.close();
		}
	}	
	
	
	/**
	 * Compares at most n characters, capped at the shorter length, and returns only -1, 0 or 1. A
	 * prefix counts as equal: strncmp("ab", "abc", 3) caps n at 2 and returns 0.
	 */
	public static int strncmp(CharSequence str1, CharSequence str2, int n) {
		int len1 = str1.length();
		int len2 = str2.length();
		
		if(len1 < n)
			n = len1;
		if(len2 < n)
			n = len2;
		
		int i;
	    for( i = 0; i < n; i++)
	    {
	    	if(str1.charAt(i) == str2.charAt(i))
	    		continue;
	    	else if(str1.charAt(i) > str2.charAt(i))
	    		return 1;
	    	else
	    		return -1;    		
	    }
	    return 0;
	}	
	
	public static List<String> doTokenize(String line, char delimiter)
	{
		// These defaults pass useEnd false, so the ';' end character has no effect.
		return doTokenize(line, delimiter, false, ';');
	}
	
	public static List<String> doTokenize(String line, String delimiters)
	{
		return doTokenize(line, delimiters, false, ';');
	}
	
	
	public static List<String> doTokenize(String line, char delimiter, boolean useEnd, char endchar)
	{
		return doTokenize(line, String.valueOf(delimiter), useEnd, endchar);
	}
	
	/**
	 * Splits the trimmed line at any character in delimiters and trims each token. A null line
	 * gives an empty list, and empty delimiters give the untrimmed line as the only token.
	 */
	public static List<String> doTokenize(String line, String delimiters, boolean useEnd, char endchar)
	{
		List<String> tokens = new ArrayList<String>();
		if(line == null)
			return tokens;
		
        if(StringUtils.isEmpty(delimiters)) {
        	tokens.add(line);
        	return tokens;
        }
        
		
		char[] chars = line.trim().toCharArray();
		int lastCut = 0;
		
		int length = chars.length;
		for(int i = 0; i < length; i++)
		{
			char currentChar = chars[i];			
			boolean isEnd = i == length-1;
			
			if(delimiters.indexOf(currentChar) > -1 || isEnd)
			{
				
				// At the last character the token runs to the end; it is shortened by one when
				// that character is a delimiter, or the end character with useEnd set.
				int endPosition = isEnd ? length - lastCut: i -lastCut;
				if(isEnd && (delimiters.indexOf(currentChar) >-1 || (useEnd && (endchar == currentChar) ))){
					// With useEnd and ';', "a, b;" gives [a, b]; without useEnd the last token
					// would be "b;".
					--endPosition;
				}
				String value = new String(chars, lastCut, endPosition).trim();

				tokens.add(value);
				lastCut = i + 1;
				
				// a trailing delimiter leaves an empty last token
				if(isEnd && delimiters.indexOf(currentChar) >-1){
					tokens.add("");
					
				}				
			}
		}	
		return tokens;
	}

	
	
	/**
	 * Returns "" for null data.
	 */
	public static String toJson(Object data)
	{
		return toJson(data, false, new String[0]);
	}
	
	public static String toJson(Object data, String... excludes)
	{
		return toJson(data, false, excludes);
	}
	
	public static String toJson(Object data, boolean prettyPrint, String... excludes) {
		if(data == null)
			return "";
		
		JSONSerializer serializer = new JSONSerializer().prettyPrint(prettyPrint);
		if(excludes==null)
			excludes = new String[0];
		
		// "*.class" is always added to the excludes, so the class property never appears in the
		// output.
		if(!ArrayUtils.contains(excludes, "*.class"))
			excludes = ArrayUtils.add(excludes, "*.class");
		
		serializer.exclude(excludes);
		
		// deepSerialize also walks collections and nested objects.
		return serializer.deepSerialize(data);
	}
}
