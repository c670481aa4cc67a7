/*
 * Part of the stand-in servers (test code): their TLS side. It ends TLS with the stand-in
 * certificate and hands each request on to the plain HTTP stand-in, as a front end would.
 * Real servers take a request line whose target holds characters that a strict URI parser
 * refuses (the About page's Graph call sends "access_token={app id}|{secret}" as it is); the
 * JDK's HttpServer answers such a request 400, so this front percent-encodes those characters
 * in each request line before passing it on. One request a connection; headers (but Connection),
 * bodies and answers pass through as sent.
 */
package com.smosh.standin;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;

import javax.net.ssl.SSLContext;

final class TlsFront {
	private final ServerSocket server;
	private final InetSocketAddress backend;
	private final ExecutorService pool;

	TlsFront(SSLContext tls, InetAddress address, int port, InetSocketAddress backend, ExecutorService pool)
			throws IOException {
		this.server = tls.getServerSocketFactory().createServerSocket(port, 50, address);
		this.backend = backend;
		this.pool = pool;
		pool.execute(this::accept);
	}

	void stop() {
		close(server);
	}

	private void accept() {
		while (!server.isClosed()) {
			try {
				Socket client = server.accept();
				pool.execute(() -> serve(client));
			}
			catch (IOException e) {
				// closed: stop() was called
			}
		}
	}

	/** One request a connection: its request line mended, then both ways as they are. */
	private void serve(Socket client) {
		Socket back = null;
		try {
			back = new Socket(backend.getAddress(), backend.getPort());
			InputStream in = new BufferedInputStream(client.getInputStream());
			String head = readHead(in);
			if (head == null) {
				return;
			}
			int eol = head.indexOf("\r\n");
			int a = head.indexOf(' '), z = head.lastIndexOf(' ', eol);
			if (a > 0 && z > a) {
				head = head.substring(0, a + 1) + encode(head.substring(a + 1, z)) + head.substring(z);
			}
			// The plain server closes the connection after its answer, and so does this front.
			head = head.replaceAll("(?im)^connection:[^\r]*\r\n", "");
			head = head.substring(0, head.length() - 2) + "Connection: close\r\n\r\n";
			OutputStream toBack = back.getOutputStream();
			toBack.write(head.getBytes(StandardCharsets.ISO_8859_1));
			pool.execute(() -> {
				try {
					StandInServers.copy(in, toBack);
				}
				catch (IOException ignored) {
					// either side closed
				}
			});
			StandInServers.copy(back.getInputStream(), client.getOutputStream());
		}
		catch (IOException e) {
			// either side closed
		}
		finally {
			close(client);
			close(back);
		}
	}

	/** The characters of a request target that a URI may not hold, percent-encoded (byte by byte). */
	static String encode(String target) {
		StringBuilder b = new StringBuilder(target.length());
		for (char c : target.toCharArray()) {
			if (c <= ' ' || c >= 0x7f || "\"<>\\^`{|}".indexOf(c) >= 0) {
				b.append('%').append(String.format("%02X", (int) c & 0xff));
			}
			else {
				b.append(c);
			}
		}
		return b.toString();
	}

	/** The request line and headers up to and with the empty line, or null at the end of the stream. */
	private static String readHead(InputStream in) throws IOException {
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		int last4 = 0;
		for (int c; (c = in.read()) >= 0;) {
			head.write(c);
			last4 = (last4 << 8) | c;
			if (last4 == 0x0d0a0d0a) {
				return new String(head.toByteArray(), StandardCharsets.ISO_8859_1);
			}
		}
		if (head.size() > 0) {
			throw new IOException("Request head cut short");
		}
		return null;
	}

	private static void close(java.io.Closeable c) {
		try {
			if (c != null) {
				c.close();
			}
		}
		catch (IOException ignored) {
			// already closed
		}
	}
}
