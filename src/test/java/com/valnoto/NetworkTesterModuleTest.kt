package com.valnoto

import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReadableMap
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NetworkTesterModuleTest {
  private val module by lazy { nativeModule(launch(), "NetworkTesterNative") }

  private fun resolved(method: String, vararg args: Any?): ReadableMap {
    val (how, value) = call(module, method, *args)
    assertEquals("resolve", how)
    return value as ReadableMap
  }

  @Test
  fun dnsLookupResolvesLocalhostAndRejectsAnUnknownName() {
    val result = resolved("performDnsLookup", "localhost")
    assertTrue(result.getArray("ipv4")!!.toArrayList().contains("127.0.0.1"))
    assertEquals("127.0.0.1", result.getString("resolvedIp"))
    val (how, error) = call(module, "performDnsLookup", "nothing.invalid")
    assertEquals("reject", how)
    assertEquals("DNS_LOOKUP_ERROR", (error as List<*>)[0])
  }

  @Test
  fun tcpPingReportsAnOpenPortAClosedPortAndAMissingHost() {
    ServerSocket(0).use { server ->
      val result = resolved("performTcpPing", JavaOnlyMap.of("host", "localhost", "port", server.localPort, "timeout", 2000))
      assertTrue(result.getBoolean("success"))
      assertTrue(result.getString("resolvedAddress")!!.isNotEmpty())
      assertTrue(result.getDouble("duration") > 0)
      assertEquals(server.localPort, result.getMap("connectionInfo")!!.getInt("remotePort"))
      assertEquals("TCP", result.getMap("connectionInfo")!!.getString("protocol"))
    }
    val closedPort = ServerSocket(0).use { it.localPort }
    val refused = resolved("performTcpPing", JavaOnlyMap.of("host", "localhost", "port", closedPort, "timeout", 2000))
    assertFalse(refused.getBoolean("success"))
    assertTrue(refused.getString("errorMessage")!!.isNotEmpty())
    val noHost = resolved("performTcpPing", JavaOnlyMap.of("port", closedPort, "timeout", 2000))
    assertFalse(noHost.getBoolean("success"))
    assertEquals("Host is required", noHost.getString("errorMessage"))
  }
}
