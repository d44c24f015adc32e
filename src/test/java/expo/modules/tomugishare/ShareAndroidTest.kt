/*
 * Runs two TomugiShareModule instances, desk and phone, in one Robolectric app. Discovery is
 * checked by having one instance advertise and the other browse. The module posts work to the main
 * looper, so settle idles it after each call before the test inspects events, services or locks.
 * The keep-alive tests drive ShareForegroundService by hand from the intent the module started.
 * They check its notification, the headless task "TomugiShareKeepAlive" and how each way of
 * stopping ends them. setBusy is checked through the shadow power and Wi-Fi managers, and destroy
 * is checked to undo every one of these.
 */
package expo.modules.tomugishare

import android.app.Notification
import android.content.Context
import android.content.pm.ServiceInfo
import android.net.wifi.WifiManager
import android.os.Looper
import com.facebook.react.bridge.ReactContext
import com.facebook.react.jstasks.HeadlessJsTaskContext
import expo.modules.Loaded
import expo.modules.refused
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager

@RunWith(RobolectricTestRunner::class)
class ShareAndroidTest {
  private val app = RuntimeEnvironment.getApplication()
  private val desk = Loaded("expo.modules.tomugishare.TomugiShareModule")
  private val phone = Loaded("expo.modules.tomugishare.TomugiShareModule")
  /**
   * The shadow of the Wi-Fi manager counts the Wi-Fi locks that setBusy takes.
   */
  private val wifi = shadowOf(app.getSystemService(Context.WIFI_SERVICE) as WifiManager)

  @After
  fun tearDown() {
    desk.host.destroy()
    phone.host.destroy()
    // Settling after destroy lets posted cleanup finish before the next test starts.
    settle()
  }

  /** Runs what the module posted to the main looper, as Android would. */
  private fun settle() = shadowOf(Looper.getMainLooper()).idle()

  private fun Loaded.run(name: String, vararg args: Any?) = await(name, *args).also { settle() }

  /**
   * These are the headless JS tasks still running under that module's ReactContext.
   */
  private fun tasks(of: Loaded) = HeadlessJsTaskContext.getInstance(of.host.module.appContext.reactContext as ReactContext).tasks

  private fun Loaded.eventNames() = events.map { it.first }

  @Test
  fun browsingFindsEveryAdvertisedServiceAndLosesAStoppedOne() {
    desk.run("advertise", "Desk", 4000, mapOf("v" to "1"))
    phone.run("startBrowse")
    assertEquals(
      mapOf("key" to "Desk._tomugi._tcp", "name" to "Desk", "host" to "127.0.0.1", "port" to 4000, "txt" to mapOf("v" to "1")),
      phone.next("onServiceFound"),
    )
    // A third instance shows that one browser reports every advertiser, not just the first.
    val third = Loaded("expo.modules.tomugishare.TomugiShareModule")
    third.run("advertise", "Tablet", 4001, emptyMap<String, String>())
    assertEquals("Tablet", phone.next("onServiceFound")["name"])
    desk.run("stopAdvertise")
    // A lost report carries only the key.
    assertEquals(mapOf("key" to "Desk._tomugi._tcp"), phone.next("onServiceLost"))
    // tearDown only destroys desk and phone, so this instance is destroyed here.
    third.host.destroy()
  }

  @Test
  fun advertisingAgainReplacesTheOldNameAndStopBrowseEndsReports() {
    phone.run("startBrowse")
    desk.run("advertise", "Desk", 4000, emptyMap<String, String>())
    desk.run("advertise", "Office", 4000, emptyMap<String, String>())
    // Advertising again withdraws "Desk" before "Office" appears, giving found, lost, found in
    // that order.
    assertEquals(listOf("onServiceFound", "onServiceLost", "onServiceFound"), phone.eventNames())
    assertEquals("Office", phone.events.last().second["name"])
    phone.run("stopBrowse")
    phone.events.clear()
    desk.run("stopAdvertise")
    desk.run("advertise", "Desk", 4000, emptyMap<String, String>())
    // After stopBrowse, neither the stop nor the new advertisement reaches phone.
    assertTrue(phone.events.isEmpty())
  }

  @Test
  fun keepAliveShowsItsNotificationAndEndsOnTurnOffOrTimeout() {
    // Each stopper is one way the keep-alive ends. The first delivers the notification's first
    // action intent (Turn off) as start id 2; the second calls the system's foreground-service
    // timeout for the data-sync type.
    val stoppers = listOf<(Notification, ShareForegroundService) -> Unit>(
      { n, service -> service.onStartCommand(shadowOf(n.actions[0].actionIntent).savedIntent, 0, 2) },
      { _, service -> service.onTimeout(2, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC) },
    )
    // Both rounds run on the same desk, so the second round also proves that keep-alive can
    // restart after it ended.
    for (stop in stoppers) {
      desk.events.clear()
      assertEquals(true, desk.run("startKeepAlive", "Sharing", "Ready for your devices"))
      // Robolectric does not start services by itself, so the service is built from the intent the
      // module recorded and started as start id 1.
      val service = Robolectric.buildService(ShareForegroundService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1).get()
      val notification = shadowOf(service).lastForegroundNotification
      assertEquals("Sharing", notification.extras.getString(Notification.EXTRA_TITLE))
      assertEquals("Ready for your devices", notification.extras.getString(Notification.EXTRA_TEXT))
      assertEquals("Turn off", notification.actions[0].title)
      assertEquals("TomugiShareKeepAlive", tasks(desk).values.single().taskKey)

      stop(notification, service)
      settle()
      // Both stop paths must remove the notification and stop the service itself.
      assertTrue(shadowOf(service).notificationShouldRemoved && shadowOf(service).isStoppedBySelf)
      // An end that comes from the notification or the timeout is reported to JS exactly once.
      assertEquals(listOf("onKeepAliveStopped"), desk.eventNames())
      assertTrue(tasks(desk).isEmpty())
    }
  }

  @Test
  fun stopKeepAliveStopsTheServiceAndTheTaskWithoutAnEvent() {
    desk.run("startKeepAlive", "Sharing", "Ready")
    assertEquals(1, tasks(desk).size)
    desk.run("stopKeepAlive")
    // Here the service is stopped by the module through stopService, and unlike at 425 JS gets no
    // event.
    assertEquals(ShareForegroundService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
    assertTrue(tasks(desk).isEmpty())
    assertTrue(desk.events.isEmpty())
  }

  @Test
  fun setBusyHoldsEachLockOnceAndReleasesBoth() {
    desk.call("setBusy", true)
    val wake = ShadowPowerManager.getLatestWakeLock()
    desk.call("setBusy", true)
    // A second setBusy(true) takes no new wake lock, and the Wi-Fi lock count stays at 1.
    assertSame(wake, ShadowPowerManager.getLatestWakeLock())
    assertTrue(wake.isHeld)
    assertEquals(1, wifi.activeLockCount)
    desk.call("setBusy", false)
    assertFalse(wake.isHeld)
    assertEquals(0, wifi.activeLockCount)
  }

  @Test
  fun destroyClosesServersLocksKeepAliveAdvertisementAndDiscovery() {
    // Port 0 lets the module choose a port, and the call returns the one it bound.
    val port = desk.run("startServer", 0) as Int
    desk.call("setBusy", true)
    desk.run("startKeepAlive", "Sharing", "Ready")
    desk.run("advertise", "Desk", port, emptyMap<String, String>())
    desk.run("startBrowse")
    phone.run("startBrowse")
    // Waits until phone has seen desk, so that the lost report at 470 can be checked.
    phone.next("onServiceFound")
    desk.events.clear()

    desk.host.destroy()
    settle()
    // refused retries for up to a second, because a just-closed socket can still accept briefly.
    assertTrue(refused(port))
    assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
    assertEquals(0, wifi.activeLockCount)
    assertTrue(tasks(desk).isEmpty())
    // Destroy withdrew desk's advertisement.
    assertEquals("onServiceLost", phone.events.last().first)
    desk.events.clear()
    phone.run("advertise", "Phone", 4000, emptyMap<String, String>())
    // Desk's browsing ended with destroy, so phone's new advertisement produces no events on desk.
    assertTrue(desk.events.isEmpty())
  }
}
