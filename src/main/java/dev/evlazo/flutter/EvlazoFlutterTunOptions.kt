/*
 * Converts a JSON object of tun settings into TunOptions and fills absent keys with defaults:
 * disabled, MTU 1500, empty lists and non-strict routing. Address and route strings become Cidr
 * values.
 */
package dev.evlazo.flutter

import org.json.JSONArray
import org.json.JSONObject

internal fun toTunOptions(obj: JSONObject): EvlazoFlutterVpnService.TunOptions =
    EvlazoFlutterVpnService.TunOptions(
        enabled = obj.optBoolean("enabled", false),
        mtu = obj.optInt("mtu", 1500),
        addresses = obj.optJSONArray("address").toStringList().map(::parseCidr),
        dnsServers = obj.optJSONArray("dns_servers").toStringList(),
        routes = obj.optJSONArray("routes").toStringList().map(::parseCidr),
        excludedRoutes = obj.optJSONArray("excluded_routes").toStringList().map(::parseCidr),
        includedAppPackages = obj.optJSONArray("included_app_packages").toStringList(),
        excludedAppPackages = obj.optJSONArray("excluded_app_packages").toStringList(),
        strictRoute = obj.optBoolean("strict_route", false),
    )

// A missing or non-numeric prefix falls back to a single-host prefix.
private fun parseCidr(value: String): EvlazoFlutterVpnService.Cidr {
    val parts = value.split("/", limit = 2)
    return EvlazoFlutterVpnService.Cidr(
        address = parts[0],
        prefixLength = parts.getOrNull(1)?.toIntOrNull() ?: defaultPrefixFor(parts[0]),
    )
}

private fun defaultPrefixFor(address: String): Int {
    return if (address.contains(":")) 128 else 32
}

private fun JSONArray?.toStringList(): List<String> {
    // An absent key yields an empty list rather than null.
    if (this == null) return emptyList()
    return buildList {
        for (index in 0 until length()) {
            add(getString(index))
        }
    }
}
