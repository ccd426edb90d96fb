package com.zenranor.jatools.commu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CompletableFuture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SocketConnectionTest {
	private static final byte[] REQUEST = {0x00, 0x02, 'h', 'i'};
	private static final byte[] REPLY = {0x00, 0x05, 'h', 'e', 'l', 'l', 'o'};

	/** Reads the request, answers REPLY, and completes with the bytes it read. */
	static CompletableFuture<byte[]> answerOnce(ServerSocket server) {
		return CompletableFuture.supplyAsync(() -> {
			try (Socket client = server.accept()) {
				byte[] request = client.getInputStream().readNBytes(REQUEST.length);
				client.getOutputStream().write(REPLY);
				client.getOutputStream().flush();
				client.getInputStream().read();
				return request;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	static void exchange(SocketConnection connection, ServerSocket server) throws Exception {
		CompletableFuture<byte[]> seen = answerOnce(server);
		connection.initCommuPara("localhost", server.getLocalPort(), 5000, 5000);
		connection.setContext(RuntimeEnvironment.getApplication());
		assertTrue(connection.connect());
		assertTrue(connection.send(REQUEST));
		assertTrue(connection.getLastErrorMsg(), connection.receive());
		assertEquals("success", connection.getLastErrorMsg());
		assertArrayEquals(REPLY, connection.getReceiveData());
		assertArrayEquals(REQUEST, seen.get());
	}

	@Test
	public void exchangesLengthPrefixedMessage() throws Exception {
		try (ServerSocket server = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
			exchange(new SocketConnection(), server);
		}
	}

	@Test
	public void exchangesOverTlsTrustingOneCertificate() throws Exception {
		try (ServerSocket server = EchoServer.serverContext().getServerSocketFactory().createServerSocket(0, 1,
				java.net.InetAddress.getByName("127.0.0.1"))) {
			SSLSocketConnection connection = new SSLSocketConnection();
			connection.setKeyStoreStream(getClass().getResourceAsStream("/server.crt"), null);
			exchange(connection, server);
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
		assertEquals(1, connection.getLastErrorCode());
		assertTrue(System.currentTimeMillis() - start < 2000);
	}

	static int closedPort() throws Exception {
		try (ServerSocket probe = new ServerSocket(0)) {
			return probe.getLocalPort();
		}
	}

	@Test
	public void failsWithReasonWithoutNetworkOrServer() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		SocketConnection connection = new SocketConnection();
		connection.setContext(context);
		connection.initCommuPara("127.0.0.1", closedPort(), 300, 300);
		assertFalse(connection.connect());
		assertEquals(4, connection.getLastErrorCode());
		assertEquals("服务器连接超时", connection.getLastErrorMsg());

		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		assertFalse(connection.connect());
		assertEquals(2, connection.getLastErrorCode());
	}
}
