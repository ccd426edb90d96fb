/*
 * Runs CustomHttpClient and DownloadHttpClient against a local EchoServer under Robolectric and
 * checks what reaches the server. The cases cover GET and POST with pairs, strings and bytes,
 * HTTPS with a supplied trust store, download to a file with progress, error statuses and abort. A
 * client keeps its send type between calls, so setSendType changes every later call on the same
 * instance. assertAbortEnds drives any HttpConnection from a second thread and is shared with
 * CustomHttpUrlConnectionTest.
 */
package com.zenranor.jatools.commu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.util.Pair;

import com.zenranor.jatools.exception.ConnectAbortException;
import com.zenranor.jatools.exception.ReceiveFailException;
import com.zenranor.jatools.exception.SendFailException;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomHttpClientTest {
	/**
	 * The space in "x y" comes back as '+' in both the echoed query and the form body, so values
	 * are form-encoded.
	 */
	static final List<Pair<String, String>> PAIRS = Arrays.asList(new Pair<>("a", "x y"), new Pair<>("b", "2"));

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void getsAndPostsPairsStringsAndBytes() throws Exception {
		try (EchoServer server = EchoServer.http()) {
			CustomHttpClient client = new CustomHttpClient(RuntimeEnvironment.getApplication(), HttpConnection.GET);
			String url = server.url("/echo");
			// GET puts the pairs in the query after the constant 1=1 pair and sends no body, so
			// the echo ends at the newline.
			assertEquals("GET /echo?1=1&a=x+y&b=2\n", EchoServer.text(client.sendAndRecvData(url, PAIRS)));
			client.setSendType(HttpConnection.POST);
			// POST sends the same pairs as the body and leaves the URI bare.
			assertEquals("POST /echo\na=x+y&b=2", EchoServer.text(client.sendAndRecvData(url, PAIRS)));
			// The non-ASCII text survives the server's UTF-8 decoding, so the client sent it as
			// UTF-8.
			assertEquals("POST /echo\n名=值", EchoServer.text(client.sendAndRecvData(url, "名=值")));
			assertEquals("POST /echo\nraw", EchoServer.text(client.sendAndRecvData(url, "raw".getBytes())));
		}
	}

	@Test
	public void postsOverHttpsTrustingTheGivenStore() throws Exception {
		try (EchoServer server = EchoServer.https()) {
			CustomHttpClient client = new CustomHttpClient(RuntimeEnvironment.getApplication(), HttpConnection.POST);
			// trust.p12 holds the certificate for the key in server.p12, so the handshake succeeds
			// with this store.
			client.setKeyStoreStream(getClass().getResourceAsStream("/trust.p12"), "changeit");
			assertEquals("POST /echo\nsecret", EchoServer.text(client.sendAndRecvData(server.url("/echo"), "secret")));
		}
	}

	@Test
	public void downloadsToFileReportingProgress() throws Exception {
		try (EchoServer server = EchoServer.http()) {
			DownloadHttpClient client = new DownloadHttpClient(RuntimeEnvironment.getApplication(), HttpConnection.GET);
			// The directory "new" does not exist yet, so the download has to create it before
			// writing.
			File dir = new File(folder.getRoot(), "new");
			client.setFileDir(dir.getPath());
			client.setFileName("body.bin");
			List<Integer> seen = new ArrayList<>();
			Progress[] last = new Progress[1];
			client.setListener(new ConnectionListener() {
				public void onConnectServer() {
				}

				public void onSendingData(Progress progress) {
				}

				public void onRecvingData(Progress progress) {
					seen.add(progress.getCurrent());
					last[0] = progress;
				}
			});
			// A download client returns the saved file's path as bytes rather than the body
			// itself.
			File saved = new File(EchoServer.text(client.sendAndRecvData(server.url("/file"), "")));
			assertEquals(new File(dir, "body.bin").getAbsolutePath(), saved.getPath());
			assertArrayEquals(EchoServer.FILE, Files.readAllBytes(saved.toPath()));
			// The final report must cover the whole 4000-byte body, with total and current equal.
			assertEquals(EchoServer.FILE.length, last[0].getTotal());
			assertEquals(EchoServer.FILE.length, last[0].getCurrent());
			// Starting at 2 compares each report from the third on with the one before, so counts
			// must rise strictly from the second report onward.
			for (int i = 2; i < seen.size(); i++) {
				assertTrue(seen.toString(), seen.get(i) > seen.get(i - 1));
			}
		}
	}

	@Test
	public void errorStatusesGiveTheirExceptions() throws Exception {
		try (EchoServer server = EchoServer.http()) {
			CustomHttpClient client = new CustomHttpClient(RuntimeEnvironment.getApplication(), HttpConnection.GET);
			try {
				// 404 on GET gives SendFailException and 500 on POST gives ReceiveFailException,
				// each carrying the text mapped from its code.
				client.sendAndRecvData(server.url("/status/404"), "");
				fail();
			} catch (SendFailException e) {
				assertEquals("错误码404 数据发送失败,请求资源不存在", e.getMessage());
			}
			client.setSendType(HttpConnection.POST);
			try {
				client.sendAndRecvData(server.url("/status/500"), "x");
				fail();
			} catch (ReceiveFailException e) {
				assertEquals("错误码500 数据接收失败,服务器发生不可预期的错误", e.getMessage());
			}
		}
	}

	@Test
	public void abortEndsRequestInFlight() throws Exception {
		try (EchoServer server = EchoServer.http()) {
			for (int type : new int[] {HttpConnection.GET, HttpConnection.POST}) {
				assertAbortEnds(new CustomHttpClient(RuntimeEnvironment.getApplication(), type), server.url("/slow"));
			}
		}
	}

	/**
	 * Aborts from another thread after 300 ms; the call must end as aborted well before /slow
	 * answers, and so must the next one.
	 */
	static void assertAbortEnds(HttpConnection connection, String url) throws Exception {
		Thread aborter = new Thread(() -> {
			try {
				Thread.sleep(300);
				assertTrue(connection.abortConnection());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// The call runs on this thread while the aborter waits 300 ms and then calls
		// abortConnection.
		long start = System.currentTimeMillis();
		aborter.start();
		try {
			connection.sendAndRecvData(url, "");
			fail();
		} catch (ConnectAbortException e) {
			// 2000 ms is well under the 3 s /slow delay, so passing shows the abort ended the
			// call, not the server's reply.
			assertTrue(System.currentTimeMillis() - start < 2000);
		}
		// After join the abort has certainly happened; the second call must still fail as aborted,
		// so the aborted state stays on the instance, and its message must map to reason 1.
		aborter.join();
		try {
			connection.sendAndRecvData(url, "");
			fail();
		} catch (ConnectAbortException e) {
			assertEquals(1, CommuErrorCode.getErrorCode(e.getMessage()));
		}
	}
}
