/*
 * Holds fixed node hosts and connection settings and renders them into one JSON configuration
 * string with a tun inbound. buildJson takes a host, by default the first entry of nodes. It fills
 * that host, serverPort, uuid and wsPath into a vless outbound over TLS and WebSocket, which the
 * route uses for all traffic by default.
 */
package com.prideno.vpnlite.vpn

object HardcodedVpnConfig {
    val nodes: List<String> = listOf(
        "vpn.node-one.example",
        "vpn2.node-two.example"
    )

    const val serverPort: Int = 443
    const val uuid: String = "00000000-0000-0000-0000-000000000000"
    const val wsPath: String = "/ws"

    /**
     * nodeHost goes unescaped into the server, TLS server_name and Host header fields, so it must
     * not contain quotes or backslashes. The DNS servers detour through direct, so lookups bypass
     * the proxy, and trimIndent strips the raw string's shared indentation.
     */
    fun buildJson(nodeHost: String = nodes.first()): String {
        return """
        {
          "log": {
            "level": "trace"
          },
          "dns": {
            "servers": [
              {
                "tag": "cloudflare",
                "address": "1.1.1.1",
                "detour": "direct"
              },
              {
                "tag": "google",
                "address": "8.8.8.8",
                "detour": "direct"
              }
            ]
          },
          "inbounds": [
            {
              "type": "tun",
              "tag": "tun-in",
              "address": [
                "10.7.0.2/30"
              ],
              "mtu": 1400,
              "auto_route": true,
              "strict_route": true,
              "stack": "gvisor"
            }
          ],
          "outbounds": [
            {
              "type": "vless",
              "tag": "proxy",
              "server": "$nodeHost",
              "server_port": $serverPort,
              "uuid": "$uuid",
              "tls": {
                "enabled": true,
                "server_name": "$nodeHost"
              },
              "transport": {
                "type": "ws",
                "path": "$wsPath",
                "headers": {
                  "Host": "$nodeHost"
                }
              }
            },
            {
              "type": "direct",
              "tag": "direct"
            },
            {
              "type": "block",
              "tag": "block"
            }
          ],
          "route": {
            "auto_detect_interface": true,
            "final": "proxy"
          }
        }
        """.trimIndent()
    }
}
