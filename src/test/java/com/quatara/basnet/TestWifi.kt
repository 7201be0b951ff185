/*
 * Sets Robolectric's connectivity and Wi-Fi shadows so that app code sees a connected Wi-Fi
 * network. connect fills one WifiInfo and attaches it to the active network's capabilities and to
 * WifiManager, so both query paths report the same SSID, BSSID, frequency and RSSI. It then gives
 * that network loopback link properties, so the device address, gateway and DNS server all resolve
 * on the local machine. scanResult builds single ScanResult entries for code that reads scan
 * lists.
 */
package com.quatara.basnet

import android.content.Context
import android.net.ConnectivityManager
import android.net.IpPrefix
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.RouteInfo
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import androidx.test.core.app.ApplicationProvider
import java.net.InetAddress
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowWifiInfo

/** Gives Robolectric's Wi-Fi and connectivity shadows the input a connected phone would report. */
object TestWifi {
    /**
     * A getter, so each access fetches the current application context rather than holding one
     * across tests.
     */
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    /** Connects the default network over Wi-Fi; the link is loopback (127.0.0.1/29, gateway 127.0.0.2). */
    fun connect(ssid: String = "Lab", bssid: String = "aa:bb:cc:00:00:01", freq: Int = 5180, rssi: Int = -55) {
        val cm = context.getSystemService(ConnectivityManager::class.java)!!
        // The same info object goes to both the network capabilities and WifiManager. Code reading
        // either one sees identical link values.
        val info = ShadowWifiInfo.newInstance().apply {
            shadowOf(this).setSSID(ssid)
            shadowOf(this).setBSSID(bssid)
            shadowOf(this).setFrequency(freq)
            shadowOf(this).setRssi(rssi)
            shadowOf(this).setLinkSpeed(433)
            setTxLinkSpeedMbps(433)
            setRxLinkSpeedMbps(390)
            setWifiStandard(ScanResult.WIFI_STANDARD_11AX)
        }
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(caps).setTransportInfo(info)
        // This relies on cm.activeNetwork already being non-null in the Robolectric environment.
        // Capabilities and link properties are both keyed to that network.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        val link = LinkProperties().apply {
            interfaceName = "wlan0"
            // The /29 prefix puts the gateway address set in the route below on the same subnet as
            // the device address.
            addLinkAddress(LinkAddress("127.0.0.1/29"))
            addRoute(RouteInfo(IpPrefix("0.0.0.0/0"), InetAddress.getByName("127.0.0.2"), "wlan0"))
            setDnsServers(listOf(InetAddress.getByName("127.0.0.53")))
        }
        shadowOf(cm).setLinkProperties(cm.activeNetwork, link)
        shadowOf(context.getSystemService(WifiManager::class.java)).setConnectionInfo(info)
    }

    /**
     * Every result gets a fixed 20 MHz channel width. Only the other fields vary with the
     * arguments.
     */
    fun scanResult(ssid: String, bssid: String, freq: Int, level: Int, caps: String) = ScanResult().apply {
        SSID = ssid
        BSSID = bssid
        frequency = freq
        this.level = level
        capabilities = caps
        channelWidth = ScanResult.CHANNEL_WIDTH_20MHZ
    }
}
