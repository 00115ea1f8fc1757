/*
 * 替身：远程Ecif服务的本地替身（stand-in），不是真实的服务。
 * 只做jtcpsend需要的部分：按8位长度前缀收报文，回复带RET_STATUS的报文。
 *
 * 启动：java stubs/EcifServer.java [port] [encoding]，默认9000和utf-8，只监听127.0.0.1。
 */

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class EcifServer {

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 9000;
		String encoding = args.length > 1 ? args[1] : "utf-8";

		ServerSocket server = new ServerSocket(port, 50,
				InetAddress.getLoopbackAddress());
		System.out.println("EcifServer listening on 127.0.0.1:" + port
				+ " encoding:" + encoding);
		// 逐个处理连接，直到进程被停止
		while (true) {
			Socket client = server.accept();
			try {
				// 读到客户端半关闭为止
				InputStream in = client.getInputStream();
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] buf = new byte[4096];
				int n;
				while ((n = in.read(buf)) != -1) {
					bos.write(buf, 0, n);
				}
				String request = bos.toString(encoding);
				System.out.println("received: " + request);

				String reply = reply(request, encoding);
				OutputStream out = client.getOutputStream();
				out.write((lenStr(reply.getBytes(encoding).length) + reply)
						.getBytes(encoding));
				out.flush();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				client.close();
			}
		}
	}

	static String reply(String request, String encoding) throws Exception {
		String status = "F";
		String msg;
		String body = "";
		String prefix = request.length() >= 8 ? request.substring(0, 8) : "";
		String text = request.length() >= 8 ? request.substring(8) : "";
		if (!prefix.matches("[0-9]{8}")
				|| Long.parseLong(prefix) != text.getBytes(encoding).length) {
			msg = "length prefix does not match the body";
		} else {
			try {
				Document doc = DocumentBuilderFactory.newInstance()
						.newDocumentBuilder()
						.parse(new InputSource(new StringReader(text)));
				// 回显请求报文，不带XML声明
				Transformer tf = TransformerFactory.newInstance()
						.newTransformer();
				tf.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
				StringWriter sw = new StringWriter();
				tf.transform(new DOMSource(doc.getDocumentElement()),
						new StreamResult(sw));
				body = sw.toString();
				status = "S";
				msg = "ok";
			} catch (Exception e) {
				msg = "body is not well-formed XML";
			}
		}
		return "<service><sys-header><data name=\"SYS_HEAD\"><struct>"
				+ "<data name=\"RET_STATUS\"><field>" + status
				+ "</field></data><data name=\"RET_MSG\"><field>" + msg
				+ "</field></data></struct></data></sys-header><body>" + body
				+ "</body></service>";
	}

	static String lenStr(long len) {
		String s = String.valueOf(len);
		while (s.length() < 8) {
			s = "0" + s;
		}
		return s;
	}
}
