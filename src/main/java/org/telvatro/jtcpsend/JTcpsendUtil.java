/*
 * Helpers for JTcpSend: TCP send and receive, XSL rewriting of the request, length prefixing, the
 * application path and DOM child lookup. sendMessage chains doXsl, count and getLenStr before
 * writing to the socket. doXsl and JTcpSend both read files relative to the folder returned by
 * getProjectPath. matchNode is called repeatedly to walk one level of the reply XML at a time.
 */
package org.telvatro.jtcpsend;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.net.UnknownHostException;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Tcpsend工具类
 */
public final class JTcpsendUtil {

	/**
	 * Order matters: the XSL transform runs first, then the byte length of the transformed text is
	 * measured, then the length prefix is added. Returns null when the host is unknown or I/O
	 * fails, and an empty body when the reply is shorter than the prefix.
	 */
	public static String sendMessage(String msg, JTcpSend.RemoteServerInfo bean) {
		// Example framing: a transformed message "<a/>" in utf-8 is 4 bytes, so "00000004<a/>" is
		// sent.
		Socket client = null;
		StringBuffer result = null;

		try {
			client = new Socket(bean.getIp(), bean.getPort());
			// Reader and writer use the configured encoding, the same one count uses, so the
			// prefix matches the bytes actually written.
			BufferedReader br = new BufferedReader(new InputStreamReader(
					client.getInputStream(), bean.getEncoding()));

			OutputStreamWriter pw = new OutputStreamWriter(
					client.getOutputStream(), bean.getEncoding());
			msg = doXsl(msg);
			long length = count(msg, bean.getEncoding());
			msg = getLenStr(length) + msg;
			pw.write(msg);
			pw.flush();
			// Half-closing the output marks the end of the request; the read loop below then runs
			// until the server closes its side.
			client.shutdownOutput();

			String log = "IP:" + bean.getIp() + "  port:" + bean.getPort()
					+ "  encoding:" + bean.getEncoding();
			JTcpsendUtil.info("TdsClient send message  " + log + "  " + msg);

			String reply = null;
			result = new StringBuffer();
			// Reply lines are joined without separators before the first 8 characters are
			// stripped.
			while ((reply = br.readLine()) != null)
				result.append(reply);
			JTcpsendUtil
					.info("TdsClient receive  message  " + log + "  " + result);
			client.getInputStream().close();

			pw.close();
			br.close();

			// 删除报文前面的8位长度标志
			return result.length() < 8 ? "" : result.substring(8);
		} catch (UnknownHostException e) {
			JTcpsendUtil.error("连接Ecif失败，无效的主机名！", e);

		} catch (IOException e) {
			JTcpsendUtil.error("IO出错！", e);

		} finally {
			if (client != null) {
				try {
					client.close();
				} catch (IOException e) {
					// ignore
				}
			}
		}
		return null;

	}

	/**
	 * 使用web.xsl对报文进行转换，失败时返回原报文
	 * 
	 * @param msg
	 */
	public static String doXsl(String msg) {
		// Starts as the input so that every caught failure returns the message unchanged.
		String resultStr = msg;
		FileInputStream xslIn = null;
		try {

			TransformerFactory factory = TransformerFactory.newInstance();
			// 读取xsl，按照指定xsl将xml报文转换为想要的报文
			// 使用是新建的TransformerFactory中的newTemplates()方法读取xsl文件
			xslIn = new FileInputStream(getProjectPath() + File.separator
					+ "web.xsl");
			Templates template = factory
					.newTemplates(new StreamSource(xslIn));
			// 对已经读取的xsl创建一个待用的Transformer对象，使用Templates中的newTransformer()
			Transformer xformer = template
					.newTransformer();

			// 创建一个字符输入流
			StringReader reader = new StringReader(msg);
			// 字符输出缓冲流
			StringWriter writer = new StringWriter();
			// 字符输入流作为Source的形成参数
			Source source = new StreamSource(reader);
			Result result = new StreamResult(writer);
			xformer.transform(source, result);
			// 获取转换后的xml报文
			resultStr = writer.getBuffer().toString();
		} catch (TransformerConfigurationException e) {
			JTcpsendUtil.error("xsl模板不合法！", e);

		} catch (TransformerException e) {
			JTcpsendUtil.error("xsl转换失败！", e);

		} catch (FileNotFoundException e) {
			JTcpsendUtil.error("xsl找不到！", e);

		} finally {
			if (xslIn != null) {
				try {
					xslIn.close();
				} catch (IOException e) {
					// ignore
				}
			}
		}
		return resultStr;

	}

	/**
	 * 计算字符串按指定编码的字节长度
	 * 
	 * @param str
	 * @param encoding
	 * @throws UnsupportedEncodingException
	 */
	public static long count(String str, String encoding)
			throws UnsupportedEncodingException {
		// Counts bytes, not characters; for example, a Chinese character is 3 bytes in UTF-8 but 2
		// in GBK.
		return str.getBytes(encoding).length;
	}

	/**
	 * 将长度左补零到8位
	 * 
	 * @param len
	 */
	public static String getLenStr(long len) {
		// Example: 42 becomes "00000042". A value with 8 or more digits is returned as is, with no
		// truncation.
		String lenStr = String.valueOf(len);
		while (lenStr.length() < 8) {
			lenStr = "0" + lenStr;
		}
		return lenStr;
	}

	public static void info(String msg) {
		System.out.println(msg);
	}

	public static void error(String msg, Exception e) {
		System.err.println(msg);
		e.printStackTrace(System.err);
	}
	
	public static String getProjectPath() {
		// The location is the jar file or the classes folder this class was loaded from. URL
		// decoding turns sequences such as "%20" back into spaces.
		URL url = JTcpSend.class.getProtectionDomain().getCodeSource().getLocation();
		String filePath = null;
		try {
			filePath = URLDecoder.decode(url.getPath(), "utf-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// For a jar, the path is cut back to the jar's folder, keeping its trailing slash; a
		// classes folder is used unchanged.
		if (filePath.endsWith(".jar"))
			filePath = filePath.substring(0, filePath.lastIndexOf("/") + 1);
		File file = new File(filePath);
		return file.getAbsolutePath();
	}
	
	/**
	 * 只匹配子节点的名称
	 * 
	 * @param nodeList
	 * @param nodeName
	 */
	public static Node matchNode(NodeList nodeList, String nodeName) {
		return matchNode(nodeList, nodeName, null, null);
	}

	/**
	 * 匹配子节点的名称并包含属性值
	 * 
	 * @param nodeList
	 * @param nodeName
	 * @param attributeName
	 * @param attributeValue
	 */
	public static Node matchNode(NodeList nodeList, String nodeName,
			String attributeName, String attributeValue) {
		Node node = null;
		// Returns the first direct child whose name matches and, when an attribute name is given,
		// whose attribute value equals attributeValue exactly. It returns null when no child
		// matches.
		for (int i = 0; i < nodeList.getLength(); i++) {
			node = nodeList.item(i);
			if (node.getNodeName().equals(nodeName)) {
				if (attributeName == null) {
					return node;
				} else {
					NamedNodeMap attributes = node.getAttributes();
					Node temp = attributes.getNamedItem(attributeName);
					if (temp != null && temp.getNodeValue().equals(attributeValue)) {
						return node;
					}
				}
			}
		}
		return null;
	}
}
