package ch.epfl.labos.iu.jconference;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The receive thread is responsible for decoding packet headers,
 * forwarding packets to the correct ClientInfo and creating the ClientInfo
 * objects if needed.
 *
 * In addition this class can restrict connections to specific clients and password
 * protection by specifying that only a subset of incoming connections are allowed.
 * If a UDP packet comes from somewhere that is not expected on this specific port,
 * it is ignored.
 */
public class ReceiveThread extends Thread {
	final int packetHeaderSize = 20;
	final int maxPacketSize = 2000;
	volatile boolean die = false;
	ConcurrentHashMap<SocketAddress, ClientInfo> clients = new ConcurrentHashMap<SocketAddress, ClientInfo>();

	DatagramSocket socket;
	InetAddress sourceAddressRestriction;
	int sourcePortRestriction;
	byte[] passwordHash;
	ClientInfo.Factory clientFactory;

	public ReceiveThread(DatagramSocket socket, ClientInfo.Factory clientFactory) {
		this.socket = socket;
		this.sourceAddressRestriction = null;
		this.passwordHash = null;
		this.clientFactory = clientFactory;
	}

	public void setSourceRestriction(InetAddress address, int port) {
		this.sourceAddressRestriction = address;
		this.sourcePortRestriction = port;
	}

	public void setPasswordHash(byte[] hash) {
		this.passwordHash = new byte[16];
		System.arraycopy(hash, 0, passwordHash, 0, 16);
	}

	public ConcurrentHashMap<SocketAddress, ClientInfo> getClients() {
		return clients;
	}

	public void terminate() {
		die = true;
	}

	public void run() {
		try {
			byte[] hashHolder = new byte[16];
			Timer timer = Timer.getTimer();
			while (!die) {
				byte[] data = new byte[maxPacketSize];
				DatagramPacket packet = new DatagramPacket(data, data.length);
				socket.receive(packet);

				// If we have been configured to only have one client allow only that client's
				// packets to reach its destination.
				if ((sourceAddressRestriction != null) && 
					((!packet.getAddress().equals(sourceAddressRestriction)) ||
					(packet.getPort() != sourcePortRestriction))) {
					continue;
				}

				// Drop invalid packets.
				if (packet.getLength() < packetHeaderSize) {
					continue;
				}

				// If we have been configured to use password authentication then
				// only allow authenticated packets to proceed.
				if (passwordHash != null) {
					System.arraycopy(data, 0, hashHolder, 0, 16);
					boolean valid = true;
					for (int i = 0; i < 16; i++) {
						valid &= (hashHolder[i] == passwordHash[i]);
					}

					// Drop if the hash does not match the one we know was transmitted.
					if (valid == false) {
						continue;
					}
				}

				// Read the sequence number from the raw UDP goo.
				int seqno = ((data[16]&0xFF)) | (((data[17] << 8)&0xFF00)) |
					    (((data[18] << 16)&0xFF0000)) | (((data[19] << 24)&0xFF << 24));

				// Find or create the client's record and buffer the packet.
				ClientInfo client = clients.get(packet.getSocketAddress());
				if (client == null) {
					client = clientFactory.createClientInfo(packet.getSocketAddress(), timer.getTime());
				}
				client.buffer.addPacket(seqno, packet);
				client.lastSeenTime = timer.getTime();


				// Make sure that the client we are receiving for is known.
				clients.putIfAbsent(client.address, client);
			}
		} catch (final SocketException e) {
			// Only respond to this error when it's not commanded.
			if (!die) {
				e.printStackTrace();
			}
		} catch (final IOException e) {
			e.printStackTrace();
		}
	}
}
