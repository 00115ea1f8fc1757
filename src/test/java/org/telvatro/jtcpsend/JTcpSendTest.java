/*
 * Runs JTcpSend.main end to end against a real TCP peer and checks the reply files it writes. Each
 * test first writes config.properties with the peer's port and encoding. It then puts request XML
 * under work/in and calls run(), which passes config, in and out as paths relative to the project
 * path. The peer is either a separate JVM running stubs/EcifServer.java (startServer) or a
 * one-shot listener inside the test (answer). Reply files are expected as out_S_ or out_F_ plus
 * the request name, and a rerun is expected to replace files rather than add them.
 */
package org.telvatro.jtcpsend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * 通过JTcpSend.main运行，对端为stubs/EcifServer.java替身。
 * 配置和文件夹放在临时目录，以相对应用路径的方式传给main。
 */
public class JTcpSendTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Process server;
	private File work;
	/**
	 * web.xsl sits in the project path, outside the temporary folder, so tearDown must delete it
	 * or it would change the messages of later tests.
	 */
	private final File xsl = new File(JTcpsendUtil.getProjectPath(), "web.xsl");

	@Before
	public void setUp() throws IOException {
		work = tmp.newFolder("work");
	}

	@After
	public void tearDown() {
		// Only startServer sets this, so tests that use answer() leave it null.
		if (server != null) {
			server.destroy();
		}
		xsl.delete();
	}

	@Test
	public void sendWritesOneReplyPerFileAndRerunReplaces() throws Exception {
		config(startServer("utf-8"), "utf-8");
		write("in/a.xml", "<req><id>1</id></req>", "UTF-8");
		write("in/b.xml", "<req><id>2</id></req>", "UTF-8");
		// A subfolder inside in must be skipped, because the assertion below expects exactly two
		// reply files.
		new File(work, "in/sub").mkdir();
		run();
		assertEquals(Arrays.asList("out_S_a.xml", "out_S_b.xml"), outFiles());
		assertTrue(read("out/out_S_b.xml", "utf-8").contains("<id>2</id>"));

		write("in/a.xml", "<req><id>3</id></req>", "UTF-8");
		// After a.xml changes, the count stays at 2 and the <id>1</id> content is gone, so the
		// existing reply is overwritten.
		run();
		assertEquals(2, outFiles().size());
		String reply = read("out/out_S_a.xml", "utf-8");
		assertTrue(reply.contains("<id>3</id>"));
		assertFalse(reply.contains("<id>1</id>"));
	}

	@Test
	public void webXslChangesTheMessage() throws Exception {
		config(startServer("utf-8"), "utf-8");
		write("in/a.xml", "<req><old>x</old></req>", "UTF-8");
		run();
		assertTrue(read("out/out_S_a.xml", "utf-8").contains("<old>x</old>"));

		// The stylesheet copies everything unchanged except that old elements are renamed to new,
		// so <old>x</old> should come back as <new>x</new>.
		Writer w = new OutputStreamWriter(new FileOutputStream(xsl), "UTF-8");
		w.write("<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
				+ "<xsl:template match=\"@*|node()\"><xsl:copy><xsl:apply-templates select=\"@*|node()\"/></xsl:copy></xsl:template>"
				+ "<xsl:template match=\"old\"><new><xsl:apply-templates/></new></xsl:template>"
				+ "</xsl:stylesheet>");
		w.close();
		run();
		String reply = read("out/out_S_a.xml", "utf-8");
		assertTrue(reply.contains("<new>x</new>"));
		assertFalse(reply.contains("<old>"));
	}

	@Test
	public void gbkRepliesKeepChineseText() throws Exception {
		config(startServer("GBK"), "GBK");
		// The request file is UTF-8 while the config and the peer use GBK; only the GBK-decoded
		// reply is checked.
		write("in/a.xml", "<req><name>成功</name></req>", "UTF-8");
		run();
		assertEquals(Arrays.asList("out_S_a.xml"), outFiles());
		assertTrue(read("out/out_S_a.xml", "GBK").contains("<name>成功</name>"));
	}

	@Test
	public void failedSendsAreWrittenAsF() throws Exception {
		write("in/a.xml", "<req/>", "UTF-8");
		String head = "00000000<service><sys-header><data name=\"SYS_HEAD\"><struct><data name=\"RET_STATUS\">";
		String tail = "</data></struct></data></sys-header></service>";
		// 无人监听、空回复、RET_STATUS无field、field为空
		for (String reply : new String[] { null, "", head + tail, head + "<field/>" + tail }) {
			// Each pass rewrites the config with a fresh port and reuses in/a.xml and out, so the
			// single expected out_F_a.xml also shows that earlier results are replaced.
			config(answer(reply), "utf-8");
			run();
			assertEquals(Arrays.asList("out_F_a.xml"), outFiles());
		}
	}

	@Test
	public void foldersAndArguments() throws Exception {
		config(startServer("utf-8"), "utf-8");
		// No in folder exists yet, and main is expected to create both in and out.
		run();
		assertTrue(new File(work, "in").isDirectory());
		assertTrue(new File(work, "out").isDirectory());

		try {
			JTcpSend.main(new String[] { arg("missing.properties"), arg("in"), arg("out") });
			fail("missing config");
		} catch (JTcpSend.SystemException e) {
			// expected
		}
		write("file", "", "UTF-8");
		try {
			JTcpSend.main(new String[] { arg("config.properties"), arg("file"), arg("out") });
			fail("plain file as request folder");
		} catch (JTcpSend.SystemException e) {
			// expected
		}
	}

	private int startServer(String encoding) throws Exception {
		// Binding port 0 lets the OS pick a free port, and the socket is closed so the child JVM
		// can bind that number.
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home")
				+ File.separator + "bin" + File.separator + "java",
				"stubs/EcifServer.java", String.valueOf(port), encoding);
		pb.redirectErrorStream(true);
		server = pb.start();
		// 等待替身打印监听信息
		new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
		return port;
	}

	/** 只回答一次的对端；reply为null时端口上无人监听 */
	private int answer(final String reply) throws IOException {
		// The socket listens from construction, so a client that connects before accept() runs
		// waits in the backlog.
		final ServerSocket s = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		if (reply == null) {
			s.close();
			// The port is already closed, so connecting to it is expected to fail.
			return s.getLocalPort();
		}
		new Thread() {
			public void run() {
				try {
					Socket c = s.accept();
					InputStream in = c.getInputStream();
					// End of stream comes only when the client shuts down its output; the reply is
					// then written as raw UTF-8 with no length prefix added.
					while (in.read() != -1) {
						// 读到客户端半关闭为止
					}
					c.getOutputStream().write(reply.getBytes("UTF-8"));
					c.close();
					s.close();
				} catch (IOException e) {
					// ignore
				}
			}
		}.start();
		return s.getLocalPort();
	}

	private void config(int port, String encoding) throws IOException {
		write("config.properties", "ip=127.0.0.1\nport=" + port + "\nencoding=" + encoding + "\n", "UTF-8");
	}

	private void run() throws Exception {
		JTcpSend.main(new String[] { arg("config.properties"), arg("in"), arg("out") });
	}

	/** 相对应用路径的参数 */
	private String arg(String name) {
		// For example, project path /p and work folder /tmp/x/work give ../tmp/x/work/in.
		return new File(JTcpsendUtil.getProjectPath()).toPath()
				.relativize(new File(work, name).toPath()).toString();
	}

	private void write(String name, String text, String encoding) throws IOException {
		File f = new File(work, name);
		f.getParentFile().mkdirs();
		Writer w = new OutputStreamWriter(new FileOutputStream(f), encoding);
		w.write(text);
		w.close();
	}

	private String read(String name, String encoding) throws IOException {
		return new String(Files.readAllBytes(new File(work, name).toPath()), encoding);
	}

	private java.util.List<String> outFiles() {
		String[] names = new File(work, "out").list();
		// File.list gives names in no guaranteed order, so they are sorted before they are
		// compared with the expected lists.
		Arrays.sort(names);
		return Arrays.asList(names);
	}
}
