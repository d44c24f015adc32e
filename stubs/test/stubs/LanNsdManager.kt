// Stand-in for this machine's mDNS behind android.net.nsd.NsdManager, which Robolectric only
// records: a Robolectric shadow, registered in robolectric.properties. A registered service is found
// by every discovery of its type, running or started later, resolves to its name, port and
// attributes on host 127.0.0.1, and is lost when unregistered. Shared by every NsdManager in the
// JVM and cleared between tests; listeners are called back at once on the calling thread.
package stubs

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import java.net.InetAddress
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter
import org.robolectric.shadows.ShadowNsdManager

@Implements(NsdManager::class)
class LanNsdManager : ShadowNsdManager() {
  companion object {
    private val services = LinkedHashMap<NsdManager.RegistrationListener, NsdServiceInfo>()
    private val discoveries = LinkedHashMap<NsdManager.DiscoveryListener, String>()

    @Resetter @JvmStatic fun clear() = synchronized(services) {
      services.clear()
      discoveries.clear()
    }

    private fun same(type: String, info: NsdServiceInfo) = type.trim('.') == info.serviceType.trim('.')

    private fun found(info: NsdServiceInfo) = NsdServiceInfo().apply {
      serviceName = info.serviceName
      serviceType = info.serviceType
    }
  }

  @Implementation
  override fun registerService(info: NsdServiceInfo, protocol: Int, listener: NsdManager.RegistrationListener) {
    val browsing = synchronized(services) {
      services[listener] = info
      discoveries.filter { same(it.value, info) }.keys
    }
    listener.onServiceRegistered(info)
    browsing.forEach { it.onServiceFound(found(info)) }
  }

  @Implementation
  override fun unregisterService(listener: NsdManager.RegistrationListener) {
    val (info, browsing) = synchronized(services) {
      val info = services.remove(listener) ?: return
      info to discoveries.filter { same(it.value, info) }.keys
    }
    listener.onServiceUnregistered(info)
    browsing.forEach { it.onServiceLost(found(info)) }
  }

  @Implementation
  override fun discoverServices(type: String, protocol: Int, listener: NsdManager.DiscoveryListener) {
    val present = synchronized(services) {
      discoveries[listener] = type
      services.values.filter { same(type, it) }
    }
    listener.onDiscoveryStarted(type)
    present.forEach { listener.onServiceFound(found(it)) }
  }

  @Implementation
  override fun stopServiceDiscovery(listener: NsdManager.DiscoveryListener) {
    val type = synchronized(services) { discoveries.remove(listener) } ?: return
    listener.onDiscoveryStopped(type)
  }

  @Implementation
  override fun resolveService(info: NsdServiceInfo, listener: NsdManager.ResolveListener) {
    val registered = synchronized(services) {
      services.values.firstOrNull { it.serviceName == info.serviceName && same(it.serviceType, info) }
    } ?: return listener.onResolveFailed(info, NsdManager.FAILURE_INTERNAL_ERROR)
    listener.onServiceResolved(
      found(registered).apply {
        port = registered.port
        host = InetAddress.getByName("127.0.0.1")
        registered.attributes.forEach { (k, v) -> setAttribute(k, v?.let { String(it, Charsets.UTF_8) }) }
      },
    )
  }
}
