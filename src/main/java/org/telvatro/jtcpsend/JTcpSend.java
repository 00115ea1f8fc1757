/*
 * Sends each file in an input folder as a request to one TCP server and writes each reply to an
 * output folder. main takes up to three positional arguments: the config file name, the input
 * folder and the output folder, defaulting to "config.properties", "in" and "out", all resolved
 * under the application path. It reads ip, port and encoding from the config, then for each file
 * reads its text, passes it to JTcpsendUtil.sendMessage, and parses the reply as XML to find a
 * status value. It then writes the re-indented reply under a name that carries that status.
 */
package org.telvatro.jtcpsend;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Tcpsend实现
 */
public class JTcpSend {

	/**
	 * Checked exception that main throws for setup failures: an unreadable config or a folder path
	 * that is a plain file.
	 */
	public static class SystemException extends Exception {
		public SystemException(String msg) {
			super(msg);
		}
	}

	/**
	 * Connection settings loaded once in main and shared by every send; encoding is used both for
	 * the socket streams and for the output files.
	 */
	public static class RemoteServerInfo {
		private String ip;
		private int port;
		private String encoding;

		public String getIp() {
			return ip;
		}

		public void setIp(String ip) {
			this.ip = ip;
		}

		public int getPort() {
			return port;
		}

		public void setPort(int port) {
			this.port = port;
		}

		public String getEncoding() {
			return encoding;
		}

		public void setEncoding(String encoding) {
			this.encoding = encoding;
		}
	}

	public static void main(String[] args) throws SystemException {

		String configFileName = "";
		if (args.length > 0) {
			configFileName = args[0];
		} else {
			configFileName = "config.properties";
		}

		String sendFolderName = "";
		if (args.length > 1) {
			sendFolderName = args[1];
		} else {
			sendFolderName = "in";
		}

		String respondFolderName = "";
		if (args.length > 2) {
			respondFolderName = args[2];
		} else {
			respondFolderName = "out";
		}

		// 获取应用路径
		String appPath = JTcpsendUtil.getProjectPath();
		JTcpsendUtil.info("appPath:" + appPath);

		RemoteServerInfo remoteServerInfo = new RemoteServerInfo();

		// 初始化远程服务
		try {
			Properties configProperties = new Properties();
			BufferedInputStream configIn = new BufferedInputStream(
					new FileInputStream(appPath + File.separator + configFileName));
			configProperties.load(configIn);
			configIn.close();
			remoteServerInfo.setIp(configProperties.getProperty("ip"));
			remoteServerInfo.setPort(Integer.parseInt(configProperties
					.getProperty("port")));
			// Only encoding has a default ("utf-8"); ip and port are taken as found in the file.
			remoteServerInfo.setEncoding(configProperties.getProperty(
					"encoding", "utf-8"));
		} catch (IOException e) {
			JTcpsendUtil.error("初始化配置信息异常", e);
			throw new JTcpSend.SystemException("初始化配置信息异常");
		}

		// 获取输入文件夹
		File inPath = new File(appPath + File.separator + sendFolderName);
		// The folder is created when absent; if the path names an existing plain file, startup
		// stops with a SystemException instead.
		if (!inPath.exists()) {
			inPath.mkdir();
		}
		if (inPath.exists() && !inPath.isDirectory()) {
			throw new JTcpSend.SystemException("发送的报文文件夹格式错误");
		}

		// 获取输出文件夹
		File outPath = new File(appPath + File.separator + respondFolderName);
		if (!outPath.exists()) {
			outPath.mkdir();
		}
		if (outPath.exists() && !outPath.isDirectory()) {
			throw new JTcpSend.SystemException("结果的报文文件夹格式错误");
		}

		// listFiles gives no guaranteed order, so files may be sent in any sequence; subfolders
		// are skipped.
		for (File aFile : inPath.listFiles()) {
			if (aFile.isFile()) {
				StringBuffer sb = new StringBuffer();
				BufferedReader reader = null;
				String temp = null;

				try {
					// Input files are always read as UTF-8, whatever encoding the config sets.
					// readLine drops line breaks, so the lines are joined with no separator.
					reader = new BufferedReader(new InputStreamReader(
							new FileInputStream(aFile), "UTF-8"));
					while ((temp = reader.readLine()) != null) {
						sb.append(temp);
					}
				} catch (FileNotFoundException e) {
					JTcpsendUtil.error("读取报文输入文件失败", e);
				} catch (IOException e) {
					JTcpsendUtil.error("读取报文输入文件失败", e);
				} finally {
					if (reader != null) {
						try {
							reader.close();
						} catch (IOException e) {
							// ignore
						}
					}
				}

				// Stays "F" unless the reply parses and holds a RET_STATUS field; an empty or
				// unparsable reply keeps it.
				String retStatus = "F";
				// 处理报文内容
				String content = JTcpsendUtil.sendMessage(sb.toString(),
						remoteServerInfo);
				// 发送失败时按空回复处理，结果记为F
				if (content == null) {
					content = "";
				}
				DocumentBuilderFactory dbf = DocumentBuilderFactory
						.newInstance();
				try {
					// 禁止解析外部实体
					dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
					dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
					dbf.setExpandEntityReferences(false);
					DocumentBuilder db = dbf.newDocumentBuilder();
					InputSource is = new InputSource(new StringReader(content));
					Document dom = db.parse(is);

					// matchNode looks only at direct children, so the document's root element
					// itself must be named "service". The path walked is service > sys-header >
					// data[name=SYS_HEAD] > struct > data[name=RET_STATUS] > field, and the
					// field's first child holds the text.
					NodeList nodeList = dom.getChildNodes();
					Node targetNode = JTcpsendUtil.matchNode(nodeList,
							"service");
					if (targetNode != null) {
						targetNode = JTcpsendUtil.matchNode(
								targetNode.getChildNodes(), "sys-header");
						if (targetNode != null) {
							targetNode = JTcpsendUtil.matchNode(
									targetNode.getChildNodes(), "data", "name",
									"SYS_HEAD");

							if (targetNode != null) {
								targetNode = JTcpsendUtil.matchNode(
										targetNode.getChildNodes(), "struct");

								if (targetNode != null) {
									targetNode = JTcpsendUtil.matchNode(
											targetNode.getChildNodes(), "data",
											"name", "RET_STATUS");

									if (targetNode != null) {
										targetNode = JTcpsendUtil.matchNode(
												targetNode.getChildNodes(),
												"field");
										if (targetNode != null
												&& targetNode.getFirstChild() != null) {
											retStatus = targetNode.getFirstChild()
													.getNodeValue();
										}

									}
								}
							}
						}
					}

					// The parsed reply is written back with the configured encoding and
					// indentation, then decoded into a String with that same encoding. If parsing
					// or transforming throws, content stays the raw reply text.
					TransformerFactory tff = TransformerFactory.newInstance();
					Transformer tf = tff.newTransformer();
					tf.setOutputProperty(OutputKeys.ENCODING, remoteServerInfo.getEncoding()); // 字符集
					tf.setOutputProperty(OutputKeys.INDENT, "yes"); // 缩进

					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					tf.transform(new DOMSource(dom), new StreamResult(bos));
					content = bos.toString(remoteServerInfo.getEncoding());
				} catch (ParserConfigurationException e) {
					e.printStackTrace();
				} catch (SAXException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (TransformerConfigurationException e) {
					e.printStackTrace();
				} catch (TransformerException e) {
					e.printStackTrace();
				}

				// 输出文件名称
				String inName = aFile.getName();
				// The status becomes part of the name: input "a.xml" with status "S" gives
				// "out_S_a.xml" in the output folder.
				File targetOutName = new File(appPath + File.separator
						+ respondFolderName + File.separator + "out_"
						+ retStatus + "_" + inName);

				// 输出内容
				if (targetOutName.exists()) {
					// Any earlier result with the same name is removed before the new one is
					// written.
					targetOutName.delete();
				}

				OutputStreamWriter fileWriter = null;
				try {
					fileWriter = new OutputStreamWriter(new FileOutputStream(
							targetOutName), remoteServerInfo.getEncoding());
					fileWriter.write(content);
					fileWriter.close();
				} catch (IOException e) {
					JTcpsendUtil.error("输出报文返回结果文件失败", e);
				} finally {
					if (fileWriter != null) {
						try {
							fileWriter.close();
						} catch (IOException e) {
							// ignore
						}
					}
				}
			}

		}
	}
}
