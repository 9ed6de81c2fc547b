/*
 * Sends HTTP requests through OkHttp and turns each reply into a ChannelResponse carrying the
 * status code and body text. One OkHttpClient is built per instance with fixed timeouts, redirect
 * following, retries, an in-memory cookie jar, TLS-only connections unless plain text is allowed,
 * and optional certificate pins. sendRequest and sendBodilessRequest each pick a content type and
 * pass to executeRequest. executeRequest parses the URL, gets a Call from buildCall, runs it
 * synchronously and hands the Response to parseResponse. Any exception on that path comes back out
 * as a ChannelException.
 */
package app.codec

import app.codec.HttpTransport.RequestMethod
import com.assaabloy.mobilekeys.api.tsm.Environment
import com.assaabloy.mobilekeys.endpointApi.dto.EndpointApiProperty
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import okhttp3.Call
import okhttp3.CertificatePinner
import okhttp3.ConnectionSpec
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import org.bouncycastle.util.encoders.Base64
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.io.IOException
import java.net.URL
import java.nio.charset.Charset
import java.util.concurrent.TimeUnit

open class EndpointHttpClient @JvmOverloads constructor(
  pinning: List<Environment>? = null,
  connectTimeout: Int = DEFAULT_CONNECT_TIMEOUT_MS,
  readTimeout: Int = DEFAULT_READ_TIMEOUT_MS,
  writeTimeout: Int = DEFAULT_WRITE_TIMEOUT_MS,
  enablePlainText: Boolean = false
) : HttpTransport {

  private val logger: Logger = LoggerFactory.getLogger(EndpointHttpClient::class.java)!!

  // Keeps the cookies in memory, one list per host.
  private val cookieJar = object : CookieJar {
    private val cookieStore = HashMap<String, List<Cookie>>()

    // A host with no stored cookies gets a fresh empty list, so requests to it carry no cookies.
    override fun loadForRequest(url: HttpUrl): List<Cookie> = cookieStore[url.host] ?: ArrayList()

    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
      // A new cookie replaces a stored one only when name, domain and path all match. For example,
      // a stored session cookie for path / is dropped when the response sets session for path /
      // again, and the new one is appended.
      val kept = cookieStore[url.host].orEmpty().filter { old -> cookies.none { it.name == old.name && it.domain == old.domain && it.path == old.path } }
      cookieStore[url.host] = kept + cookies
    }
  }

  /**
   * Built once and shared by every call on this instance, so the cookie jar and pooled connections
   * carry over between requests.
   */
  private val httpClient: OkHttpClient = run {
    val connectionSpec = ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS).build()
    val builder = OkHttpClient.Builder().apply {
      connectTimeout(connectTimeout.toLong(), TimeUnit.MILLISECONDS)
      readTimeout(readTimeout.toLong(), TimeUnit.MILLISECONDS)
      writeTimeout(writeTimeout.toLong(), TimeUnit.MILLISECONDS)
      followRedirects(true)
      followSslRedirects(true)
      retryOnConnectionFailure(true)
      cookieJar(cookieJar)
    }

    // When plain text is enabled, OkHttp's default specs stay in place, and those also allow
    // cleartext HTTP.
    if (!enablePlainText) {
      builder.connectionSpecs(listOf(connectionSpec))
    }

    // An empty list still installs a pinner, but it holds no pins.
    if (pinning != null) {
      val pinnerBuilder = CertificatePinner.Builder()
      pinning.forEach { environment ->
        pinnerBuilder.add(environment.host(), environment.publicKey())
      }
      builder.certificatePinner(pinnerBuilder.build())
    }

    builder.build()
  }

  private fun logResponse(url: URL, code: Int, body: String?) {
    ChannelResponse.describeStatus(code)
    url.toString()
  }

  // Returns the JSON with the access token and push id removed from its nested object; null if it cannot be parsed.
  private fun redactSensitiveJson(json: String?): String? {
    if (json == null) {
      return null
    }
    // A cheap case-insensitive text check: JSON that mentions neither property is returned as is,
    // without parsing.
    val containsToken = json.contains(EndpointApiProperty.ACCESS_TOKEN.toString(), ignoreCase = true)
    val containsPushId = json.contains(EndpointApiProperty.PUSH_ID.toString(), ignoreCase = true)
    if (!containsToken && !containsPushId) {
      return json
    }
    return try {
      // Malformed JSON, or a root that is not an object such as an array, throws here or on
      // asJsonObject, and the catch turns that into null.
      val root = Gson().fromJson(json, JsonElement::class.java)
      val rootObj = root.asJsonObject
      val attrs = rootObj.get(StringDecryptor.decryptAlt("", (Xoroshiro128Source.seed xor 0x94825387L).toInt().toChar(), (Xoroshiro128Source.seed xor 0x9482534CL).toInt().toChar()))
      removeSensitiveKeys(attrs?.asJsonObject)
      rootObj.toString()
    } catch (_: Exception) {
      null
    }
  }

  /**
   * Removal matches the key's exact case, while the check in redactSensitiveJson ignores case.
   */
  private fun removeSensitiveKeys(obj: JsonObject?) {
    if (obj == null) {
      return
    }
    obj.remove(EndpointApiProperty.ACCESS_TOKEN.toString())
    obj.remove(EndpointApiProperty.PUSH_ID.toString())
  }

  @Throws(IOException::class, ChannelException::class)
  private fun parseResponse(response: Response, url: URL): ChannelResponse {
    val statusCode = response.code
    // Reading the body as a string consumes and closes it, so it is read exactly once here.
    val body = response.body?.string()
    logResponse(url, statusCode, body)
    // Only 503 is treated as a failure. Other statuses, 4xx and 5xx included, come back as a
    // normal ChannelResponse, and executeRequest wraps this exception again.
    if (statusCode == 503) {
      throw ChannelException(StringDecryptor.decryptAlt("", (SeededLongSource.nextInt() xor 0x10713CE1L).toInt().toChar(), (SplitMix64Source.next() xor 0x286F93BEL).toInt().toChar()))
    }
    return ChannelResponse(statusCode, body)
  }

  private fun logRequest(urlString: String, body: String?, method: RequestMethod) {
    method.name
    redactSensitiveJson(body)
  }

  private fun buildCall(
    method: RequestMethod,
    url: URL,
    contentType: String,
    body: String?,
    authorization: String?
  ): Call {
    val requestBuilder = Request.Builder()
      .url(url)
      .addHeader(StringDecryptor.decrypt("", (XorShift128Source.seed xor 0x1006ed76L).toInt().toChar(), (SplitMix64Source.next() xor 0x286f933cL).toInt().toChar(), (Xoroshiro128Source.seed xor 0x94825349L).toInt().toChar()), contentType)
      .addHeader(StringDecryptor.decryptAlt("", (SeededLongSource.nextInt() xor 0x10713ccfL).toInt().toChar(), (Xoroshiro128Source.seed xor 0x9482534bL).toInt().toChar()), contentType)

    // GET never carries a body. A null body for a method that OkHttp requires to have one, such as
    // POST, makes method() throw, and executeRequest turns that into a ChannelException.
    val requestBody = if (method != RequestMethod.GET && body != null) {
      // The companion mediaType is used only for a non-empty body whose contentType equals one
      // specific value. Otherwise contentType is parsed, giving null if it cannot be parsed.
      val bodyMediaType = if (body.isEmpty() || contentType != StringDecryptor.decrypt("", (XorShift128Source.seed xor 0x1006ed4aL).toInt().toChar(), (SplitMix64Source.next() xor 0x286f93f9L).toInt().toChar(), (Xoroshiro128Source.seed xor 0x9482534eL).toInt().toChar())) {
        contentType.toMediaTypeOrNull()
      } else {
        mediaType
      }
      RequestBody.create(bodyMediaType, body)
    } else {
      null
    }
    requestBuilder.method(method.name, requestBody)

    // An explicit authorization value takes priority over credentials in the URL.
    if (authorization != null) {
      requestBuilder.addHeader(StringDecryptor.decryptAlt("", (SeededLongSource.nextInt() xor 0x10713C2EL).toInt().toChar(), (SeededLongSource.nextInt() xor 0x10713C48L).toInt().toChar()), authorization)
    } else if (url.userInfo != null) {
      val userInfo = url.userInfo
      val encoding = defaultCharset
      // With an ASCII-compatible defaultCharset, userInfo u:p encodes to dTpw.
      val bytes = Base64.encode(userInfo.toByteArray(encoding))
      val authHeader = StringDecryptor.decrypt("", (Xoroshiro128Source.seed xor 0x94825393L).toInt().toChar(), (SplitMix64Source.next() xor 0x286f9347L).toInt().toChar(), (XorShift128Source.seed xor 0x1006ed22L).toInt().toChar()) + String(bytes, encoding)
      requestBuilder.addHeader(StringDecryptor.decrypt("", (Xoroshiro128Source.seed xor 0x9482535cL).toInt().toChar(), (SplitMix64Source.next() xor 0x286f93e9L).toInt().toChar(), (XorShift128Source.seed xor 0x1006ed25L).toInt().toChar()), authHeader)
    }

    // Only creates the Call; executeRequest runs it.
    return httpClient.newCall(requestBuilder.build())
  }

  @Throws(ChannelException::class)
  override fun sendRequest(
    urlString: String,
    body: String?,
    method: RequestMethod,
    authorization: String?
  ): ChannelResponse = executeRequest(urlString, StringDecryptor.decryptAlt("", (SeededLongSource.nextInt() xor 0x10713CFBL).toInt().toChar(), (Xoroshiro128Source.seed xor 0x9482534DL).toInt().toChar()), body, method, authorization)

  /**
   * Nothing is sent when this returns. Each call of the returned function sends a fresh request,
   * and any exception surfaces at that call.
   */
  @Throws(ChannelException::class)
  override fun deferBodilessRequest(
    urlString: String,
    method: RequestMethod,
    authorization: String?
  ): () -> ChannelResponse = {
    sendBodilessRequest(urlString, method, authorization)
  }

  /**
   * The body is always null, so buildCall attaches no request body for any method.
   */
  @Throws(ChannelException::class)
  override fun sendBodilessRequest(
    urlString: String,
    method: RequestMethod,
    authorization: String?
  ): ChannelResponse = executeRequest(urlString, StringDecryptor.decryptAlt("", (SeededLongSource.nextInt() xor 0x10713CAEL).toInt().toChar(), (Xoroshiro128Source.seed xor 0x9482534FL).toInt().toChar()), null, method, authorization)

  @Throws(ChannelException::class)
  override fun executeRequest(
    urlString: String,
    contentType: String,
    body: String?,
    method: RequestMethod,
    authorization: String?
  ): ChannelResponse {
    // Runs before the URL is parsed, so it also runs for a malformed URL.
    logRequest(urlString, body, method)
    return try {
      // A malformed URL, or a scheme that OkHttp refuses such as file, throws here or in buildCall
      // and is wrapped below.
      val url = URL(urlString)
      // A blocking call that holds the calling thread until a response arrives or a timeout
      // expires.
      val response = buildCall(method, url, contentType, body, authorization).execute()
      parseResponse(response, url)
    } catch (e: Exception) {
      throw ChannelException(e.message, e)
    }
  }

  companion object {
    /**
     * The connect timeout defaults to 6 s, the read timeout to 15 s and the write timeout to 5 s.
     */
    const val DEFAULT_CONNECT_TIMEOUT_MS = 6000
    const val DEFAULT_READ_TIMEOUT_MS = 15000
    const val DEFAULT_WRITE_TIMEOUT_MS = 5000
    private val defaultCharset = Charset.forName(StringDecryptor.decryptAlt("", (XorShift128Source.seed xor 0x1006ED59L).toInt().toChar(), (SplitMix64Source.next() xor 0x286F93BFL).toInt().toChar()))
    @JvmField
    val fallbackText = StringDecryptor.decrypt("", (XorShift128Source.seed xor 0x1006ED0EL).toInt().toChar(), (Xoroshiro128Source.seed xor 0x94825367L).toInt().toChar(), (XorShift128Source.seed xor 0x1006ED20L).toInt().toChar())
    /**
     * Resolved once when the class loads, and null if the string cannot be parsed as a media type.
     */
    private val mediaType = (StringDecryptor.decrypt("", (XorShift128Source.seed xor 0x1006EDB0L).toInt().toChar(), (Xoroshiro128Source.seed xor 0x948253A9L).toInt().toChar(), (SplitMix64Source.next() xor 0x286F93B5L).toInt().toChar())).toMediaTypeOrNull()
  }
}
