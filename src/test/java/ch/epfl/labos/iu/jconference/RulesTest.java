/*
 * Tests the shared building blocks without any network, except for the last test, which uses
 * loopback. PacketBuffer orders packets by sequence number and drops late ones. ClientInfo's
 * getNextPacket holds back, skips ahead and adjusts stretch according to how many packets are
 * queued. addSamples resamples audio into the samples array. ReceiveThread filters packets by
 * length, source and password hash before queuing them.
 */
package ch.epfl.labos.iu.jconference;

import static ch.epfl.labos.iu.jconference.TestSupport.*;
import static org.junit.Assert.*;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.Test;

/** The rules that the server and the client both rest on: packet ordering, the jitter buffer,
 * stretching and the receive thread's filters.
 */
public class RulesTest {
	/**
	 * Twenty-byte packets, the size of a packet header, whose contents the buffers never inspect.
	 */
	static DatagramPacket[] packets(int count) {
		DatagramPacket[] packets=new DatagramPacket[count];
		for (int i=0; i<count; i++)
			packets[i]=new DatagramPacket(new byte[20], 20);
		return packets;
	}

	@Test
	public void packetBufferOrdersBySequenceAndDropsOlderThanLastPlayed() {
		DatagramPacket[] p=packets(6);
		PacketBuffer buffer=new PacketBuffer();
		buffer.addPacket(5, p[5]);
		buffer.addPacket(3, p[3]);
		buffer.addPacket(4, p[4]);
		assertEquals(3, buffer.minSequenceNumber());
		assertEquals(5, buffer.maxSequenceNumber());
		// Playing 4 also removes 3, so the minimum becomes 5.
		assertSame(p[4], buffer.getNextPacket(4));
		assertEquals(5, buffer.minSequenceNumber());
		// Sequence 2 is older than the last played packet (4), so it is dropped and the size stays
		// 1.
		buffer.addPacket(2, p[2]);
		assertEquals(1, buffer.size());
		assertSame(p[5], buffer.getNextPacket(5));
		assertEquals(0, buffer.size());
	}

	@Test
	public void jitterBufferWaitsSkipsAheadAndStretchesWithinBounds() {
		DatagramPacket[] p=packets(30);
		ClientInfo ci=new ClientInfo.Factory().createClientInfo(null, 0);
		ci.skewSlower=4;
		ci.skewFaster=6;
		for (int i=0; i<3; i++)
			ci.buffer.addPacket(i, p[i]);
		// With this factory's defaults, three queued packets are too few to start playing and four
		// are enough.
		assertNull("fewer than minBuffer queued", ci.getNextPacket());
		ci.buffer.addPacket(3, p[3]);
		assertSame(p[0], ci.getNextPacket());
		assertEquals(1, ci.stretch, 0);

		for (int i=4; i<=20; i++)
			ci.buffer.addPacket(i, p[i]);
		// After p[0], packets 1 to 20 are queued. The next packet returned is p[10], ten packets
		// behind the newest.
		assertSame("overflow skips to maxBuffer behind the newest", p[10], ci.getNextPacket());
		for (int i=11; i<14; i++)
			assertSame(p[i], ci.getNextPacket());
		// stretch drops from 1 to 0.996 over four calls (p[10] to p[13]), each of which left more
		// than six packets queued (10, 9, 8, 7).
		assertEquals("more than skewFaster queued speeds up", 0.996f, ci.stretch, 1e-6);
		for (int i=14; i<18; i++)
			assertSame(p[i], ci.getNextPacket());
		// Calls p[14] to p[16] leave 6, 5 and 4 queued, which changes nothing. The call for p[17]
		// leaves 3, fewer than 4, so stretch rises to 0.997.
		assertEquals("fewer than skewSlower queued slows down", 0.997f, ci.stretch, 1e-6);

		// Forces stretch to each bound to show that getNextPacket clamps it there, even with many
		// or no packets queued.
		ci.stretch=ci.minStretch;
		for (int i=21; i<30; i++)
			ci.buffer.addPacket(i, p[i]);
		ci.getNextPacket();
		assertEquals(ci.minStretch, ci.stretch, 0);
		ci.stretch=ci.maxStretch;
		ci.buffer.getNextPacket(29);
		assertNull(ci.getNextPacket());
		assertEquals(ci.maxStretch, ci.stretch, 0);

		// A ClientInfo whose skew thresholds are left at their defaults keeps stretch at 1.
		ClientInfo off=new ClientInfo.Factory().createClientInfo(null, 0);
		for (int i=0; i<30; i++) {
			off.buffer.addPacket(i, p[i]);
			off.getNextPacket();
		}
		while (off.getNextPacket()!=null)
			;
		off.getNextPacket();
		assertEquals("compensation off", 1, off.stretch, 0);
	}

	@Test
	public void addSamplesStretchesByTheScale() {
		short[] ramp=new short[160];
		for (int n=0; n<ramp.length; n++)
			ramp[n]=(short) n;
		ClientInfo ci=new ClientInfo.Factory().createClientInfo(null, 0);
		ci.addSamples(ramp, 160, 1.05);
		// Scaling 160 samples by 1.05 gives 168, and by 0.95 gives 152, for 320 in total.
		assertEquals(168, ci.numSamples);
		ci.addSamples(ramp, 160, 0.95);
		assertEquals(320, ci.numSamples);
		for (int n=1; n<320; n++)
			assertTrue("sample "+n, n==168 ? ci.samples[n]<ci.samples[n-1] : ci.samples[n]>=ci.samples[n-1]);
		assertEquals(159, ci.samples[167]);
		short first=ci.samples[168];
		ci.consumeSamples(168);
		assertEquals(152, ci.numSamples);
		assertEquals(first, ci.samples[0]);
	}

	@Test
	public void receiveThreadDropsShortForeignAndUnauthenticatedPackets() throws Exception {
		DatagramSocket socket=new DatagramSocket(0, InetAddress.getLoopbackAddress());
		int port=socket.getLocalPort();
		ReceiveThread thread=new ReceiveThread(socket, new ClientInfo.Factory());
		Peer allowed=new Peer("secret");
		Peer foreign=new Peer("secret");
		thread.setPasswordHash(allowed.hash);
		thread.setSourceRestriction(InetAddress.getLoopbackAddress(), allowed.socket.getLocalPort());
		thread.start();

		// Four packets are sent: one from a port outside the restriction, one 19-byte packet
		// shorter than the header, one with the wrong hash (sequence 0) and one valid packet
		// (sequence 1).
		foreign.send(port, 0);
		byte[] shortPacket=new byte[19];
		System.arraycopy(allowed.hash, 0, shortPacket, 0, 16);
		shortPacket[16]=7;
		allowed.socket.send(new DatagramPacket(shortPacket, 19, InetAddress.getLoopbackAddress(), port));
		allowed.hash=md5("wrong");
		allowed.send(port, 0);
		allowed.hash=md5("secret");
		allowed.send(port, 0);
		// Waits up to 2 s for the valid packet to register a client.
		for (int i=0; i<100 && thread.getClients().isEmpty(); i++)
			Thread.sleep(20);
		thread.terminate();
		socket.close();

		assertEquals(1, thread.getClients().size());
		PacketBuffer buffer=thread.getClients().values().iterator().next().buffer;
		assertEquals(1, buffer.size());
		// Only sequence 1, the valid packet, was queued. The short packet's sequence byte of 7 did
		// not appear.
		assertEquals(1, buffer.minSequenceNumber());
	}
}
