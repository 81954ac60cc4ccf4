package com.service;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jcraft.jsch.JSchUnknownHostKeyException;
import com.talletia.common.config.FtpConfig;
import com.talletia.common.config.FtpConfigManage;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs FtpUtil against a real SFTP server (Apache MINA SSHD) and a real FTP server (Apache
 * FtpServer) on 127.0.0.1. The FTP server serves the machine's own file system, the SFTP server a
 * folder of its own.
 */
class FtpUtilTest {

	/**
	 * Covers a text file, a binary file with CR LF pairs and a non-ASCII file name, so a transfer
	 * that changed line ends, bytes or the name's encoding fails the comparison.
	 */
	private static final List<String> FILES = Arrays.asList("a.txt", "b.bin", "中文.txt");

	@TempDir
	static Path tmp;

	private static Path local;

	/** Where the SFTP server keeps the path of tmp: it serves its own root, apart from the local disk. */
	private static Path sftpTmp;

	private static String oldHome;

	private static SshServer sshd;

	private static FtpServer ftpServer;

	/**
	 * JUnit makes a new test instance for each test by default, so each test gets its own FtpUtil
	 * while the servers stay shared.
	 */
	private final FtpUtil ftpUtil = new FtpUtil();

	@BeforeAll
	static void startServers() throws Exception {
		local = Files.createDirectories(tmp.resolve("local"));
		Files.write(local.resolve("a.txt"), "hello\n".getBytes(StandardCharsets.UTF_8));
		Files.write(local.resolve("中文.txt"), "你好\n".getBytes(StandardCharsets.UTF_8));
		byte[] bytes = new byte[3000];
		new Random(7).nextBytes(bytes);
		// Seed 7 gives the same bytes on every run; CR LF is written at 0 and 1, 100 and 101, and
		// so on up to 2900 and 2901, which stays inside the 3000 bytes.
		for (int i = 0; i < bytes.length; i += 100) {
			bytes[i] = '\r';
			bytes[i + 1] = '\n';
		}
		Files.write(local.resolve("b.bin"), bytes);

		sshd = SshServer.setUpDefaultServer();
		sshd.setHost("127.0.0.1");
		// Port 0 lets the system pick a free port; the real one is read back with getPort after
		// start.
		sshd.setPort(0);
		sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
		sshd.setPasswordAuthenticator((user, password, session) -> "user".equals(user) && "secret".equals(password));
		Path sftpRoot = tmp.resolve("sftp-root");
		// Rebuilds tmp's path without its root under sftp-root, e.g. /tmp/junit1 becomes
		// sftp-root/tmp/junit1, so a remote path equal to a local path under tmp lands inside
		// sftpTmp.
		sftpTmp = Files.createDirectories(sftpRoot.resolve(tmp.getRoot().relativize(tmp)));
		sshd.setFileSystemFactory(new VirtualFileSystemFactory(sftpRoot));
		sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
		sshd.start();
		PublicKey key = sshd.getKeyPairProvider().loadKeys(null).iterator().next().getPublic();
		Path ssh = Files.createDirectories(tmp.resolve("home").resolve(".ssh"));
		// known_hosts writes a host on a non-default port as [host]:port, followed by the key.
		String knownHost = "[127.0.0.1]:" + sshd.getPort() + " " + PublicKeyEntry.toString(key) + "\n";
		Files.write(ssh.resolve("known_hosts"), knownHost.getBytes(StandardCharsets.UTF_8));
		oldHome = System.getProperty("user.home");
		// sftpRefusesHostWithUnknownKey expects the connection to be refused once user.home points
		// at a folder without this file, so the host key is looked up under user.home.
		System.setProperty("user.home", tmp.resolve("home").toString());
		register("sftp", 1, sshd.getPort(), "secret");

		FtpServerFactory serverFactory = new FtpServerFactory();
		ListenerFactory listenerFactory = new ListenerFactory();
		listenerFactory.setServerAddress("127.0.0.1");
		listenerFactory.setPort(0);
		serverFactory.addListener("default", listenerFactory.createListener());
		UserManager users = new PropertiesUserManagerFactory().createUserManager();
		BaseUser user = new BaseUser();
		user.setName("user");
		user.setPassword("secret");
		// A home of / makes FTP remote paths the same as local absolute paths, which is why the
		// FTP tests check their results directly on the local disk.
		user.setHomeDirectory("/");
		// Without write permission the server refuses uploads.
		user.setAuthorities(Collections.singletonList(new WritePermission()));
		users.save(user);
		serverFactory.setUserManager(users);
		ftpServer = serverFactory.createServer();
		ftpServer.start();
		int ftpPort = serverFactory.getListener("default").getPort();
		// FtpConfigManage keeps the same object, as FtpConfigManageTest shows with assertSame, so
		// switching to passive mode after registering still applies.
		register("ftp-passive", 0, ftpPort, "secret").setFtpMode(1);
		register("ftp-active", 0, ftpPort, "secret");
		register("ftp-wrong-password", 0, ftpPort, "wrong");
	}

	@AfterAll
	static void stopServers() throws Exception {
		// Restores the real home directory so that later test classes in the same JVM are not
		// affected.
		System.setProperty("user.home", oldHome);
		sshd.stop();
		ftpServer.stop();
	}

	private static FtpConfig register(String srvName, int srvType, int port, String password) {
		FtpConfig config = new FtpConfig();
		config.setSrvName(srvName);
		config.setSrvType(srvType);
		config.setIpAddress("127.0.0.1");
		config.setPort(port);
		config.setUsername("user");
		config.setPassword(password);
		FtpConfigManage.addMap(config);
		return config;
	}

	/**
	 * The file name is the failure message, so a mismatch names the file that differs.
	 */
	private static void assertSameFiles(Path dir) throws Exception {
		for (String name : FILES) {
			assertArrayEquals(Files.readAllBytes(local.resolve(name)), Files.readAllBytes(dir.resolve(name)), name);
		}
	}

	@Test
	void sftpUploadThenDownload() throws Exception {
		// The server folder has the local folder's path, but on the server it does not exist yet.
		String remote = local.toString();
		Path back = tmp.resolve("sftp-back");
		assertTrue(ftpUtil.upload("sftp", remote, local.toString(), FILES));
		assertSameFiles(sftpTmp.resolve("local"));
		assertTrue(ftpUtil.download("sftp", remote, back.toString(), FILES));
		assertSameFiles(back);
	}

	@Test
	void sftpErrorPaths() throws Exception {
		assertFalse(ftpUtil.download("sftp", tmp.resolve("missing").toString(), tmp.resolve("x").toString(), FILES));
		Exception empty = assertThrows(Exception.class, () -> ftpUtil.upload("sftp",
				tmp.resolve("empty").toString(), local.toString(), Collections.<String>emptyList()));
		assertEquals("上传参数为空", empty.getMessage());
	}

	@Test
	void sftpRefusesHostWithUnknownKey() throws Exception {
		System.setProperty("user.home", Files.createDirectories(tmp.resolve("no-keys")).toString());
		try {
			assertThrows(JSchUnknownHostKeyException.class, () -> ftpUtil.upload("sftp",
					tmp.resolve("unknown").toString(), local.toString(), FILES));
		} finally {
			// Set back to the fake home rather than oldHome, because the other tests still need
			// its known_hosts entry.
			System.setProperty("user.home", tmp.resolve("home").toString());
		}
	}

	@Test
	void unknownServerTypeReturnsFalse() throws Exception {
		// A type that is neither 1 nor 0 makes upload return false rather than throw.
		register("type-2", 2, sshd.getPort(), "secret");
		assertFalse(ftpUtil.upload("type-2", tmp.resolve("type-2").toString(), local.toString(), FILES));
	}

	@Test
	void ftpUploadInBothModesThenDownload() throws Exception {
		Path passive = tmp.resolve("ftp-passive");
		Path active = tmp.resolve("ftp-active");
		Path back = tmp.resolve("ftp-back");
		// The source folder comes first and the target second; the active upload, and the download
		// that reads the passive copy, check that both modes move data.
		assertTrue(ftpUtil.upload("ftp-passive", local.toString(), passive.toString(), FILES));
		assertSameFiles(passive);
		assertTrue(ftpUtil.upload("ftp-active", local.toString(), active.toString(), FILES));
		assertSameFiles(active);
		assertTrue(ftpUtil.download("ftp-active", passive.toString(), back.toString(), FILES));
		assertSameFiles(back);
	}

	@Test
	void ftpErrorPaths() throws Exception {
		// Over FTP a missing folder throws IOException, whereas the same case over SFTP returns
		// false; a refused login returns false.
		assertThrows(IOException.class, () -> ftpUtil.download("ftp-active", tmp.resolve("missing").toString(),
				tmp.resolve("x").toString(), FILES));
		assertFalse(ftpUtil.download("ftp-wrong-password", local.toString(), tmp.resolve("x").toString(), FILES));
	}
}
