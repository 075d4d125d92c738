package com.cynerio.commons.util;

import com.cynerio.commons.process.ProcessLauncher;
import com.cynerio.commons.process.exception.UnsupportedArgumentException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.NameFileFilter;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FilesUtils extends FileUtils {

	private static FileFilter dirFilter = new FileFilter() {
		@Override
		public boolean accept(File file) {
			return file.isDirectory();
		}
	};

	/**
	 * Chunk length passed to each transferTo call in mergeTextFiles.
	 */
	private static final long TRANSFER_SIZE = 50 * 1024 * 1024; // 50M


	private static final Logger logger = LogManager.getLogger(FilesUtils.class);

	/**
	 * 소스파일을 목적지 파일로 복사한다.
	 * 
	 * @param src           원본 파일명
	 * @param dst           대상 파일명
	 * @throws IOException
	 *             입출력 예외
	 */
	public static void copyFile(String src, String dst) throws IOException {
		// Empty strings are rejected the same way as null.
		if (StringUtils.isEmpty(src)) {
			throw new NullPointerException("Source must not be null");
		}
		if (StringUtils.isEmpty(dst)) {
			throw new NullPointerException("Destination must not be null");
		}

		File srcFile = new File(src);
		File destFile = new File(dst);

		copyFile(srcFile, destFile);
	}

	/**
	 * 파일 내용 라인 수를 카운트한다.
	 * 
	 * @param filename
	 * @return
	 * @throws IOException
	 *             IO오류
	 * @throws InterruptedException
	 *             Thread 오류
	 * @throws UnsupportedArgumentException
	 *             위치 오류
	 */
	public static int countLine(String filename) throws IOException, UnsupportedArgumentException, InterruptedException {
		// On Linux/Unix the count comes from "wc -l"; the first output token is parsed, which
		// depends on how runShell splits output.
		if (SystemUtils.IS_OS_LINUX || SystemUtils.IS_OS_UNIX) {
			ProcessLauncher launcher = ProcessLauncher.newInstance();
			String command = "wc";
			String[] args = { "-l", filename };
			String[] result = launcher.runShell(command, args);
			return NumberUtil.atoi(result[0]);
		} else {
			int count = 0;
			LineNumberReader reader = null;
			try {
				reader = new LineNumberReader(new FileReader(filename));
				// Skipping to the end makes LineNumberReader count line terminators; a last line
				// with no newline is not counted.
				reader.skip(Long.MAX_VALUE);
				count = reader.getLineNumber();
			} finally {
				if (reader != null)
					try {
						reader.close();
					} catch (Exception e) {
					}
			}
			return count;
		}
	}

	/**
	 * 디렉토리 아래의 모든 서브디렉토리와 파일을 삭제한다. 해당 디렉토리까지 제거하기 위해서는
	 * 두번째 매개변수를 true로 설정한다.
	 */
	public static void deleteDirs(File file, boolean isDirDelete) {
		// Any non-file path is passed on, including ones that do not exist; execDelDirs returns
		// early for those.
		if (!file.isFile()) {
			execDelDirs(file, isDirDelete);
		}
	}

	/**
	 * 디렉토리 아래의 모든 서브디렉토리와 파일을 삭제한다. 해당 디렉토리까지 제거하기 위해서는
	 * 두번째 매개변수를 true로 설정한다.
	 */
	public static void deleteDirs(String path, boolean isDirDelete) {
		deleteDirs(new File(path), isDirDelete);
	}

	/**
	 * 파일을 삭제한다.
	 * 
	 * @param path
	 *            삭제할 파일의 이름
	 *
	 */
	public static boolean deleteFile(String path) {
		File file = new File(path);
		if (!file.exists()) {
			return false;
		}
		return file.delete();
	}

	public static void dumpFile(File realFile, OutputStream outputstream) {
		// A read or write error is thrown as RuntimeException; the input stream is closed either
		// way.
		byte[] readByte = new byte[4096];
		try (BufferedInputStream bufferedinputstream = new BufferedInputStream(new FileInputStream(realFile))) {
			int i;
			while ((i = bufferedinputstream.read(readByte, 0, 4096)) != -1)
				outputstream.write(readByte, 0, i);
		} catch (Exception exception) {
			throw new RuntimeException(exception);
		}
	}

	/**
	 * 파일경로에서 확장자명 추출
	 * 
	 * @param filePath
	 *            파일 경로명
	 * @return 확장자명
	 */
	public static String extractExtName(String filePath) {
		// Returns the text after the last dot of the file name, so "dir.v2/file" gives "", and
		// "a." gives "".
		if (filePath == null || filePath.isEmpty())
			return "";
		int pos = filePath.lastIndexOf(".");
		if (pos < 0 || pos < Math.max(filePath.lastIndexOf('/'), filePath.lastIndexOf('\\')))
			return "";
		return filePath.substring(pos + 1);
	}

	/**
	 * 파일경로에서 파일명 추출
	 * 
	 * @param filePath
	 *            파일명
	 * @return 경로명추출 파일명
	 */
	public static String extractFileName(String filePath) {
		File file = new File(filePath);
		return file.getName();
	}

	public static String file_rename(String folderPath, String fileName) {
		return getIndexFile(folderPath, fileName, false).getName();
	}

	/**
	 * dir1/dir2/dir3/dir4... 형태의 경로 문자열을 생성한다.
	 * 
	 * @param dirs
	 *            Directory listings
	 * @return 연결된 디렉토리 정보
	 */
	public static String generatePath(final String... dirs) {
		// At least two parts are required; one or zero throws.
		if (dirs.length < 2)
			throw new RuntimeException("two or more of the parameters must be entered.");
		final String separator = File.separator;
		final StringBuffer sb = new StringBuffer();

		for (String dir : dirs) {
			// Mode 3 strips one leading and one trailing separator from each part before joining;
			// the first part keeps its leading one (mode 2), so an absolute path stays absolute.
			String dirName = trimSeperator(sb.length() == 0 ? 2 : 3, dir);
			sb.append(dirName).append(separator);
		}

		// Drops the separator appended after the last part.
		sb.setLength(sb.length() - 1);
		return sb.toString();
	}

	/**
	 * 지정경로의 표준 경로를 반환한다.
	 * 
	 * @param path
	 *            파일명
	 * @return 표준경로명
	 * @throws IOException
	 *             IO 오류
	 */
	public static String getCanonicalPath(String path) throws IOException {
		return getCanonicalPath(path, "UTF-8");
	}
	
	
	/**
	 * 지정경로의 표준 경로를 반환한다.
	 * 
	 * @param path 파일명
	 * @param enc 인코딩
	 * @return 표준경로명
	 * @throws IOException IO 오류
	 */
	public static String getCanonicalPath(String path, String enc) throws IOException {
		// "classpath:" paths are resolved relative to this class's package unless they start with
		// '/'; the URL is decoded with enc so escapes such as %20 become characters again.
		if (path.startsWith("classpath:")) {
			URL url = FilesUtils.class.getResource(path.substring("classpath:".length()));

			String filePath = "";
			if (url != null) {
				filePath = url.getFile();
				filePath = URLDecoder.decode(filePath, enc);
			}
			path = filePath;
		}

		// An unresolved classpath resource or an empty path returns "" rather than a canonical
		// path.
		if (StringUtils.isEmpty(path)) {
			return "";
		}

		File file = new File(path);
		return file.getCanonicalPath();
	}

	/**
	 * Returns the leaf directories under dir, meaning those with no subdirectories; dir itself is
	 * returned when it has none.
	 */
	public static List<File> getChildDirectorys(File dir) {
		List<File> dirList = new ArrayList<File>();

		// listFiles returns null when dir is not a readable directory, so the length check then
		// throws NullPointerException.
		File[] subDirs = dir.listFiles(dirFilter);

		if (subDirs.length == 0) {
			List<File> list = new ArrayList<File>();
			list.add(dir);
			return list;
		}

		for (File subDir : subDirs) {
			dirList.addAll(getChildDirectorys(subDir));
		}
		return dirList;
	}

	/**
	 * 경로명에서 확장자명 추출
	 * 
	 * @param path
	 *            파일명
	 * @return 확장자명
	 */
	public static String getExtension(String path) {
		return extractExtName(path);
	}

	/**
	 * 파일경로에서 파일명 추출
	 * 
	 * @param filePath
	 *            파일명
	 * @return 경로명추출 파일명
	 */

	public static String getFileName(String filePath) {
		return extractFileName(filePath);
	}

	/**
	 * 파일 사이즈
	 * 
	 * @param filePath
	 *            파일명
	 * @return 파일 사이즈
	 */
	public static long getFileSize(String filePath) {
		File file = new File(filePath);
		if (file.isFile()) {
			return file.length();
		}

		return -1;
	}

	/**
	 * 파일 타입정보를 반환한다.
	 * 
	 * @param fileName
	 *            파일명
	 * @return 파일타입정보
	 */
	public static String getFileType(String fileName) {
		return extractExtName(fileName);
	}

	/**
	 * 동일한 디렉토리 이름이 존재하는 경우 Indexing 처리된 디렉토리 정보를 반환한다.
	 * 
	 * @param dirPath
	 *            경로명
	 * @param dirName
	 *            디렉토리명
	 * @param createDir
	 *            디렉토리 생성 여부
	 * @return 존재하는 디렉토리 이름으로 생성 여부에 따른 디렉토리 핸들(정보)
	 */
	public static File getIndexDirectory(String dirPath, String dirName, boolean createDir) {
		// Tries dirName first, then dirName_000 up to dirName_999, and throws once all are taken.
		String indexDirPath = dirPath + "/" + dirName;
		// The parent is created as a side effect even when createDir is false.
		File dir = new File(dirPath);
		if (!dir.exists()) {
			dir.mkdirs();
		}

		File resultDir = null;
		int i = 0;
		resultDir = new File(indexDirPath);
		while (resultDir.exists()) {
			if (i > 999)
				throw new RuntimeException("you can't create Directory!");

			indexDirPath = String.format("%s/%s_%03d", dirPath, dirName, i);
			resultDir = new File(indexDirPath);
			i++;
		}
		if (createDir)
			resultDir.mkdirs();
		return resultDir;
	}

	/**
	 * 디렉토리명 + Indexing된 파일명에 대한 파일 인스턴스를 반환한다.
	 * 
	 * @param dirPath
	 *            경로명
	 * @param fileName
	 *            파일명
	 * @param createTempFile
	 *            임시 파일 생성 여부
	 * @return Indexing 파일 인스턴수
	 */
	public static File getIndexFile(String dirPath, String fileName, boolean createTempFile) {
		// Tries fileName, then name_00.ext up to name_99.ext; when dirPath does not exist it
		// returns null.
		String indexFilePath = dirPath + "/" + fileName;

		File dir = new File(dirPath);
		File resultFile = null;
		if (dir.exists()) {
			String strExt = getExtension(fileName);
			strExt = StringUtils.isEmpty(strExt) ? "" : "." + strExt;

			// Example: "a.txt" gives stem "a" and ".txt", so the candidates are a_00.txt, a_01.txt
			// and so on.
			String strFileNameNoExt = fileName.substring(0, fileName.length() - strExt.length());

			int i = 0;
			resultFile = new File(indexFilePath);
			while (resultFile.exists()) {
				if (i > 99)
					throw new RuntimeException("you can't create file!");

				indexFilePath = String.format("%s/%s_%02d%s", dirPath, strFileNameNoExt, i, strExt);
				resultFile = new File(indexFilePath);
				i++;
			}

			try {
				// The exists check and createNewFile are separate steps, so another process may
				// take the name in between.
				if (createTempFile)
					resultFile.createNewFile();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}

		return resultFile;
	}

	/**
	 * JVM이 구동되는 환경에서의 임시 디렉토리 위치를 반환한다.
	 * 
	 * @return 기본 설정 디렉토리 정보
	 */
	public static File getTempDir() {
		return new File(System.getProperty("java.io.tmpdir"));
	}

	/**
	 * 원본 파일[orgFile]에 대한 Backup파일을 생성을 위한 파일 인스턴스를 반환한다.
	 * 파일명-yyyyMMddHHmmss-시퀀스(000~999) 형태 중 존재하지 않는 이름으로 생성한다. 생성된 파일은 0 byte이다.
	 * 
	 * @param orgFile
	 *            원본되는 파일 인스턴스
	 * @return Working 파일 인스턴스
	 * @throws IOException
	 *             IO 예외
	 */
	public static File getWorkFile(File orgFile) throws IOException {
		return getWorkFile(orgFile, new SimpleDateFormat("yyyyMMddHHmmss"));
	}

	/**
	 * 원본 파일[orgFile]에 대한 Backup파일을 생성을 위한 파일 인스턴스를 반환한다.
	 * 파일명-날짜-시퀀스(000~999) 형태 중 존재하지 않는 이름으로 생성한다. 생성된 파일은 0 byte이다.
	 * 
	 * @param orgFile
	 *            원본되는 파일 인스턴스
	 * @param dateFormat
	 *            날짜 포멧
	 * @return Working 파일 인스턴스
	 * @throws IOException
	 *             IO 예외
	 */
	public static File getWorkFile(File orgFile, DateFormat dateFormat) throws IOException {
		String fileName = orgFile.getName();

		File dir = orgFile.getParentFile();

		String[] fileNameArr = new String[1];

		String workTime = dateFormat.format(new Date());
		String workFileName = null;
		// Up to 1000 names "name-time-NNN" are tried; if all exist, the last candidate (999) is
		// still used.
		for (int i = 0; i < 1000; i++) {
			fileNameArr[0] = workFileName = String.format("%s-%s-%03d", fileName, workTime, i);
			FileFilter filter = new NameFileFilter(fileNameArr);

			File[] fileList = dir.listFiles(filter);
			if (fileList == null || fileList.length == 0)
				break;
		}

		File result = new File(String.format("%s/%s", dir.getPath(), workFileName));
		// The result is 0 bytes; the return value is ignored, so an existing file is returned
		// unchanged.
		result.createNewFile();

		return result;
	}

	/**
	 * 지정되는 파일 리스트가 파일 자체가 있는가를 체크한다.
	 * 
	 * @param fileList
	 *            File 객체 리스트
	 * @return 유효한 파일 정보 문자열
	 */
	public static String isValidFile(List<File> fileList) {
		StringBuffer returnMessage = new StringBuffer();
		String currentMessage = "";
		for (File currentFile : fileList) {
			if (currentFile.exists() && currentFile.isFile() && currentFile.canRead()) {
				currentMessage = "";
			} else {
				// The canWrite branch is never reached, because canRead already passed when the
				// file got here.
				if (!currentFile.exists()) {
					currentMessage = "File not found: ";
				} else if (!currentFile.isFile()) {
					currentMessage = "It is not valid File object: ";
				} else if (!currentFile.canRead()) {
					currentMessage = "File can't read: ";
				} else if (!currentFile.canWrite()) {
					currentMessage = "File can't write: ";
				} else {
					currentMessage = "Unknown Error: ";
				}
			}
			// Only problem files are reported, one per line; all valid files yield "".
			if (currentMessage.length() > 0) {
				try {
					returnMessage.append(currentMessage).append(currentFile.getCanonicalPath()).append('\n');
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return returnMessage.toString();
	}

	/**
	 * 기본 경로(디렉토리)를 생성을 지원한다.
	 * 
	 * @param path
	 *            경로명
	 */
	public static void makeBasePath(String path) {
		File dir = new File(path);
		if (!dir.exists()) {
			dir.mkdirs();
		}
	}

	/**
	 * 디렉토리 생성을 지원한다.
	 * 
	 * @param dir
	 *            디렉토리명
	 */
	public static void makeDir(String dir) {
		File directory = new File(dir);
		if (!directory.exists()) {
			directory.mkdirs();
		}
	}

	/**
	 * 파일목록 파일정보를 파일로 merge하는 기능을 제공한다.
	 * @param fromFileList       원본 파일 정보 리스트
	 * @param toFile             대상단 파일 정보
	 * @throws IOException
	 *             IO 오류 처리
	 */
	public static void mergeTextFiles(List<File> fromFileList, File toFile) throws IOException {
		mergeTextFiles(fromFileList, toFile, 0, true);
	}

	/**
	 * 파일목록 파일정보를 파일로 merge하는 기능을 제공한다.
	 * @param fromFileList       원본 파일 정보 리스트
	 * @param toFile             대상단 파일 정보
	 * @throws IOException
	 *             IO 오류 처리
	 */
	public static void mergeTextFiles(List<File> fromFileList, File toFile, long startLine) throws IOException {
		mergeTextFiles(fromFileList, toFile, startLine, true);
	}

	/**
	 * 파일목록 파일정보를 파일로 merge하는 기능을 제공한다.
	 * 
	 * @param fromFileList       원본 파일 정보 리스트
	 * @param toFile             대상단 파일 정보
	 * @param deleteList         기존 원본 파일 삭제 여부
	 * @throws IOException
	 *             IO 오류 처리
	 */
	public static void mergeTextFiles(List<File> fromFileList, File toFile, long startLine, boolean deleteList)
			throws IOException {
		FileChannel toFileChannel = null;
		FileChannel fromFileChannel = null;

		RandomAccessFile inStream = null;

		FileOutputStream outStream = null;

		try {
			// create output stream.
			outStream = new FileOutputStream(toFile, true);
			toFileChannel = outStream.getChannel();

			for (File fromFile : fromFileList) {
				inStream = new RandomAccessFile(fromFile, "r");

				// Skips the first startLine lines of each source, e.g. a header line in every
				// file.
				if (startLine > 0) {
					for (int i = 0; i < startLine; i++)
						inStream.readLine();
				}

				fromFileChannel = inStream.getChannel();

				// Copying starts at the reader's position, just after the skipped lines.
				long pt = inStream.getFilePointer();
				long remainSize = fromFileChannel.size() - pt;

				while (remainSize > 0) { // Take control to merge the file.
					// transferTo may copy fewer bytes than asked, so pt advances by what it
					// copied.
					long transferred = fromFileChannel.transferTo(pt, TRANSFER_SIZE, toFileChannel);
					pt += transferred;

					remainSize -= transferred;
				}

				fromFileChannel.close();

				try {
					inStream.close();
				} catch (Exception e) {
				}

				inStream = null;
				fromFileChannel = null;

				// Sources are deleted one by one after being copied, so a failure partway leaves
				// the earlier ones already removed.
				if (deleteList) { // Delete the file to that you finished merging
					if (!FileUtils.deleteQuietly(fromFile))
						logger.warn("fail to delete file (file:" + fromFile + ")");
				}
			}

		} finally {
			IOUtils.closeQuietly(fromFileChannel);
			IOUtils.closeQuietly(toFileChannel);

			IOUtils.closeQuietly(inStream);
			IOUtils.closeQuietly(outStream);
		}
	}

	/**
	 * 원본파일을 대상단 파일로 이동
	 * 
	 * @param src 원본파일명
	 * @param dst 대상단 파일명
	 * @throws IOException
	 *             IO오류 예외
	 */
	public static void moveFile(String src, String dst) throws IOException {
		if (src == null) {
			throw new NullPointerException("Source must not be null");
		}

		if (dst == null) {
			throw new NullPointerException("Destination must not be null");
		}


		File srcFile = new File(src);
		File destFile = new File(dst);
		moveFile(srcFile, destFile);
	}

	/**
	 * 전달받은 파일 경로 처리 : 디렉토리 정보 경로 중에서 type으로 첫글자가 '/' 이거나, 끝글자가 '/'일 경우 빼고 반환하는 함수
	 * 
	 * @param type
	 *            0x1 : 처음 글자만 자름<br>
	 *            0x2 : 끝글자만 자름<br>
	 *            나머지 <br>
	 * @param dir
	 *            디렉토리 정보
	 * @return 처리된 디렉토리 정보
	 */
	public static String trimSeperator(int type, String dir) {
		// Types 1 and 2 trim only the first or only the last char; any other value of at least 1
		// (e.g. 3) trims both. Values below 1 return dir unchanged.
		if (StringUtils.isEmpty(dir) || type < 0x1)
			return dir;

		StringBuilder sb = new StringBuilder(dir);
		char ch = 0x00;

		if (type != 0x2) {
			if (sb.length() > 0) {
				ch = sb.charAt(0);
				if (ch == '/' || ch == '\\')
					sb.deleteCharAt(0);
			}
		}

		if (type != 0x1) {
			if (sb.length() > 0) {
				ch = sb.charAt(sb.length() - 1);
				if (ch == '/' || ch == '\\')
					sb.setLength(sb.length() - 1);
			}
		}

		return sb.toString();
	}

	/**
	 * 디렉토리 및 파일을 삭제한다.
	 */
	private static void execDelDirs(File file, boolean isDirDelete) {
		if (!file.exists())
			return;
		// listFiles is null when file exists but is not a directory, so the loop then throws.
		File[] files = file.listFiles();
		for (int i = 0; i < files.length; i++) {
			if (files[i].isDirectory()) {
				execDelDirs(files[i], isDirDelete);
			} else {
				files[i].delete();
			}
		}
		// With isDirDelete false the directory tree stays, emptied of files.
		if (isDirDelete)
			file.delete();
	}

	/**
	 * Change file size specified
	 * 
	 * @param file processing file
	 * @param size changed file size
	 * @param checkNewLine Managing new line(\n)
	 * @throws IOException Resize IO exception
	 */
	public static void resizeFile(File file, long size, boolean checkNewLine) throws IOException {
		// Only shrinks; a file already smaller than size is left unchanged.
		if (file.length() < size)
			return;

		FileChannel toFileChannel = null;
		RandomAccessFile writer = null;

		try {
			writer = new RandomAccessFile(file, "rw");

			toFileChannel = writer.getChannel();
			toFileChannel.truncate(size);

			if (checkNewLine) {
				// After truncating, the last byte is checked, and a newline is appended when it is
				// missing, making the file size+1 bytes long. size 0 makes seek(-1) throw.
				writer.seek(size - 1);
				final int ch = writer.readByte();
				if (ch != '\n')
					writer.write("\n".getBytes());
			}
		} finally {
			if (toFileChannel != null)
				try {
					toFileChannel.close();
				} catch (Exception e) {
				}
			if (writer != null)
				try {
					writer.close();
				} catch (Exception e) {
				}
		}
	}
}
