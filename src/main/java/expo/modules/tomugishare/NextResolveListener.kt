package expo.modules.tomugishare

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo

// Reports a resolved service to the module and signals completion either way.
class NextResolveListener(
  private val done: () -> Boolean,
  private val module: TomugiShareModule,
) : NsdManager.ResolveListener {

  /**
   * The error code is dropped; only completion is signalled.
   */
  override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
    done()
  }

  override fun onServiceResolved(resolved: NsdServiceInfo) {
    // Report before done() so completion never precedes the result.
    module.report(resolved)
    done()
  }
}
