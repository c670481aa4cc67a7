/*
 * Part of the stand-in servers (test code): their TLS side. It ends TLS with the stand-in
 * certificate and hands each request on to the plain HTTP stand-in, as a front end would.
 * Real servers take a request line whose target holds characters that a strict URI parser
 * refuses (the About page's Graph call sends "access_token={app id}|{secret}" as it is); the
 * JDK's HttpServer answers such a request 400, so this front percent-encodes those characters
 * in each request line before passing it on. Headers, bodies and answers pass through as sent.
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
import java.util.Locale;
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

	/** Requests go on one by one, each with its request line mended; the answers come back as they are. */
	private void serve(Socket client) {
		Socket back = null;
		try {
			back = new Socket(backend.getAddress(), backend.getPort());
			InputStream in = new BufferedInputStream(client.getInputStream());
			OutputStream toBack = back.getOutputStream();
			InputStream fromBack = back.getInputStream();
			OutputStream toClient = client.getOutputStream();
			Socket b = back;
			pool.execute(() -> {
				try {
					StandInServers.copy(fromBack, toClient);
				}
				catch (IOException ignored) {
					// either side closed
				}
				finally {
					close(client);
					close(b);
				}
			});
			for (String head; (head = readHead(in)) != null;) {
				int eol = head.indexOf("\r\n");
				int a = head.indexOf(' '), z = head.lastIndexOf(' ', eol);
				if (a > 0 && z > a) {
					head = head.substring(0, a + 1) + encode(head.substring(a + 1, z)) + head.substring(z);
				}
				toBack.write(head.getBytes(StandardCharsets.ISO_8859_1));
				String headers = head.toLowerCase(Locale.US);
				if (headers.matches("(?s).*\r\ntransfer-encoding:[^\r]*chunked.*")) {
					copyChunks(in, toBack);
				}
				else {
					java.util.regex.Matcher n = java.util.regex.Pattern.compile("\r\ncontent-length:\\s*(\\d+)").matcher(headers);
					copy(in, toBack, n.find() ? Long.parseLong(n.group(1)) : 0);
				}
				toBack.flush();
			}
			back.shutdownOutput();
		}
		catch (IOException e) {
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

	private static String readLine(InputStream in) throws IOException {
		StringBuilder b = new StringBuilder();
		for (int c; (c = in.read()) >= 0;) {
			if (c == '\n') {
				return b.toString().replaceFirst("\r$", "");
			}
			b.append((char) c);
		}
		throw new IOException("Chunked body cut short");
	}

	private static void copyChunks(InputStream in, OutputStream out) throws IOException {
		for (;;) {
			String line = readLine(in);
			out.write((line + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
			long size = Long.parseLong(line.split(";")[0].trim(), 16);
			if (size == 0) {
				// trailers, then the empty line
				do {
					line = readLine(in);
					out.write((line + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
				}
				while (!line.isEmpty());
				return;
			}
			copy(in, out, size + 2);
		}
	}

	private static void copy(InputStream in, OutputStream out, long n) throws IOException {
		byte[] buf = new byte[8192];
		while (n > 0) {
			int r = in.read(buf, 0, (int) Math.min(buf.length, n));
			if (r < 0) {
				throw new IOException("Body cut short");
			}
			out.write(buf, 0, r);
			n -= r;
		}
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
