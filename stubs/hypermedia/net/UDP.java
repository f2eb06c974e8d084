// Stand-in for the UDP class of the hypermedia.net library, which no registry serves: only the
// members the sketch calls, on a plain java.net datagram socket.
package hypermedia.net;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class UDP {
  public DatagramSocket socket;

  public UDP(Object owner, int port) {
    try {
      socket = new DatagramSocket(port);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  public boolean send(byte[] data, String ip, int port) {
    try {
      socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(ip), port));
      return true;
    } catch (IOException e) {
      System.err.println("UDP send to " + ip + ":" + port + " failed: " + e);
      return false;
    }
  }
}
