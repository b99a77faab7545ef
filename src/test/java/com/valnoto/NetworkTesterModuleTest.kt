/*
 * Drives NetworkTesterNative's three promise-based jobs through the same reflective call path the
 * example uses, against local endpoints: a bound ServerSocket for TCP, and MockWebServer for HTTP
 * and HTTPS. Tests assert either fields of the resolved map or the reject code. The HTTPS test
 * sets JVM-wide trust-store properties, so the module's default trust accepts a freshly made
 * localhost certificate.
 */
package com.valnoto

import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReadableMap
import java.io.File
import java.net.ServerSocket
import java.security.KeyStore
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.ByteString.Companion.toByteString
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NetworkTesterModuleTest {
  /**
   * The app launches on a test's first module call; JUnit builds a new instance per test, so each
   * test gets its own launch.
   */
  private val module by lazy { nativeModule(launch(), "NetworkTesterNative") }

  /**
   * A rejection fails the first assertion, and the cast requires the module to resolve with a
   * ReadableMap.
   */
  private fun resolved(method: String, vararg args: Any?): ReadableMap {
    val (how, value) = call(module, method, *args)
    assertEquals("resolve", how)
    return value as ReadableMap
  }

  @Test
  fun dnsLookupResolvesLocalhostAndRejectsAnUnknownName() {
    val result = resolved("performDnsLookup", "localhost")
    assertTrue(result.getArray("ipv4")!!.toArrayList().contains("127.0.0.1"))
    // The test expects the IPv4 loopback as the chosen address even if localhost also has an IPv6
    // address.
    assertEquals("127.0.0.1", result.getString("resolvedIp"))
    // The .invalid top-level name is reserved and never resolves; call hands back reject arguments
    // as a list of code then message.
    val (how, error) = call(module, "performDnsLookup", "nothing.invalid")
    assertEquals("reject", how)
    assertEquals("DNS_LOOKUP_ERROR", (error as List<*>)[0])
  }

  @Test
  fun tcpPingReportsAnOpenPortAClosedPortAndAMissingHost() {
    // Port 0 lets the OS pick a free port; the server stays open during the ping, so the connect
    // completes through the listen backlog without any accept call.
    ServerSocket(0).use { server ->
      val result = resolved("performTcpPing", JavaOnlyMap.of("host", "localhost", "port", server.localPort, "timeout", 2000))
      assertTrue(result.getBoolean("success"))
      assertTrue(result.getString("resolvedAddress")!!.isNotEmpty())
      assertTrue(result.getDouble("duration") > 0)
      assertEquals(server.localPort, result.getMap("connectionInfo")!!.getInt("remotePort"))
      assertEquals("TCP", result.getMap("connectionInfo")!!.getString("protocol"))
    }
    // Binding then closing gives a port that was just free, so a connect there is expected to be
    // refused.
    val closedPort = ServerSocket(0).use { it.localPort }
    val refused = resolved("performTcpPing", JavaOnlyMap.of("host", "localhost", "port", closedPort, "timeout", 2000))
    assertFalse(refused.getBoolean("success"))
    assertTrue(refused.getString("errorMessage")!!.isNotEmpty())
    // A missing host still resolves, with success false, instead of rejecting.
    val noHost = resolved("performTcpPing", JavaOnlyMap.of("port", closedPort, "timeout", 2000))
    assertFalse(noHost.getBoolean("success"))
    assertEquals("Host is required", noHost.getString("errorMessage"))
  }

  @Test
  fun httpRequestReportsTheResponseTimingsAndConnectionAndRejectsAMissingUrl() {
    // The first response is for GET /a; its headers delay makes the measured total clearly above
    // zero, and the second, empty response answers POST /b with the default 200.
    MockWebServer().use { server ->
      server.enqueue(MockResponse().setBody("hello").addHeader("X-Reply", "yes").addHeader("Connection", "close")
        .setHeadersDelay(20, TimeUnit.MILLISECONDS))
      server.enqueue(MockResponse())
      val headers = JavaOnlyMap.of("X-Test", "1")
      val result = resolved("performHttpRequest", JavaOnlyMap.of("url", server.url("/a").toString(), "method", "GET", "timeout", 5000, "headers", headers))
      // takeRequest returns requests in arrival order, so this is the GET carrying the forwarded
      // custom header.
      assertEquals("1", server.takeRequest().getHeader("X-Test"))
      assertEquals(200, result.getInt("status"))
      assertEquals("OK", result.getString("statusText"))
      assertEquals("yes", result.getMap("headers")!!.getString("X-Reply"))
      assertEquals("hello", result.getString("body"))
      val total = result.getMap("timings")!!.getDouble("total")
      assertTrue("total $total", total > 0 && total < 60)
      val info = result.getMap("connectionInfo")!!
      assertEquals(server.port, info.getInt("remotePort"))
      assertNotEquals(0, info.getInt("localPort"))
      // Both ends sit on the loopback interface, so local and remote addresses match.
      assertEquals(info.getString("remoteAddress"), info.getString("localAddress"))
      resolved("performHttpRequest", JavaOnlyMap.of("url", server.url("/b").toString(), "method", "POST", "timeout", 5000))
      assertEquals("POST", server.takeRequest().method)
    }
    // Without a url key the module rejects instead of resolving.
    val (how, error) = call(module, "performHttpRequest", JavaOnlyMap.of("method", "GET", "timeout", 5000))
    assertEquals("reject", how)
    assertEquals("HTTP_REQUEST_ERROR", (error as List<*>)[0])
  }

  @Test
  fun httpsRequestDescribesTheTlsSessionAndServerCertificate() {
    val cert = HeldCertificate.Builder().commonName("localhost").addSubjectAlternativeName("localhost").build()
    // The module trusts what the JVM trusts, so the JVM's trust store is pointed at this certificate.
    val trustStore = File.createTempFile("trust", ".p12").apply { deleteOnExit() }
    // load(null, null) sets up an empty PKCS12 store before the certificate goes in as a trusted
    // entry.
    val keyStore = KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("localhost", cert.certificate) }
    trustStore.outputStream().use { keyStore.store(it, "secret".toCharArray()) }
    System.setProperty("javax.net.ssl.trustStore", trustStore.path)
    System.setProperty("javax.net.ssl.trustStorePassword", "secret")
    MockWebServer().use { server ->
      server.useHttps(HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), false)
      server.enqueue(MockResponse())
      val tls = resolved("performHttpRequest", JavaOnlyMap.of("url", server.url("/").toString(), "method", "GET", "timeout", 5000)).getMap("tlsInfo")!!
      assertTrue(tls.getString("protocol")!!.startsWith("TLS"))
      assertTrue(tls.getString("cipher")!!.startsWith("TLS_"))
      val serverCertificate = tls.getMap("serverCertificate")!!
      assertEquals("CN=localhost", serverCertificate.getString("subject"))
      // The expected value is SHA-256 over the certificate's DER encoding; stripping colons and
      // lowercasing lets colon-separated uppercase hex match too.
      val sha256 = cert.certificate.encoded.toByteString().sha256().hex()
      assertEquals(sha256, serverCertificate.getString("fingerprint")!!.replace(":", "").lowercase())
    }
  }
}
