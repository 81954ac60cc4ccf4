/*
 * Copies named files between a local folder and a remote server whose settings come from
 * FtpConfigManage, using SFTP through JSch or plain FTP through Commons Net. upload and download
 * read the configured server type and dispatch: 1 goes to the SFTP methods, 0 to the FTP methods,
 * and any other value returns false without connecting. Each transfer method opens its own
 * connection with createSftp or initFtpClient, loops over the file names, and closes the
 * connection in its finally block, so no connection is shared between calls. The static Pattern is
 * compiled once and is only used by the FTP upload.
 */
package com.service;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;
import com.talletia.common.config.FtpConfig;
import com.talletia.common.config.FtpConfigManage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

public class FtpUtil {

	public boolean mLogFlag = true;

	/**
	 * 中文字符的正则表达式
	 */
	private static String regEx = "[\\u4e00-\\u9fa5]";

	/**
	 * 集中编译正则表达式
	 */
	private static Pattern pat = Pattern.compile(regEx);

	/**
	 * 上传文件
	 * @param srvName FTP服务器名
	 * @param sPath 对于SFTP是服务器目标文件夹路径 对于FTP是本地文件夹路径
	 * @param tPath 对于SFTP是本地文件夹路径 对于FTP是FTP服务器目标文件夹路径
	 * @return 上传成功true 失败：false
	 * @throws Exception 异常错误
	 */
	public boolean upload(String srvName, String sPath, String tPath, List<String> files) throws Exception {
		// 上传服务端的 sftp 还是 ftp
		int srvType = FtpConfigManage.getFtpProperties(srvName).getSrvType();
		// Stays false when srvType is neither 0 nor 1.
		boolean flag = false;
		if (1 == srvType) {
			// The SFTP path treats sPath as the remote folder and tPath as the local one.
			flag = this.uploadFileBySftp(srvName, sPath, tPath, files);
		} else if (0 == srvType) {
			// The FTP path reads them the other way round (sPath local, tPath remote), and files
			// is passed second because this method's parameters are ordered differently.
			flag = this.uploadFileByFtp(srvName, files, sPath, tPath);
		}
		return flag;
	}

	/**
	 *
	 * @param srvName 服务器名
	 * @param sPath 服务器上的文件夹
	 * @param tPath 本地目标文件夹
	 * @param files 目标文件集合
	 * @return
	 * @throws Exception
	 */
	public boolean download(String srvName, String sPath, String tPath, List<String> files) throws Exception {
		// 下载服务端的 sftp 还是 ftp
		int srvType = FtpConfigManage.getFtpProperties(srvName).getSrvType();
		boolean flag = false;
		if (1 == srvType) {
			// For downloads both protocols take sPath as the remote folder and tPath as the local
			// folder.
			flag = this.downloadFileBySftp(srvName, sPath, tPath,files);
		} else if (srvType == 0) {
			flag = this.downLoadByFtp(srvName, sPath, tPath, files);
		}
		return flag;
	}
	/**
	 * 通过Sftp下载文件
	 * @param
	 * @return 下载成功true 失败false
	 * @throws Exception 异常错误
	 */
	private boolean downloadFileBySftp(String srvName, String sftpPath,
									   String targetPath, List<String> files) throws Exception {
		long start = System.currentTimeMillis();
		ChannelSftp sftp = this.createSftp(srvName);
		OutputStream outputStream = null;
		try {
			boolean isExist = this.isDirExist(sftpPath, sftp);
			// An empty file list, a blank local folder or a blank remote folder throws before any
			// local file is touched, but the connection is still closed by finally.
			if (CollectionUtils.isEmpty(files) || StringUtils.isBlank(targetPath)
					|| StringUtils.isBlank(sftpPath)) {
				throw new Exception("上传参数不能为空");
			}
			if (isExist){
				sftp.cd(sftpPath);
				System.out.println("Change path to {}"
						+ sftpPath);
				for (String fileName : files) {
					// An existing local file is deleted and recreated empty, so each download
					// replaces the local copy rather than appending to it.
					File file = new File(targetPath + File.separator + fileName);
					if (file.exists()) {
						file.delete();
					}
					new File(targetPath).mkdirs();
					file.createNewFile();
					outputStream = new FileOutputStream(file);
					// For an empty name the remote folder is listed and the loop keeps overwriting
					// fileName, so the name fetched is that of the last entry ls returns.
					if (fileName.equals("")) {
						Vector<ChannelSftp.LsEntry> list = sftp.ls(sftpPath);
						Iterator<ChannelSftp.LsEntry> it = list.iterator();
						while (it.hasNext()) {
							ChannelSftp.LsEntry entry = it.next();
							fileName = entry.getFilename();
						}
					}
					// fileName is resolved against the folder set by cd above.
					sftp.get(fileName, outputStream);
					// The stream is closed and nulled here so that finally only closes a stream
					// left open when get throws.
					outputStream.close();
					outputStream = null;
					// The time is measured from method entry, so it grows with each file and
					// includes the connect time.
					System.out.println("{} Download file success. TargetPath: {},Total time {}ms."
							+ fileName + "-----" + targetPath + "-----" + (System.currentTimeMillis()-start));
				}

				// A missing remote folder skips this and falls through to return false after
				// finally disconnects.
				return true;
			}else {
				System.out.println("sftp文件夹不存在");
			}


		} catch (Exception e) {
			System.out.println(e.getMessage());
			throw e;
		} finally {
			if (outputStream != null) {
				outputStream.close();
			}
			this.disconnect(sftp);
		}
		return false;
	}

	/**
	 * 通过Sftp上传文件
	 *
	 * @param srvName
	 *            服务器名称
	 * @param sftpPath
	 *            上传到ftp的路径
	 * @param localPath
	 *            本地文件夹路径
	 * @return 上传成功true 失败：false
	 * @throws Exception
	 *             异常错误
	 */
	private boolean uploadFileBySftp(String srvName, String sftpPath,
									 String localPath, List<String> files) throws Exception {
		// The connection opens before the list is checked, so an empty list still connects and
		// then disconnects in finally.
		ChannelSftp sftp = createSftp(srvName);
		FileInputStream in = null;

		System.out.println("目标路径：" + sftpPath + "  源路径:" + localPath);
		try {
			if (CollectionUtils.isEmpty(files)) {
				throw new Exception("上传参数为空");
			}

			// mkdir creates a single level, so the parent of sftpPath must already exist on the
			// server.
			if (!this.isDirExist(sftpPath, sftp)) {
				sftp.mkdir(sftpPath);
			}

			sftp.cd(sftpPath);
			System.out.println("Change path to {}"
					+ sftpPath);
			for (String fileName : files) {
				// 存在文件时，put 以默认的覆盖模式重新生成
				File localFile = new File(localPath + File.separator + fileName);
				in = new FileInputStream(localFile);
				sftp.put(in, fileName);
				// Nulled after closing so finally does not close the same stream a second time.
				in.close();
				in = null;
				System.out.println("upload file success. TargetPath: {}"
						+ sftpPath);
			}
			// Reaching here means every put succeeded; any failure is thrown out of the loop
			// instead.
			return true;
		} catch (Exception e) {
			System.out.println(e.getMessage());
			throw e;
		} finally {
			if (in != null) {
				in.close();
			}
			this.disconnect(sftp);
		}
	}

	/**
	 * Returns isDir() when lstat succeeds and false when the path does not exist. Any other
	 * failure is thrown.
	 */
	private boolean isDirExist(String directory, ChannelSftp sftp) throws SftpException {
		try {
			SftpATTRS sftpATTRS = sftp.lstat(directory);
			// lstat does not follow symbolic links, so a link pointing at a directory reports
			// false.
			return sftpATTRS.isDir();
		} catch (SftpException e) {
			if (e.id != ChannelSftp.SSH_FX_NO_SUCH_FILE) {
				throw e;
			}
			return false;
		}
	}
	/**
	 * ftp下载文件
	 * @param srvName
	 * @param ftpPath
	 * @param targetPath
	 * @return
	 * @throws Exception
	 */
	private boolean downLoadByFtp(String srvName, String ftpPath, String targetPath, List<String> files) throws Exception {
		FTPClient ftp = this.initFtpClient(srvName);
		boolean flag = false;
		OutputStream outputStream = null;
		try {
			String localPath = targetPath;
			// This is the reply to the login sent in initFtpClient; a rejected login, such as 530,
			// is not 2xx, so the method disconnects and returns false.
			int code = ftp.getReplyCode();
			// 判断是否连接成功
			if(!FTPReply.isPositiveCompletion(code)){
				ftp.disconnect();
				return flag;
			}
			// The path is resolved from the login directory; a failure throws, and the catch logs
			// and rethrows it.
			boolean res = ftp.changeWorkingDirectory(ftpPath);
			if (!res) {
				System.out.println("没有相关文件目录");
				throw new IOException("没有相关文件目录");
			}
			// Binary type keeps the bytes unchanged instead of converting line endings as ASCII
			// mode would. No mode is set here, so FTPClient's default local active mode is used.
			ftp.setFileType(FTP.BINARY_FILE_TYPE);
			for (String ftpFileName : files) {
				File file = new File(localPath + File.separator
						+ ftpFileName);
				outputStream = null;
				//创建文件夹
				File path = new File(localPath);
				if(!new File(localPath).exists()) {
					path.mkdirs();
				}
				//创建文件
				outputStream = new FileOutputStream(file);
				// These two strings are only used for the log line below.
				String utf8Name = new String(ftpFileName.getBytes("utf-8"));
				String isoName = new String(ftpFileName.getBytes("ISO-8859-1"));
				System.out.println(" aaaaa  " + utf8Name + " -------- " + isoName);
				// The name goes out unchanged in the UTF-8 control encoding set before connect.
				boolean downloaded = ftp.retrieveFile(ftpFileName, outputStream);
				// Closed before checking the result, so the local file stays on disk even when the
				// transfer fails.
				outputStream.close();
				if(downloaded){
					System.out.println("下载成功！");
					flag = true;
				}else {
					System.out.println("下载失败！");
				}
				// 226 means the data connection closed after a complete transfer; any other reply,
				// for example 550 for a missing file, throws with the server's text and stops the
				// remaining files.
				if(ftp.getReplyCode()!=FTPReply.CLOSING_DATA_CONNECTION){
					System.out.println(ftpFileName + "下载失败,失败原因:" + ftp.getReplyString());
					throw new RuntimeException(ftpFileName + "下载失败,失败原因:" + ftp.getReplyString());
				}
			}

			ftp.logout();
			return flag;
		} catch (Exception e) {
			System.out.println(e.getMessage());
			throw e;
		} finally {
			if (outputStream != null) {
				outputStream.close();
			}
			// finally disconnects on every exit; an IOException from disconnect propagates and
			// replaces any exception already in flight.
			if (ftp.isConnected()) {
				try {
					ftp.disconnect();
				} catch (IOException ioe) {
					System.out.println(ioe.getMessage());
					throw ioe;
				}
			}
		}
	}


	/**
	 * 通过Ftp上传文件
	 *
	 * @param srvName 服务器名称
	 * @param files   需要上传的文件名集合
	 * @return boolean
	 * @throws IOException IO异常
	 *                     localPath本地源文件夹
	 */
	private boolean uploadFileByFtp(String srvName,
									List<String> files, String localPath, String targetPath)
			throws Exception {
		boolean flag = false;
		FTPClient ftp = this.initFtpClient(srvName);
		InputStream input = null;
		try {
			FtpConfig ftpConfig = FtpConfigManage.getFtpProperties(srvName);

			/**
			 * 模式设置
			 */
			if (ftpConfig.getFtpMode() == 0) {
				ftp.enterLocalActiveMode();
			} else if (1 == ftpConfig.getFtpMode()) {
				ftp.enterLocalPassiveMode();
			}

			// 服务器上的目标文件夹不存在时创建, 已存在时返回false
			ftp.makeDirectory(targetPath);

			// Binary type so files go up byte for byte.
			ftp.setFileType(FTP.BINARY_FILE_TYPE);

			for (String filename : files) {

				System.out.println("文件名:" + filename);

				input = new FileInputStream(localPath
						+ File.separator + filename);

				String utf = "utf-8";
				// The class spans U+4E00 to U+9FA5; find succeeds as soon as one such character
				// occurs anywhere in the name.
				Matcher matcher = pat.matcher(filename);
				if (matcher.find()) {
					ftp.setControlEncoding(utf);
					System.out.println(" ---- "+ filename);
					 // The control encoding is UTF-8 on both paths, set before connect, so the
					 // name goes out unchanged.
					System.out.println(" ========= " + filename);
				} else {
					ftp.setControlEncoding(utf);
				}

				// File.separator is the local system's separator, so the remote path takes a
				// backslash when this runs on Windows.
				String remote = targetPath + File.separator + filename;
				// A refused store returns false at once and later names in the list are not sent,
				// although earlier ones remain on the server.
				if (!ftp.storeFile(remote, input)) {
					input.close();
					return flag;
				}
				// Since a failure returns early, true at the end means every file was stored.
				flag = true;
				input.close();
			}
			ftp.logout();
			return flag;
		} catch (IOException e) {
			System.out.println(e.getMessage());
			throw e;
		} finally {
			if (input != null) {
				input.close();
			}
			if (ftp.isConnected()) {
				try {
					ftp.disconnect();
				} catch (IOException ioe) {
					throw ioe;
				}
			}
		}
	}

	/**
	 * 初始化ftp客户端
	 *
	 * @param srvName
	 * @return
	 * @throws Exception
	 */
	private FTPClient initFtpClient(String srvName) throws Exception {
		FTPClient ftpC = new FTPClient();
		// Set before connect because Commons Net builds the control-channel reader and writer with
		// this encoding while connecting.
		ftpC.setControlEncoding("UTF-8");
		try {
			FtpConfig ftpConfig = FtpConfigManage.getFtpProperties(srvName);
			System.out.println("connecting...ftp服务器:"
					+ ftpConfig.getIpAddress());
			ftpC.connect(ftpConfig.getIpAddress(), ftpConfig.getPort());
			ftpC.login(ftpConfig.getUsername(), ftpConfig.getPassword());
			int replyCode = ftpC.getReplyCode();
			// A negative reply is only logged and the client is still returned connected;
			// downLoadByFtp checks the reply code again.
			if (!FTPReply.isPositiveCompletion(replyCode)) {
				System.out.println("connect failed...ftp服务器:"
						+ ftpConfig.getIpAddress() + ":" + ftpConfig.getPort());
			}
			System.out.println("connect successfu...ftp服务器:"
					+ ftpConfig.getIpAddress() + ":" + ftpConfig.getPort());
		} catch (Exception e) {
			System.out.println(e.getMessage());
			// On any failure the socket is closed before rethrowing, so callers never receive a
			// half-open client.
			if (ftpC.isConnected()) {
				ftpC.disconnect();
			}
			throw e;
		}
		return ftpC;
	}

	/**
	 * 创建sftp连接
	 *
	 * @param srvName
	 *            服务器名称
	 * @return
	 * @throws Exception
	 *             异常错误
	 */
	private ChannelSftp createSftp(String srvName) throws Exception {
		JSch jsch = new JSch();
		// Host keys are read from known_hosts in the user's home; with StrictHostKeyChecking set
		// to yes below, session.connect throws when the server's key is absent or different.
		jsch.setKnownHosts(new File(System.getProperty("user.home"),
				".ssh" + File.separator + "known_hosts").getPath());
		FtpConfig ftpConfig = FtpConfigManage.getFtpProperties(srvName);
		System.out.println("Try to connect sftp["
				+ ftpConfig.getUsername() + "@"
				+ ftpConfig.getIpAddress() + "]");
		Session session = this.createSession(jsch, ftpConfig.getIpAddress(),
				ftpConfig.getUsername(), ftpConfig.getPort());
		session.setPassword(ftpConfig.getPassword());
		session.setConfig("StrictHostKeyChecking", "yes");
		session.connect();
		System.out.println("Session connected to {}." + ftpConfig.getIpAddress());
		Channel channel;
		try {
			// If opening the channel fails, the already connected session is closed before
			// rethrowing.
			channel = session.openChannel("sftp");
			channel.connect();
		} catch (JSchException e) {
			session.disconnect();
			throw e;
		}
		System.out.println("Channel created to {}." + ftpConfig.getIpAddress());
		// The cast holds because JSch returns a ChannelSftp for the "sftp" channel type.
		return (ChannelSftp) channel;
	}

	/**
	 * 创建一个session
	 *
	 * @param jsch
	 * @param host
	 * @param username
	 * @param port
	 * @return
	 * @throws Exception
	 */
	private Session createSession(JSch jsch, String host, String username,
								  Integer port) throws Exception {
		Session session = null;
		// A port of zero or below uses JSch's default SSH port, 22.
		if (port <= 0) {
			session = jsch.getSession(username, host);
		} else {
			session = jsch.getSession(username, host, port);
		}
		if (session == null) {
			throw new Exception(host + " session is null");
		}
		return session;
	}

	/**
	 * 断开sftp
	 *
	 * @param sftp ChannelSftp
	 */
	private void disconnect(ChannelSftp sftp) {
		try {
			// 使用finally中的代码断开打开的session和通道连接
			// 2个断开的区别:
			// sftp可能连接也有可能会断开,但是session也许还是连接的,这点很重要
			// 所以断开连接时也要断开session
			if (sftp != null) {
				// Closing the channel does not close its session, so the session is disconnected
				// separately below.
				if (sftp.isConnected()) {
					sftp.disconnect();
				} else if (sftp.isClosed()) {
					System.out.println("sftp is closed already");
				}
				if (sftp.getSession() != null) {
					sftp.getSession().disconnect();
				}
			}
		} catch (JSchException e) {
			// getSession can throw JSchException; it is printed and not rethrown, so callers'
			// finally blocks do not fail here.
			e.printStackTrace();
		}

	}
}
