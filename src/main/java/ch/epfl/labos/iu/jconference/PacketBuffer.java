package ch.epfl.labos.iu.jconference;

import java.net.DatagramPacket;
import java.util.TreeMap;

/*
 * Packet buffers are responsible for sparse storage of incoming packets,
 * ordered by sequence number.
 */
public class PacketBuffer {
	TreeMap<Integer, DatagramPacket> packets = new TreeMap<Integer, DatagramPacket>();
	int minAllowedSequenceNumber = 0;
	int lastReceivedPacket = -1;

	/**
	 * @return The highest packet number accepted so far.
	 */
	public int getLastReceivedPacketNumber() {
		return lastReceivedPacket;
	}

	/**
	 * @return How many are packets in this client buffer.
	 */
	synchronized public int size() {
		return packets.size();
	}

	/**
	 * @return The smallest sequence number in this client buffer.
	 */
	synchronized public int minSequenceNumber() {
		if (packets.isEmpty())
			return -1;
		return packets.firstKey();
	}

	/**
	 * @return The largest sequence number in this client buffer.
	 */
	synchronized public int maxSequenceNumber() {
		if (packets.isEmpty())
			return -1;
		return packets.lastKey();
	}

	/**
	 * Gets and removes the next packet to be played.
	 * This function also insures that the client does not accept old
	 * packets, and drops every packet up to this sequence number.
	 *
	 * @param seqno The next Packet Sequence Number expected.
	 * @return The packet for this sequence number or null if none exists.
	 */
	synchronized public DatagramPacket getNextPacket(int seqno) {
		minAllowedSequenceNumber = seqno;
		DatagramPacket packet = packets.get(seqno);

		if (packets.isEmpty())
			return packet;

		while (!packets.isEmpty() && packets.firstKey() <= seqno) {
			packets.remove(packets.firstKey());
		}

		return packet;
	}

	/**
	 * Stores a packet and does sanity checking to insure that old packets are not
	 * inserted. 
	 *
	 * @param seqno The sequence number of the packet.
	 * @param packet The packet to buffer.
	 */
	synchronized public void addPacket(int seqno, DatagramPacket packet) {
		if (seqno < minAllowedSequenceNumber) {
			return;
		}
		if (seqno > lastReceivedPacket) {
			lastReceivedPacket = seqno;
		}
		packets.put(seqno, packet);
	}
}
