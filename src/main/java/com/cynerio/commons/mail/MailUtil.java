/*
 * Builds mail bodies from text templates and sends HTML mail through Spring's JavaMailSender. The
 * createContents overloads for a File and for the default charset all end in the InputStream
 * version. That version reads the template line by line, replaces each <#key#> marker with the
 * map's value, or with nothing when the key is missing, and joins the lines with '\n'. The
 * sendHtmlMail overloads likewise fill in a null attachment map or UTF-8 and call the full
 * version, which builds a multipart MimeMessage, B-encodes the subject and attachment names, adds
 * inline resources and attachments, then sends.
 */
package com.cynerio.commons.mail;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;

import org.apache.commons.io.IOUtils;
import org.springframework.core.io.Resource;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.MimeMessageHelper;

public class MailUtil {

	private static final String DefaultCharset = "UTF-8";

	private static final String ParamStart = "<#";
	private static final String ParamEnd = "#>";

	public static String createContents(File templateFile,
			Map<String, String> paramMap) throws IOException {
		return createContents(templateFile, paramMap, DefaultCharset);
	}

	public static String createContents(File templateFile,
			Map<String, String> paramMap, String templateEncoding)
			throws IOException {
		// The file overload opens and closes its own stream; the InputStream overloads leave
		// closing to the caller.
		try (InputStream templateStream = new FileInputStream(templateFile)) {
			return createContents(templateStream, paramMap, templateEncoding);
		}
	}

	public static String createContents(InputStream templateStream,
			Map<String, String> paramMap) throws IOException {
		return createContents(templateStream, paramMap, DefaultCharset);
	}

	public static String createContents(InputStream templateStream,
			Map<String, String> paramMap, String templateEncoding)
			throws IOException {

		// readLines drops the line terminators, so every output line, the last included, ends with
		// '\n' whatever the template used.
		List<String> lines = IOUtils.readLines(templateStream, templateEncoding);

		StringBuilder contents = new StringBuilder(1000);

		for (String line : lines) {

			StringBuilder sbLine = new StringBuilder(line);

			int start = -1;
			int from = 0;
			// Example: "Hi <#name#>!" with name=Bob: start 3, end 9, key "name"; deleting 3 to 11
			// leaves "Hi !", inserting gives "Hi Bob!", and from becomes 6, where the next search
			// finds nothing.
			do {
				start = sbLine.indexOf(ParamStart, from);

				if (start > -1) {

					// The end marker is searched after the start marker.
					int end = sbLine.indexOf(ParamEnd, start + ParamStart.length());

					if (end > -1) {

						String paramKey = sbLine.substring(start
								+ ParamStart.length(), end);

						String value = paramMap.get(paramKey);

						sbLine.delete(start, end + ParamEnd.length());
						// A key not in the map inserts nothing. The next pass starts after the
						// inserted value, so a value holding "<#" is never read again.
						if (value == null) {
							value = "";
						}
						sbLine.insert(start, value);
						from = start + value.length();

					} else {

						// A start marker with no end marker stays as literal text and stops the
						// scan of this line.
						start = -1;
					}
				}

			} while (start > -1);

			contents.append(sbLine).append('\n');
		}

		return contents.toString();
	}

	public static void sendHtmlMail(JavaMailSender mailSender, String fromMail,
			String fromName, String toEmail, String toName, String subject,
			String content, Map<String, Resource> inlineRes)
			throws UnsupportedEncodingException, MessagingException {

		sendHtmlMail(mailSender, fromMail, fromName, toEmail, toName, subject,
				content, inlineRes, null, DefaultCharset);

	}

	public static void sendHtmlMail(JavaMailSender mailSender, String fromMail,
			String fromName, String toEmail, String toName, String subject,
			String content, Map<String, Resource> inlineRes, String encoding)
			throws UnsupportedEncodingException, MessagingException {

		sendHtmlMail(mailSender, fromMail, fromName, toEmail, toName, subject,
				content, inlineRes, null, encoding);
	}

	public static void sendHtmlMail(JavaMailSender mailSender, String fromMail,
			String fromName, String toEmail, String toName, String subject,
			String content, Map<String, Resource> inlineRes,
			Map<String, File> attachFileMap)
			throws UnsupportedEncodingException, MessagingException {

		sendHtmlMail(mailSender, fromMail, fromName, toEmail, toName, subject,
				content, inlineRes, attachFileMap, DefaultCharset);

	}

	public static void sendHtmlMail(JavaMailSender mailSender, String fromMail,
			String fromName, String toEmail, String toName, String subject,
			String content, Map<String, Resource> inlineRes,
			Map<String, File> attachFileMap, String encoding)
			throws UnsupportedEncodingException, MessagingException {

		MimeMessage message = mailSender.createMimeMessage();
		// Multipart mode (true) is required for addInline and addAttachment below.
		MimeMessageHelper helper = new MimeMessageHelper(message, true,
				encoding);

		helper.setTo(new InternetAddress(toEmail, toName, encoding));
		helper.setFrom(new InternetAddress(fromMail, fromName, encoding));

		// "B" selects base64 encoded-words, so a non-ASCII subject survives in the header.
		helper.setSubject(MimeUtility.encodeText(subject, encoding, "B"));
		helper.setSentDate(new Date());
		// true sends the content as text/html.
		helper.setText(content, true);

		if ((inlineRes != null) && (!inlineRes.isEmpty())) {
			Iterator<Map.Entry<String, Resource>> attacheItr = inlineRes.entrySet()
					.iterator();
			while (attacheItr.hasNext()) {
				Map.Entry<String, Resource> entry = attacheItr.next();
				// Each key becomes the Content-ID that the HTML body refers to with "cid:key".
				helper.addInline(entry.getKey(), entry.getValue());
			}
		}

		if ((attachFileMap != null) && (!attachFileMap.isEmpty())) {
			Iterator<Map.Entry<String, File>> attacheItr = attachFileMap.entrySet()
					.iterator();
			while (attacheItr.hasNext()) {
				Map.Entry<String, File> entry = attacheItr.next();
				// The map key is the attachment's file name, encoded like the subject; the map
				// value supplies the file contents.
				helper.addAttachment(
						MimeUtility.encodeText(entry.getKey(),
								encoding, "B"), entry.getValue());
			}
		}

		mailSender.send(message);
	}

}
