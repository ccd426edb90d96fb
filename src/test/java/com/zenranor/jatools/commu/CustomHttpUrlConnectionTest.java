/*
 * Checks CustomHttpUrlConnection and DownloadHttpUrlConnection against EchoServer. One instance
 * serves several requests in turn, HTTPS works with a PKCS12 trust store, and a download goes into
 * a folder. Abort mid-request is checked through the shared CustomHttpClientTest helper, along
 * with a POST error status. Unlike the client, this connection puts pairs in the query for POST as
 * well, and it appends string or byte data starting with '?' to the URL, sending no body.
 */
package com.zenranor.jatools.commu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.zenranor.jatools.exception.SendFailException;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomHttpUrlConnectionTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void oneInstanceServesRequestsInTurn() throws Exception {
		try (EchoServer server = EchoServer.http()) {
			CustomHttpUrlConnection connection = new CustomHttpUrlConnection(RuntimeEnvironment.getApplication(), HttpConnection.GET);
			assertEquals("GET /one?1=1&a=x+y&b=2\n", EchoServer.text(connection.sendAndRecvData(server.url("/one"), CustomHttpClientTest.PAIRS)));
			// A string starting with '?' is appended to the URL as it stands.
			assertEquals("GET /two?q\n", EchoServer.text(connection.sendAndRecvData(server.url("/two"), "?q")));
			connection.setSendType(HttpConnection.POST);
			// POST still carries the pairs in the query with an empty body, unlike the client
			// test's form body.
			assertEquals("POST /three?1=1&a=x+y&b=2\n", EchoServer.text(connection.sendAndRecvData(server.url("/three"), CustomHttpClientTest.PAIRS)));
			// Bytes are handled like the string: "?r" ends up in the URI, not in the body.
			assertEquals("POST /four?r\n", EchoServer.text(connection.sendAndRecvData(server.url("/four"), "?r".getBytes())));
		}
	}

	@Test
	public void getsOverHttpsWithTheGivenStore() throws Exception {
		try (EchoServer server = EchoServer.https()) {
			CustomHttpUrlConnection connection = new CustomHttpUrlConnection(RuntimeEnvironment.getApplication(), HttpConnection.GET);
			// PKCS12 is named here to match trust.p12; the client test loads the same file without
			// naming a type.
			connection.setKeyStoreType("PKCS12");
			connection.setKeyStoreStream(getClass().getResourceAsStream("/trust.p12"), "changeit");
			assertEquals("GET /echo\n", EchoServer.text(connection.sendAndRecvData(server.url("/echo"), "")));
		}
	}

	@Test
	public void downloadsToFile() throws Exception {
		try (EchoServer server = EchoServer.http()) {
			DownloadHttpUrlConnection connection = new DownloadHttpUrlConnection(RuntimeEnvironment.getApplication(), HttpConnection.GET);
			// This folder exists already, unlike the one in the client download test.
			connection.setFileDir(folder.getRoot().getPath());
			connection.setFileName("body.bin");
			File saved = new File(EchoServer.text(connection.sendAndRecvData(server.url("/file"), "")));
			assertEquals(new File(folder.getRoot(), "body.bin").getAbsolutePath(), saved.getPath());
			assertArrayEquals(EchoServer.FILE, Files.readAllBytes(saved.toPath()));
		}
	}

	@Test
	public void abortEndsRequestInFlight() throws Exception {
		try (EchoServer server = EchoServer.http()) {
			CustomHttpClientTest.assertAbortEnds(new CustomHttpUrlConnection(RuntimeEnvironment.getApplication(), HttpConnection.GET), server.url("/slow"));
			// Both the plain and the download connection must honour abort and stay aborted for
			// the next call.
			CustomHttpClientTest.assertAbortEnds(new DownloadHttpUrlConnection(RuntimeEnvironment.getApplication(), HttpConnection.GET), server.url("/slow"));
		}
	}

	@Test
	public void postErrorStatusGivesItsException() throws Exception {
		try (EchoServer server = EchoServer.http()) {
			CustomHttpUrlConnection connection = new CustomHttpUrlConnection(RuntimeEnvironment.getApplication(), HttpConnection.POST);
			// POST to /status/404 must fail with SendFailException carrying the 404 text.
			connection.sendAndRecvData(server.url("/status/404"), "");
			fail();
		} catch (SendFailException e) {
			assertEquals("错误码404 数据发送失败,请求资源不存在", e.getMessage());
		}
	}
}
