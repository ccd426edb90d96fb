/*
 * Exercises SocketConnection and SSLSocketConnection against a loopback ServerSocket. It covers
 * length-prefixed messages on short and live connections, TLS trusting one certificate, the
 * receive timeout, abort during connect, and failure reasons for a closed port and for no active
 * network. The answer helper plays the server on its own task. Tests call initCommuPara and
 * setContext before connect, then send and receive, then close; exchange checks the outcome of
 * every step through getLastErrorMsg and getReceiveData.
 */
package com.zenranor.jatools.commu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CompletableFuture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SocketConnectionTest {
	/**
	 * The header 0x00 0x02 counts the two bytes of "hi"; REPLY's 0x00 0x05 counts the five bytes
	 * of "hello".
	 */
	private static final byte[] REQUEST = {0x00, 0x02, 'h', 'i'};
	private static final byte[] REPLY = {0x00, 0x05, 'h', 'e', 'l', 'l', 'o'};

	/**
	 * Reads each request on one connection and answers REPLY in pieces 200 ms apart, cut inside the
	 * header and inside the body; completes with the last request read.
	 */
	static CompletableFuture<byte[]> answer(ServerSocket server, int requests) {
		return CompletableFuture.supplyAsync(() -> {
			try (Socket client = server.accept()) {
				byte[] request = null;
				// Cuts 0, 1, 4, 7 send REPLY as [0x00], [0x05,'h','e'] and ['l','l','o'], so
				// receive must keep reading across a split header and a split body.
				int[] cuts = {0, 1, 4, REPLY.length};
				for (int i = 0; i < requests; i++) {
					// readNBytes waits for all four request bytes, however the client splits them.
					request = client.getInputStream().readNBytes(REQUEST.length);
					for (int c = 1; c < cuts.length; c++) {
						client.getOutputStream().write(REPLY, cuts[c - 1], cuts[c] - cuts[c - 1]);
						client.getOutputStream().flush();
						Thread.sleep(200);
					}
				}
				// Blocks until the client closes or sends more, so the server does not close its
				// socket before the client's last receive ends.
				client.getInputStream().read();
				return request;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	/** One exchange on a short connection, or more on a live one. */
	static void exchange(SocketConnection connection, ServerSocket server, int exchanges) throws Exception {
		CompletableFuture<byte[]> seen = answer(server, exchanges);
		connection.initCommuPara("localhost", server.getLocalPort(), 5000, 5000);
		connection.setContext(RuntimeEnvironment.getApplication());
		// More than one exchange needs a live connection that stays open between rounds; answer
		// serves every round on the one socket it accepted.
		connection.setLive(exchanges > 1);
		assertTrue(connection.connect());
		for (int i = 0; i < exchanges; i++) {
			assertTrue(connection.send(REQUEST));
			assertTrue(connection.getLastErrorMsg(), connection.receive());
			assertEquals("success", connection.getLastErrorMsg());
			assertArrayEquals(REPLY, connection.getReceiveData());
		}
		connection.close();
		// get waits for the server task, which ends only after the client closes, and returns the
		// last request it read.
		assertArrayEquals(REQUEST, seen.get());
	}

	@Test
	public void exchangesLengthPrefixedMessage() throws Exception {
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			// The same server socket serves both calls; each exchange starts a new answer task
			// that accepts one connection.
			exchange(new SocketConnection(), server, 1);
			exchange(new SocketConnection(), server, 2);
		}
	}

	@Test
	public void exchangesOverTlsTrustingOneCertificate() throws Exception {
		try (ServerSocket server = EchoServer.serverContext().getServerSocketFactory().createServerSocket(0, 1,
				InetAddress.getByName("127.0.0.1"))) {
			for (int exchanges = 1; exchanges <= 2; exchanges++) {
				SSLSocketConnection connection = new SSLSocketConnection();
				// server.crt is passed as the store stream, so the client trusts that single
				// certificate when meeting the server.p12 key.
				connection.setKeyStoreStream(getClass().getResourceAsStream("/server.crt"), "changeit");
				exchange(connection, server, exchanges);
			}
		}
	}

	@Test
	public void receiveGivesUpAfterReceiveTimeout() throws Exception {
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			CompletableFuture.runAsync(() -> {
				try (Socket client = server.accept()) {
					// The server waits up to 3 s for one byte more than the request, which never
					// comes, so it neither answers nor closes before the client gives up.
					client.setSoTimeout(3000);
					client.getInputStream().readNBytes(REQUEST.length + 1);
				} catch (Exception e) {
					// Silent server: it only waits for the client to go.
				}
			});
			SocketConnection connection = new SocketConnection();
			connection.setContext(RuntimeEnvironment.getApplication());
			// With 300 as the last initCommuPara argument, receive must give up with reason 7 well
			// under 2000 ms, long before the 5000 value.
			connection.initCommuPara("127.0.0.1", server.getLocalPort(), 5000, 300);
			assertTrue(connection.connect());
			assertTrue(connection.send(REQUEST));
			long start = System.currentTimeMillis();
			assertFalse(connection.receive());
			assertEquals(7, connection.getLastErrorCode());
			assertTrue(System.currentTimeMillis() - start < 2000);
		}
	}

	@Test
	public void abortStopsConnectingWithReasonOne() throws Exception {
		SocketConnection connection = new SocketConnection();
		connection.setContext(RuntimeEnvironment.getApplication());
		connection.initCommuPara("127.0.0.1", closedPort(), 5000, 5000);
		CompletableFuture.runAsync(() -> {
			try {
				Thread.sleep(300);
				connection.abortConnection();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		long start = System.currentTimeMillis();
		assertFalse(connection.connect());
		// Aborting 300 ms into connect must end it with reason 1, the same reason the HTTP tests
		// expect after an abort.
		assertEquals(1, connection.getLastErrorCode());
		assertTrue(System.currentTimeMillis() - start < 2000);
	}

	static int closedPort() throws Exception {
		// The probe socket is closed on return, so nothing listens on the returned port.
		try (ServerSocket probe = new ServerSocket(0)) {
			return probe.getLocalPort();
		}
	}

	@Test
	public void failsWithReasonWithoutNetworkOrServer() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		SocketConnection connection = new SocketConnection();
		connection.setContext(context);
		// With 300 ms given for connecting, the unserved port fails with reason 4 and the
		// connect-timeout text.
		connection.initCommuPara("127.0.0.1", closedPort(), 300, 300);
		assertFalse(connection.connect());
		assertEquals(4, connection.getLastErrorCode());
		assertEquals("服务器连接超时", connection.getLastErrorMsg());

		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Clearing the shadow's active network makes the next connect fail with reason 2 instead.
		shadowOf(cm).setActiveNetworkInfo(null);
		assertFalse(connection.connect());
		assertEquals(2, connection.getLastErrorCode());
	}
}
