/*
 * Listens on UDP port 20566 and rebroadcasts each non-blank datagram as a card-number Intent. run
 * is meant to occupy its own thread, and it stops once udpLife is cleared. udpLifeOver shows
 * whether the loop is still alive.
 */
package net.caldara.visionphone.net

import android.content.Intent

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.SocketTimeoutException

import net.caldara.isus.log.Syslog
import net.caldara.visionphone.App

/**
 * 接收读卡器通过 UDP 发来的卡号，以广播转发
 */
class UDPServer : Runnable {
    companion object {
        const val PORT = 20566
        const val ACTION_RECEIVE_CARD = "net.caldara.visionphone.action.RECEIVE_CARD"
        const val EXTRA_CARD_NUM = "net.caldara.visionphone.extra.CARD_NUM"
    }

    @Volatile
    var udpLife = true

    /** 接收循环运行中为 true，循环结束后为 false */
    @Volatile
    var udpLifeOver = false

    override fun run() {
        udpLifeOver = true
        try {
            // The socket is created unbound so that address reuse can be set before bind. The 500
            // ms timeout wakes receive regularly, so a cleared udpLife is noticed within about
            // half a second.
            DatagramSocket(null).use { socket ->
                socket.reuseAddress = true
                socket.soTimeout = 500
                socket.bind(InetSocketAddress(PORT))
                val buffer = ByteArray(256)
                while (udpLife) {
                    // A fresh packet each time restores the full 256-byte length, because receive
                    // shrinks a packet's length to the last datagram's size. Datagrams longer than
                    // 256 bytes are cut off.
                    val packet = DatagramPacket(buffer, buffer.size)
                    try {
                        socket.receive(packet)
                    } catch (e: SocketTimeoutException) {
                        continue
                    }
                    // Decodes with the default charset and trims whitespace, so a card number
                    // followed by CR LF becomes the bare number. A datagram that is blank after
                    // trimming sends no broadcast.
                    val cardNum = String(packet.data, 0, packet.length).trim()
                    if (cardNum.isNotEmpty()) {
                        App.instance.sendBroadcast(Intent(ACTION_RECEIVE_CARD).putExtra(EXTRA_CARD_NUM, cardNum))
                    }
                }
            }
        } catch (e: Exception) {
            // A bind failure, such as the port already being in use, lands here. By then use has
            // closed the socket, and finally marks the loop as over.
            Syslog.logE("UDP 服务异常：" + e.message)
        } finally {
            udpLifeOver = false
        }
    }
}
