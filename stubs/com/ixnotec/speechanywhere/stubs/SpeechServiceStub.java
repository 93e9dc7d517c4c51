/*
 * Serves one connection at a time on a daemon thread. It reads each request head byte by byte up
 * to the blank line, discards any Content-Length body, counts and refuses openSession POSTs, and
 * closes the connection after an empty-bodied reply.
 */
package com.ixnotec.speechanywhere.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the speech service, which can't be had here. The real service checks the account
 * (licence) and partner tokens at openSession; this stand-in is a licence server that always
 * refuses: every POST {base}/openSession is answered with HTTP 403 and the reason phrase
 * INVALID_LICENSE_GUID, which WebClient maps onto WebServiceResponseType.INVALID_LICENSE_GUID.
 * Any other request gets 404. The SDK sends nothing more after a refused open.
 *
 * It listens on a free loopback port; point the SDK at it with
 * Session.setServerURL(stub.getURL()).
 */
public class SpeechServiceStub implements AutoCloseable {

	private final ServerSocket serverSocket;
	private volatile int openSessionRequests;

	public SpeechServiceStub() throws IOException {
		serverSocket = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
		Thread thread = new Thread(this::serve, "SpeechServiceStub");
		thread.setDaemon(true);
		thread.start();
	}

	public String getURL() {
		return "http://127.0.0.1:" + serverSocket.getLocalPort();
	}

	/** How many openSession requests were refused so far. */
	public int getOpenSessionRequests() {
		return openSessionRequests;
	}

	private void serve() {
		while (!serverSocket.isClosed()) {
			try (Socket socket = serverSocket.accept()) {
				InputStream in = socket.getInputStream();
				StringBuilder head = new StringBuilder();
				for (int c = in.read(); c != -1; c = in.read()) {
					head.append((char) c);
					if (head.toString().endsWith("\r\n\r\n")) {
						break;
					}
				}
				String[] lines = head.toString().split("\r\n");
				String requestLine = lines[0];
				for (String line : lines) {
					if (line.toLowerCase().startsWith("content-length:")) {
						in.readNBytes(Integer.parseInt(line.substring(15).trim()));
					}
				}
				String status = "404 Not Found";
				if (requestLine.startsWith("POST ") && requestLine.split(" ")[1].endsWith("/openSession")) {
					openSessionRequests++;
					status = "403 INVALID_LICENSE_GUID";
				}
				OutputStream out = socket.getOutputStream();
				out.write(("HTTP/1.1 " + status + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
				out.flush();
			} catch (IOException e) {
				// a closed server socket ends the loop; a broken client connection is dropped
			}
		}
	}

	@Override
	public void close() throws IOException {
		serverSocket.close();
	}
}
