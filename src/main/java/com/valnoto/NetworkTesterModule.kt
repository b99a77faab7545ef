/*
 * Exposes DNS lookup, HTTP request and TCP connect probes to React Native JavaScript, each running
 * on an IO coroutine and settling its Promise from that thread. The HTTP probe gives a fresh
 * OkHttp client a TimingTracker listener, which records timestamps and socket addresses while the
 * call runs. Those values are read only after execute returns, and createTlsInfo adds certificate
 * data from the response handshake. DNS and HTTP failures reject the Promise, while TCP failures
 * resolve it with success set to false.
 */
package com.valnoto

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap

import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import okhttp3.Call
import okhttp3.Connection
import okhttp3.EventListener
import okhttp3.Handshake
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

/**
 * Native Network Tester Module for Android
 * 
 * Provides native networking capabilities including:
 * - DNS resolution
 * - HTTP requests with detailed timing
 * - TCP ping/connectivity testing
 * - TLS connection information
 */
class NetworkTesterModule(reactContext: ReactApplicationContext) : 
    ReactContextBaseJavaModule(reactContext) {

    /**
     * JavaScript looks the module up under this exact name, so renaming it breaks every caller.
     */
    override fun getName(): String = "NetworkTesterNative"

    /**
     * Perform DNS lookup for a hostname
     */
    @ReactMethod
    fun performDnsLookup(hostname: String, promise: Promise) {
        // The blocking work runs on the IO dispatcher, so the bridge call returns at once and the
        // Promise settles later from a background thread.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val startTime = System.currentTimeMillis()
                // This call blocks until the resolver answers; an unknown host throws, and the
                // catch below turns that into a rejection.
                val addresses = InetAddress.getAllByName(hostname)
                
                val ipv4Addresses = mutableListOf<String>()
                val ipv6Addresses = mutableListOf<String>()
                
                // Addresses of any other type are dropped, and a null host address is stored as an
                // empty string.
                addresses.forEach { address ->
                    when (address) {
                        is Inet4Address -> ipv4Addresses.add(address.hostAddress ?: "")
                        is Inet6Address -> ipv6Addresses.add(address.hostAddress ?: "")
                    }
                }
                val endTime = System.currentTimeMillis()
                
                // IPv4 is preferred: with no IPv4 entries and IPv6 entries of ["::1"], the result
                // is "::1"; with neither, it is an empty string.
                val resolvedIp = ipv4Addresses.firstOrNull() ?: ipv6Addresses.firstOrNull() ?: ""
                // Unlike the HTTP and TCP timings, this duration is in milliseconds, and it covers
                // the lookup plus the sorting loop.
                val duration = (endTime - startTime).toDouble()
                
                val result = Arguments.createMap().apply {
                    putArray("ipv4", Arguments.fromList(ipv4Addresses))
                    putArray("ipv6", Arguments.fromList(ipv6Addresses))
                    putString("resolvedIp", resolvedIp)
                    putDouble("duration", duration)
                }
                
                promise.resolve(result)
            } catch (e: Exception) {
                promise.reject("DNS_LOOKUP_ERROR", "Failed to resolve hostname: ${e.message}", e)
            }
        }
    }

    /**
     * Perform HTTP request with detailed timing information
     */
    @ReactMethod
    fun performHttpRequest(options: ReadableMap, promise: Promise) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // A null url throws here, and the outer catch turns it into an HTTP_REQUEST_ERROR
                // rejection.
                val url = options.getString("url") ?: throw IllegalArgumentException("URL is required")
                val method = options.getString("method") ?: "GET"
                // Zero or negative values fall back to 30000 ms; for example, a timeout of 0
                // becomes 30000.
                val timeout = options.getInt("timeout").takeIf { it > 0 } ?: 30000
                
                val headers = options.getMap("headers")
                
                // Build OkHttp client with timing support
                val timingTracker = TimingTracker()
                // A new client is built per request, so the tracker sees only this call's events;
                // the timeout applies separately to the connect, read and write phases.
                val client = OkHttpClient.Builder()
                    .connectTimeout(timeout.toLong(), TimeUnit.MILLISECONDS)
                    .readTimeout(timeout.toLong(), TimeUnit.MILLISECONDS)
                    .writeTimeout(timeout.toLong(), TimeUnit.MILLISECONDS)
                    .eventListener(timingTracker)
                    .build()
                
                // Build request
                val requestBuilder = Request.Builder().url(url)
                
                // Add headers
                headers?.keySetIterator()?.let { iterator ->
                    while (iterator.hasNextKey()) {
                        // Header values that read as null are skipped rather than sent as empty
                        // strings.
                        val key = iterator.nextKey()
                        headers.getString(key)?.let { value ->
                            requestBuilder.addHeader(key, value)
                        }
                    }
                }
                
                // Set method
                when (method.uppercase()) {
                    "GET" -> requestBuilder.get()
                    "POST" -> requestBuilder.post(RequestBody.create(null, ""))
                    "PUT" -> requestBuilder.put(RequestBody.create(null, ""))
                    "DELETE" -> requestBuilder.delete()
                    "HEAD" -> requestBuilder.head()
                    else -> requestBuilder.get()
                }
                
                // POST and PUT send an empty body with no media type, and any unrecognised method
                // name is sent as GET.
                val request = requestBuilder.build()
                // This blocks the IO thread until the response headers arrive. Network and timeout
                // failures throw, while HTTP error codes such as 404 still resolve normally.
                val response = client.newCall(request).execute()
                
                // Extract response headers
                val responseHeaders = Arguments.createMap()
                // Repeated header names overwrite each other in the map, so with two Set-Cookie
                // headers only the later value is returned.
                for (i in 0 until response.headers.size) {
                    responseHeaders.putString(response.headers.name(i), response.headers.value(i))
                }
                
                // Read response body
                val responseBody = response.body?.string() ?: ""
                
                // Get connection info, as the connection that served the call had it
                val connectionInfo = Arguments.createMap().apply {
                    // These fields stay empty, and the ports 0, when connectionAcquired never
                    // fired before the failure or response.
                    putString("localAddress", timingTracker.local?.address?.hostAddress ?: "")
                    putInt("localPort", timingTracker.local?.port ?: 0)
                    putString("remoteAddress", timingTracker.remote?.address?.hostAddress ?: "")
                    putInt("remotePort", timingTracker.remote?.port ?: 0)
                    // OkHttp's protocol string, such as "http/1.1" or "h2".
                    putString("protocol", response.protocol.toString())
                }
                
                // Get TLS info if HTTPS
                val tlsInfo = if (url.startsWith("https")) {
                    createTlsInfo(response)
                } else {
                    null
                }
                
                // The tlsInfo key is left out entirely when there is no TLS data, rather than
                // being set to null.
                val result = Arguments.createMap().apply {
                    putInt("status", response.code)
                    putString("statusText", response.message)
                    putMap("headers", responseHeaders)
                    putString("body", responseBody)
                    putMap("timings", timingTracker.getTimings())
                    putMap("connectionInfo", connectionInfo)
                    tlsInfo?.let { putMap("tlsInfo", it) }
                }
                
                // The body has already been read into a string, and closing the response releases
                // the connection.
                response.close()
                promise.resolve(result)
                
            } catch (e: Exception) {
                promise.reject("HTTP_REQUEST_ERROR", "Failed to perform HTTP request: ${e.message}", e)
            }
        }
    }

    /**
     * Perform TCP ping test
     */
	@ReactMethod
	fun performTcpPing(options: ReadableMap, promise: Promise) {
		// Unlike the other probes, every failure here resolves with success false instead of
		// rejecting.
		CoroutineScope(Dispatchers.IO).launch {
			var socket: Socket? = null
			try {
				val host = options.getString("host") ?: throw IllegalArgumentException("Host is required")
				val port = options.getInt("port")
				// The timeout applies to each address attempt, so three unreachable addresses at
				// 5000 ms each can take about 15 s plus DNS time.
				val timeout = options.getInt("timeout").takeIf { it > 0 } ?: 5000

				// The clock starts before resolution, so the duration includes DNS time and any
				// failed attempts before the one that succeeds.
				val startTime = System.nanoTime()

				// Resolve all addresses and try each in turn, closing every failed attempt.
				val addresses = InetAddress.getAllByName(host)
				var lastError: Exception? = null

				// Addresses are tried in resolver order, and the first successful connect ends the
				// loop.
				for (addr in addresses) {
					try {
						socket = Socket()
						socket.connect(InetSocketAddress(addr, port), timeout)
						val elapsed = System.nanoTime() - startTime
						// Converts to seconds; for example, 42,000,000 ns becomes 0.042.
						val duration = elapsed / 1_000_000_000.0
						
						val remote = socket.inetAddress
						// The connected socket's remote address is preferred, with the attempted
						// address as the fallback.
						val resolvedAddress = remote?.hostAddress ?: addr.hostAddress ?: ""

						val connectionInfo = Arguments.createMap().apply {
							putString("localAddress", socket.localAddress?.hostAddress ?: "")
							putInt("localPort", socket.localPort)
							putString("remoteAddress", resolvedAddress)
							putInt("remotePort", socket.port)
							putString("protocol", "TCP")
						}
						val result = Arguments.createMap().apply {
							putBoolean("success", true)
							putDouble("duration", duration) // seconds
							putString("resolvedAddress", resolvedAddress)
							putMap("connectionInfo", connectionInfo)
						}
						socket.close()
						promise.resolve(result)
						// Leaves the coroutine right after resolving; the finally block still
						// runs.
						return@launch
					} catch (e: Exception) {
						// Only the most recent failure is kept, and it is rethrown after the loop.
						lastError = e
						socket?.close()   // close the failed attempt socket
						// Nulling the field keeps the finally block from closing this socket a
						// second time.
						socket = null
					}
				}
				
				// If all attempts failed, surface the last error
				throw lastError ?: SocketTimeoutException("TCP connect failed")				
			} catch (e: Exception) {
				// Missing host, resolution errors and connect failures all produce this result,
				// always with a duration of 0.0.
				val result = Arguments.createMap().apply {
					putBoolean("success", false)
					putDouble("duration", 0.0)
					putString("errorMessage", e.message ?: "TCP connect failed")
				}
				promise.resolve(result)
			} finally {
				socket?.close()
			}
		}
    }

    /**
     * Create TLS information from response
     */
    private fun createTlsInfo(response: Response): WritableMap? {
        // Any failure while reading the handshake or certificate yields null, so TLS details never
        // cause a request to fail.
        return try {
            val handshake = response.handshake
            // The handshake is null for plaintext connections, which gives null here as well.
            if (handshake != null && handshake.peerCertificates.isNotEmpty()) {
                // OkHttp lists the peer chain with the server's own certificate first.
                val cert = handshake.peerCertificates[0]
                val x509Cert = cert as? java.security.cert.X509Certificate
                
                if (x509Cert != null) {
                    Arguments.createMap().apply {
                        // Java names for the TLS version and cipher, for example "TLSv1.3".
                        putString("protocol", handshake.tlsVersion.javaName)
                        putString("cipher", handshake.cipherSuite.javaName)
                        putMap("serverCertificate", Arguments.createMap().apply {
                            putString("subject", x509Cert.subjectDN.toString())
                            putString("issuer", x509Cert.issuerDN.toString())
                            putString("validFrom", x509Cert.notBefore.toString())
                            putString("validTo", x509Cert.notAfter.toString())
                            // SHA-256 over the DER encoding, written as uppercase hex byte pairs
                            // joined by colons; 32 bytes give a 95-character string.
                            putString("fingerprint", java.security.MessageDigest.getInstance("SHA-256")
                                .digest(x509Cert.encoded).joinToString(":") { "%02X".format(it) })
                        })
                    }
                } else null
            } else null
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Timing tracker for OkHttp events
     */
    private class TimingTracker : EventListener() {
        /**
         * All timestamps are wall-clock milliseconds, and 0 means the matching event never fired.
         */
        private var callStart: Long = 0
        private var dnsStart: Long = 0
        private var dnsEnd: Long = 0
        private var connectStart: Long = 0
        private var connectEnd: Long = 0
        private var secureConnectStart: Long = 0
        private var secureConnectEnd: Long = 0
        private var requestStart: Long = 0
        private var responseStart: Long = 0
        private var responseEnd: Long = 0
        // Read while the socket is open: a closed one reports the wildcard local address.
        var local: InetSocketAddress? = null
        /**
         * Set only in connectionAcquired and read by performHttpRequest after the call completes.
         */
        var remote: InetSocketAddress? = null

        /**
         * This event also fires when a pooled connection is reused, so addresses are recorded even
         * when no connect events occur.
         */
        override fun connectionAcquired(call: Call, connection: Connection) {
            local = connection.socket().localSocketAddress as? InetSocketAddress
            remote = connection.socket().remoteSocketAddress as? InetSocketAddress
        }

        override fun callStart(call: Call) {
            callStart = System.currentTimeMillis()
        }

        override fun dnsStart(call: Call, domainName: String) {
            dnsStart = System.currentTimeMillis()
        }

        override fun dnsEnd(call: Call, domainName: String, inetAddressList: List<InetAddress>) {
            dnsEnd = System.currentTimeMillis()
        }

        override fun connectStart(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy) {
            connectStart = System.currentTimeMillis()
        }

        override fun connectEnd(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy, protocol: Protocol?) {
            connectEnd = System.currentTimeMillis()
        }

        override fun secureConnectStart(call: Call) {
            secureConnectStart = System.currentTimeMillis()
        }

        override fun secureConnectEnd(call: Call, handshake: Handshake?) {
            secureConnectEnd = System.currentTimeMillis()
        }

        /**
         * Marks the start of the firstByte interval, which ends when the response headers begin.
         */
        override fun requestHeadersStart(call: Call) {
            requestStart = System.currentTimeMillis()
        }

        override fun responseHeadersStart(call: Call) {
            responseStart = System.currentTimeMillis()
        }

        override fun responseHeadersEnd(call: Call, response: Response) {
            responseEnd = System.currentTimeMillis()
        }

        /**
         * Each phase is end minus start, in seconds, or 0.0 when the end is not later than the
         * start. For example, dnsStart 1000 and dnsEnd 1025 give 0.025.
         */
        fun getTimings(): WritableMap {
            return Arguments.createMap().apply {
                // On a reused connection the DNS, TCP and TLS events do not fire, so those phases
                // report 0.0.
                putDouble("dnsLookup", if (dnsEnd > dnsStart) (dnsEnd - dnsStart).toDouble() / 1000.0 else 0.0)
                putDouble("tcpConnect", if (connectEnd > connectStart) (connectEnd - connectStart).toDouble() / 1000.0 else 0.0)
                putDouble("tlsHandshake", if (secureConnectEnd > secureConnectStart) (secureConnectEnd - secureConnectStart).toDouble() / 1000.0 else 0.0)
                putDouble("firstByte", if (responseStart > requestStart) (responseStart - requestStart).toDouble() / 1000.0 else 0.0)
                // Total runs from DNS start to the end of response headers, so body download is
                // not counted. With no DNS event (a reused connection or a SOCKS proxy), it runs
                // from the start of the call.
                val start = if (dnsStart > 0) dnsStart else callStart
                // With dnsStart 0, callStart 5000 and responseEnd 5120, total is 0.12.
                putDouble("total", if (responseEnd > start) (responseEnd - start).toDouble() / 1000.0 else 0.0)
            }
        }
    }
}
