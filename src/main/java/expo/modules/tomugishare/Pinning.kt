package expo.modules.tomugishare

import android.content.Context
import java.io.File
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.Date
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.X509TrustManager
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

/** The peer's certificate is not the pinned one. */
class PinMismatch(message: String) : CertificateException(message)

/** SHA-256 of the certificate's DER bytes, lower-case hex without separators: the pin format. */
internal fun fingerprint(cert: X509Certificate): String =
  MessageDigest.getInstance("SHA-256").digest(cert.encoded).joinToString("") { "%02x".format(it) }

/** A client context that trusts only the server whose leaf certificate has fingerprint [fp]. */
internal fun pinnedContext(fp: String): SSLContext {
  val trust = object : X509TrustManager {
    override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) = throw CertificateException("no client certificates")

    override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
      val got = chain.firstOrNull()?.let { fingerprint(it) }
      if (got != fp) throw PinMismatch("certificate $got does not match the pin")
    }

    override fun getAcceptedIssuers() = arrayOf<X509Certificate>()
  }
  return SSLContext.getInstance("TLS").apply { init(null, arrayOf(trust), null) }
}

/**
 * This device's TLS identity: an EC key pair and a self-signed certificate, made on first use and
 * kept in the app's files dir so that the fingerprint that peers pin survives restarts. Returns the
 * server context and the certificate's fingerprint.
 */
@Synchronized
internal fun tlsIdentity(context: Context): Pair<SSLContext, String> {
  val file = File(context.filesDir, "tomugi-share-identity.p12")
  val password = "tomugi-share".toCharArray()
  val store = KeyStore.getInstance("PKCS12")
  if (file.isFile) {
    file.inputStream().use { store.load(it, password) }
  } else {
    val keys = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
    val name = X500Name("CN=Tomugi Share")
    val now = System.currentTimeMillis()
    val holder = JcaX509v3CertificateBuilder(
      name, BigInteger.valueOf(now), Date(now - 86_400_000L), Date(now + 100L * 365 * 86_400_000L), name, keys.public,
    ).build(JcaContentSignerBuilder("SHA256withECDSA").build(keys.private))
    val cert = JcaX509CertificateConverter().getCertificate(holder)
    store.load(null, null)
    store.setKeyEntry("identity", keys.private, password, arrayOf(cert))
    file.parentFile?.mkdirs()
    file.outputStream().use { store.store(it, password) }
  }
  val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, password) }.keyManagers
  val ssl = SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) }
  return ssl to fingerprint(store.getCertificate("identity") as X509Certificate)
}
