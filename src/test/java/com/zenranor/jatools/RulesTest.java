/*
 * Checks, without any network, rules the communication code relies on. HTTP status codes map to
 * typed exceptions whose messages map back to numeric reasons. The HTTP data builders keep null
 * and put a constant first pair in GET data. Byte conversion reads BCD and hex and merges arrays,
 * and IPv4 matching accepts only dotted literals.
 */
package com.zenranor.jatools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zenranor.jatools.commu.CommuErrorCode;
import com.zenranor.jatools.commu.HttpDataUtil;
import com.zenranor.jatools.commu.NetworkUtil;
import com.zenranor.jatools.exception.ReceiveFailException;
import com.zenranor.jatools.exception.ReceiveTimeoutException;
import com.zenranor.jatools.exception.SendFailException;
import com.zenranor.jatools.exception.SendTimeoutException;
import com.zenranor.jatools.utils.Utils;

import java.util.Collections;

import org.junit.Test;

public class RulesTest {

	/**
	 * Returns whatever getErrorMessage throws; the AssertionError is an Error, not an Exception,
	 * so it escapes the catch and fails the test when nothing is thrown.
	 */
	private static Exception statusException(int code) {
		try {
			CommuErrorCode.getErrorMessage(code);
			throw new AssertionError("no exception for " + code);
		} catch (Exception e) {
			return e;
		}
	}

	private static void assertStatus(int code, Class<?> type, String message, int reason) {
		Exception e = statusException(code);
		assertEquals(type, e.getClass());
		assertEquals(message, e.getMessage());
		// Passing the message back through getErrorCode checks that each text round-trips to its
		// reason number.
		assertEquals(reason, CommuErrorCode.getErrorCode(e.getMessage()));
	}

	@Test
	public void statusCodesGiveTypedExceptionsAndReasons() {
		assertStatus(403, SendFailException.class, "错误码403 数据发送失败,服务器收到请求但是拒绝提供服务", 5);
		assertStatus(408, SendTimeoutException.class, "错误码408 数据发送超时", 6);
		assertStatus(502, ReceiveTimeoutException.class, "错误码502 数据接收超时", 7);
		// 302 and 418 both give ReceiveFailException with reason 8, but only the 418 message
		// carries the code prefix.
		assertStatus(302, ReceiveFailException.class, "数据接收失败", 8);
		assertStatus(418, ReceiveFailException.class, "错误码418 数据接收失败", 8);
		// Reasons also come from fixed texts alone; null and unrecognised text both fall back to
		// 101.
		assertEquals(1, CommuErrorCode.getErrorCode("用户取消"));
		assertEquals(9, CommuErrorCode.getErrorCode("保存文件失败"));
		assertEquals(101, CommuErrorCode.getErrorCode(null));
		assertEquals(101, CommuErrorCode.getErrorCode("other"));
	}

	@Test
	public void httpDataKeepsNullAndStartsGetWithConstantPair() {
		assertNull(HttpDataUtil.makeHttpGetData(null));
		assertNull(HttpDataUtil.maktHttpPostData(null));
		// An empty pair list still yields the constant 1=1 pair, so a GET query is never empty;
		// the client tests see the same prefix before the real pairs.
		assertEquals("?1=1", HttpDataUtil.makeHttpGetData(Collections.emptyList()));
	}

	@Test
	public void lengthHeaderIsBcdAndMergeTakesNullAsEmpty() {
		// {0x12, 0x34} reads as 0*100+12 = 12, then 12*100+34 = 1234.
		assertEquals(1234, Utils.bcd2Int(new byte[] {0x12, 0x34}));
		assertEquals("0A1F", Utils.bcd2Asc(new byte[] {0x0A, 0x1F}));
		assertArrayEquals(new byte[] {0x00, 0x00}, Utils.mergeBytes(new byte[] {0x00, 0x00}, null));
	}

	@Test
	public void onlyDottedQuadsAreIpLiterals() {
		assertTrue(NetworkUtil.isValidIp("255.249.10.0"));
		assertFalse(NetworkUtil.isValidIp("256.0.0.1"));
		assertFalse(NetworkUtil.isValidIp("1.2.3"));
		assertFalse(NetworkUtil.isValidIp("localhost"));
		assertFalse(NetworkUtil.isValidIp(null));
	}
}
