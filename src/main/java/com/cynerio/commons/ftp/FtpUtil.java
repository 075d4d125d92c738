/*
 * Transfers files between a local directory and one remote FTP directory. A Builder gathers the
 * connection settings, and the constructor creates the local directory if it is missing. download,
 * upload, uploadex and moveFiles each call connect themselves, which makes a new FTPClient, logs
 * in, enters hostPath and switches to binary mode. Each of them ends by logging out and
 * disconnecting. getFileNames and close act on whichever client the last connect created, so
 * getFileNames works only on a session that connect opened and no transfer has closed yet.
 */
package com.cynerio.commons.ftp;

import com.cynerio.commons.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPClientConfig;
import org.apache.commons.net.ftp.FTPConnectionClosedException;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPFileEntryParser;
import org.apache.commons.net.ftp.FTPFileFilter;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.parser.FTPFileEntryParserFactory;
import org.apache.commons.net.ftp.parser.ParserInitializationException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/*
 * Remote FTP 업로드/다운로드
 */
public class FtpUtil {
	protected final Logger logger = LogManager.getLogger();

	private FTPClientConfig ftpConfig;
	/**
	 * Replaced on every connect attempt. close and getFileNames act on the most recent one.
	 */
	private FTPClient ftpClient;

	private String hostName = "";
	/**
	 * Kept as text and parsed in connect; a non-numeric value throws NumberFormatException, which
	 * connect does not catch.
	 */
	private String port = "";
	private String user = "";
	private String password = "";
	private String hostPath = "";
	private String localPath = "";
	private File localDir;
	private FTPFileFilter downloadFileFilter;
	private String encode = "";
	private boolean passive = false;

	/**
	 * Copies every Builder value and creates the local directory up front so downloads can write
	 * into it.
	 */
	public FtpUtil(Builder builder) {
		this.hostName = builder.hostName;
		this.port = builder.port;
		this.user = builder.user;
		this.password = builder.password;
		this.hostPath = builder.hostPath;
		this.localPath = builder.localPath;
		this.localDir = new File(localPath);

		if (!this.localDir.exists())
			this.localDir.mkdirs();

		this.downloadFileFilter = builder.downloadFileFilter;
		this.encode = builder.encode;
		this.passive = builder.passive;
	}

	/**
	 * Collects settings with chained calls. Unset values keep their defaults: passive mode off and
	 * no download filter.
	 */
	public static class Builder {
		private String hostName = "";
		private String port = "";
		private String user = "";
		private String password = "";
		private String hostPath = "";
		private String localPath = "";
		private FTPFileFilter downloadFileFilter;
		private String encode = "";
		private boolean passive = false;

		public Builder hostName(String val) {
			this.hostName = val;
			return this;
		}

		public Builder port(String val) {
			this.port = val;
			return this;
		}

		public Builder user(String val) {
			this.user = val;
			return this;
		}

		public Builder password(String val) {
			this.password = val;
			return this;
		}

		public Builder hostPath(String val) {
			this.hostPath = val;
			return this;
		}

		public Builder localPath(String val) {
			this.localPath = val;
			return this;
		}

		public Builder downloadFileFilter(FTPFileFilter fileFilter) {
			this.downloadFileFilter = fileFilter;
			return this;
		}

		public Builder encode(String val) {
			this.encode = val;
			return this;
		}

		public Builder passive(boolean val) {
			this.passive = val;
			return this;
		}

		public FtpUtil build() {
			return new FtpUtil(this);
		}
	}

	/**
	 * FTPClient 환경설정
	 */
	protected void setFTPConfig() {
		// Rebuilt on each connect attempt and applied through configure before the connection is
		// opened. It sets the server language and date formats that listing parsing uses.
		this.ftpConfig = new FTPClientConfig();
		ftpConfig.setServerLanguageCode("euc-kr");
		ftpConfig.setDefaultDateFormatStr("yyyy년 M월 d일");
		ftpConfig.setRecentDateFormatStr("yyyy년 M월 d일");
	}

	/**
	 * FTP 서버에 접속한다.
	 */
	public boolean connect() throws NotChangeFtpDirectoryException {
		// Makes at most two attempts. If the server refuses the first, continue moves to i=2 for a
		// second try. If that also fails, i=3 ends the loop and false is returned.
		boolean ret = false;

		// 최대 2회 접속 시도
		for (int i = 1;; i++) {
			if (i > 2 || ret)
				break;

			try {
				// FTP 클라이언트 객체 생성
				this.ftpClient = new FTPClient();
				this.setFTPConfig();
				this.ftpClient.configure(ftpConfig);

				ftpClient.setControlEncoding(this.encode);
				// Connection attempts give up after 2000 ms.
				ftpClient.setConnectTimeout(2000);

				// 접속 시도
				this.ftpClient.connect(this.hostName, Integer.parseInt(port));
				// Both factory methods return KorOSFTPEntryParser, so every listing is parsed by
				// it, whatever system key the server reports.
				this.ftpClient.setParserFactory(new FTPFileEntryParserFactory() {
					public FTPFileEntryParser createFileEntryParser(FTPClientConfig config)
							throws ParserInitializationException {
						return new KorOSFTPEntryParser(config);
					}

					public FTPFileEntryParser createFileEntryParser(String key)
							throws ParserInitializationException {
						return new KorOSFTPEntryParser();
					}
				});
				// 접속 거부 확인
				int reply = this.ftpClient.getReplyCode();
				// A non-positive reply means the server refused; the connection is dropped and the
				// next attempt starts.
				if (!FTPReply.isPositiveCompletion(reply)) {
					this.ftpClient.disconnect();
					logger.error("서버로부터 연결을 거부당했습니다");
					continue;
				}

				// 서버 로그인
				ret = this.ftpClient.login(this.user, this.password);
				if (!ret) {
					this.ftpClient.disconnect();
					logger.error("서버 로그인 실패했습니다.");
					continue;
				}

				// Passive mode is set after login and before any listing or transfer, which all
				// open data connections.
				if (this.passive) {
					this.ftpClient.enterLocalPassiveMode();
				}

				// The listings show the login directory, before the change into hostPath.
				if (logger.isDebugEnabled()) {
					FTPFile[] ftpDirs = this.ftpClient.listDirectories();
					for (FTPFile ftpFile : ftpDirs) {
						logger.debug(ftpFile);
					}

					FTPFile[] ftpFiles = this.ftpClient.listFiles();
					for (FTPFile ftpFile : ftpFiles) {
						logger.debug(ftpFile);
					}
				}
				// Change FTP Directory
				if (this.ftpClient.changeWorkingDirectory(this.hostPath) ||
						(this.ftpClient.makeDirectory(this.hostPath) && this.ftpClient.changeWorkingDirectory(this.hostPath))) {
				} else {
					this.close();
					throw new NotChangeFtpDirectoryException("ftp host 경로를 변경할 수 없습니다.(host path:"+this.hostPath+")");
				}

				// Binary mode keeps transferred bytes unchanged.
				this.ftpClient.setFileType(FTP.BINARY_FILE_TYPE);

			} catch (SocketException e) {
				logger.error("", e);
			} catch (IOException e) {
				logger.error("", e);
			}
			logger.debug("connect ret : " + ret);
		}

		return ret;
	}

	/**
	 * Needs a live session from connect; the names come from the current remote directory.
	 */
	public List<String> getFileNames() throws IOException {
		String[] names = ftpClient.listNames();
		if (names != null && names.length > 0) {
			System.out.println(names[0]);
		}
		// listNames returns null when the server gives no name list.
		return names == null ? new ArrayList<String>() : Arrays.asList(names);
	}
	/**
	 * FTP 서버에서 파일을 다운로드한다.
	 */
	public List<File> download(boolean delFlag) throws Exception {
		// Returns null when it cannot connect, and a list that may be empty otherwise. Only files
		// that transferred fully are listed.
		if (logger.isDebugEnabled()) {
			logger.debug("===== download start.=====");
		}

		// 서버 접속
		if (!this.connect()) {
			logger.error("HOST : " + this.hostName + ",PORT : " + this.port + ",USER : " + this.user
					+ ",PWD : ****");
			return null;
		}

		if (logger.isDebugEnabled()) {
			logger.debug("connect success");
		}

		FTPFile[] ftpFiles = this.ftpClient.listFiles();
		
		// Both listings read the current directory, which connect already set to hostPath.
		if(this.downloadFileFilter!=null)
			ftpFiles = this.ftpClient.listFiles(null, this.downloadFileFilter);
		else
			ftpFiles = this.ftpClient.listFiles();

		String remoteFileName = "";

		if (logger.isDebugEnabled()) {
			logger.debug("ftpFile Size = " + ftpFiles.length);
			logger.debug(StringUtil.toJson(ftpFiles, true));
		}
		List<File> downloadList = new ArrayList<File>();
		for (FTPFile ftpFile : ftpFiles) {

			try {
				remoteFileName = ftpFile.getName();
			} catch (Exception e) {
				e.printStackTrace();
				continue;
			}
			if (logger.isDebugEnabled())
				logger.debug("Call File : " + remoteFileName + ", Type : " + ftpFile.getType());
			// Only plain files are fetched; directories and links are skipped.
			if (ftpFile.getType() == FTPFile.FILE_TYPE) {
				// Each remote name is resolved under localPath and becomes the local file name.
				File callFile = new File(localPath, remoteFileName);
				// Names that resolve outside localPath, such as "../x", are skipped and never
				// written.
				if (!isInsideLocalPath(callFile)) {
					logger.warn("skip file outside local path(file:" + remoteFileName + ")");
					continue;
				}
				if (logger.isInfoEnabled()) {
					logger.info("[GET] " + remoteFileName + "; "
							+ FileUtils.byteCountToDisplaySize(ftpFile.getSize()));
					logger.info("CALL FILE : " + callFile);
				}

				
				// 파일 전송
				OutputStream outputStream = new FileOutputStream(callFile);
				boolean result;
				try {
					result = this.ftpClient.retrieveFile(ftpFile.getName(), outputStream);
				} catch (IOException e) {
					// A transfer that throws ends the session here, since the logout below is skipped.
					this.close();
					throw e;
				} finally {
					outputStream.close();
				}
				// A failed transfer only warns; the file is neither listed nor deleted remotely.
				if(!result)
				{
					logger.warn("fail to download file(file:" + ftpFile.getName() + ")");
					continue;
				}
				// The remote copy is deleted only after a successful retrieve. A failed delete is
				// logged, and the file is still returned.
				if (delFlag) {
					boolean deleted = this.ftpClient.deleteFile(remoteFileName);
					if (deleted) {
						logger.info("[DEL] " + remoteFileName + "; ");
					} else {
						logger.info("[DEL] " + remoteFileName + "; FAILED!!!");
					}
				}
				downloadList.add(callFile);
			}
		}
		this.ftpClient.logout();
		this.close();
		
		return downloadList;

	}

	/**
	 * Canonicalizes localPath through a child name and appends a separator, so with base
	 * "/data/in/" the file "/data/in2/x" is rejected and "/data/in/x" is accepted.
	 */
	private boolean isInsideLocalPath(File file) throws IOException {
		String base = new File(localPath, "_").getCanonicalFile().getParent();
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}

	/**
	 * FTP 서버에 본 모듈에서 입력한 파일경로의 파일을 업로드 한다.
	 */
	public void upload(File uploadFile) throws Exception {
		logger.debug("upload start.");

		// 서버 접속
		if (!this.connect()) {
			logger.error("connect fail info: HOST : " + hostName + ",PORT : " + port + ",USER : " + user
					+ ",PWD : ****");
			throw new FTPConnectionClosedException("ftp 서버 접속 실패.");
		}
		logger.debug("connect success");

		FileInputStream inputStream = null;
		try {
			inputStream = new FileInputStream(uploadFile);
			boolean isSuccess = this.ftpClient.storeFile(uploadFile.getName(), inputStream);
			if(isSuccess)
			{
				logger.debug(uploadFile + " Success ftp upload.");
			}
			else
			{
				throw new FtpUploadFailException(uploadFile);
			}
		} catch (IOException e) {
			logger.error(uploadFile + " fail ftp upload.", e);
			throw e;
		} finally {
			try {
				if (inputStream != null)
					inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			this.ftpClient.logout();
			this.close();
		}

	}

	/**
	 * FTP 접속 종료
	 */
	public void close() {
		if (ftpClient != null && ftpClient.isConnected()) {
			try {
				ftpClient.disconnect();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	

	/**
	 * Writes under tempPrefix plus the name and then renames, so the final name appears on the
	 * server only after the whole transfer. A failed store or rename throws
	 * FtpUploadFailException, so true is the only value returned.
	 */
	public boolean uploadex(File uploadFile,String tempPrefix)
			throws FtpUploadFailException, NotChangeFtpDirectoryException, IOException {
		logger.info("uploadex start.");
		
		// 서버 접속
		if (!this.connect()) {
			logger.error("connect fail info: HOST : " + this.hostName + ",PORT : " + this.port + ",USER : " + this.user
					+ ",PWD : ****");
			throw new FTPConnectionClosedException("ftp 서버 접속 실패.");
		}
		logger.info("uploadex connect success");

		
		FileInputStream inputStream = null;
		try {
			String orgFileName = uploadFile.getName();
			String tempFileName = tempPrefix + orgFileName;
			inputStream = new FileInputStream(uploadFile);
			boolean isSuccess = this.ftpClient.storeFile(tempFileName, inputStream);

			if(isSuccess)
			{
				isSuccess = this.ftpClient.rename(tempFileName, orgFileName);
			}
			
			if(isSuccess)
			{
				logger.debug(uploadFile + " Success ftp upload.");
			}else{
				throw new FtpUploadFailException(uploadFile);
			}
		} catch (IOException e) {
			logger.error(uploadFile + " fail ftp upload.", e);
			throw e;
		} finally {
			try {
				if (inputStream != null)
					inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			this.ftpClient.logout();
			this.close();
		}
		
		
		return true;
	}

	/**
	 * Uploads each file with the temp-name-and-rename step, then deletes it locally and removes it
	 * from moveFiles. The loop walks a copy so that moveFiles can be changed during it. On the
	 * first failure the loop stops, and moveFiles then holds only the files not yet moved.
	 */
	public boolean moveFiles(Collection<File> moveFiles, String tempPrefix)
			throws NotChangeFtpDirectoryException, FtpUploadFailException, IOException {
		logger.info("uploadex start.");
		
		// 서버 접속
		if (!this.connect()) {
			logger.error("connect fail info: HOST : " + this.hostName + ",PORT : " + this.port + ",USER : " + this.user
					+ ",PWD : ****");
			throw new FTPConnectionClosedException("ftp 서버 접속 실패.");
		}
		logger.info("uploadex connect success");
		
		List<File> uploadFiles = new ArrayList<File>(moveFiles);
		try {
			for (File uploadFile : uploadFiles) {
				FileInputStream inputStream = null;
				try {
					String orgFileName = uploadFile.getName();
					String tempFileName = tempPrefix + orgFileName;
					inputStream = new FileInputStream(uploadFile);
					boolean isSuccess = this.ftpClient.storeFile(tempFileName, inputStream);

					if(isSuccess)
					{
						isSuccess = this.ftpClient.rename(tempFileName, orgFileName);
					}
					
					if(isSuccess)
					{
						logger.debug(uploadFile + " Success ftp upload.");
					}else{
						throw new FtpUploadFailException(uploadFile);
					}
				} catch (IOException e) {
					logger.error(uploadFile + " fail ftp upload.", e);
					throw e;
				} finally {
					try {
						if (inputStream != null)
							inputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				// The local file is removed only after its store and rename both succeeded.
				uploadFile.delete();
				moveFiles.remove(uploadFile);
			}
		} finally {
			// Logout and disconnect run whether the loop finished or threw.
			this.ftpClient.logout();
			this.close();
		}
		
		
		return true;
	}
}
