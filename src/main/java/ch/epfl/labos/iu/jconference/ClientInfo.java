package ch.epfl.labos.iu.jconference;

import java.net.DatagramPacket;
import java.net.SocketAddress;

import org.xiph.speex.SpeexDecoder;
import org.xiph.speex.SpeexEncoder;

/**
 * ClientInfo holds information about a given recently-seen client address.
 * Recent packets are buffered, and decisions are made as to whether to use
 * the recently received packet(s) to play audio, buffer more packets, or
 * to receive the next expected packet(s).
 */
public class ClientInfo {
	public static class Factory {
		public ClientInfo createClientInfo(SocketAddress address, long firstSeenTime) {
			return new ClientInfo(address, firstSeenTime);
		}
	}
	int minBuffer = 3;
	int maxBuffer = 10;
	int skewFaster;
	int skewSlower;
	float stretchIncrement = 0.001f;
	float minStretch = 0.51f;
	float maxStretch = 1.99f;
	
	public SocketAddress address;
	SpeexDecoder decoder;
	SpeexEncoder encoder;

	/**
	 * skewSlower 0 and skewFaster MAX_VALUE turn stretch adjustment off until a factory sets real
	 * values.
	 */
	private ClientInfo(SocketAddress address, long firstSeenTime) {
		this.address = address;
		this.firstSeenTime = firstSeenTime;
		this.lastSeenTime = firstSeenTime;
		
		skewSlower = 0;
		skewFaster = Integer.MAX_VALUE;
		seqno = 0;
		active = false;
		samples = new short[2000];
		stretch = 1;
		numSamples = 0;
	}
	
	/**
	 * Retrieve the next suitable packet
	 */
	public DatagramPacket getNextPacket() {
		// We have no new packets, assume silence and exit
		if(buffer.size() == 0) {
			// Running dry while active stretches playback slightly so the buffer can refill.
			if(active && skewSlower > 0) {
				stretch += stretchIncrement;
				if(stretch > maxStretch) stretch = maxStretch;
			}
			return null;
		}
		
		int latestSeqNo = buffer.maxSequenceNumber();
		
		// Buffer overrun, drop packet(s)
		if(latestSeqNo - seqno > maxBuffer) {
			if(active) {
				// When active, skips ahead so at most maxBuffer packets are queued; before
				// activation it jumps nearer the newest to cut startup latency.
				seqno = latestSeqNo - maxBuffer;
			} else {
				seqno = latestSeqNo - skewFaster;
			}
		}
		
		// Adjust skewing
		if(active) {
			// Fewer queued packets than skewSlower slows playback; more than skewFaster speeds it
			// up, 0.1% per call within 0.51 to 1.99.
			if(latestSeqNo - seqno < skewSlower) {
				stretch += stretchIncrement;
				if(stretch > maxStretch) stretch = maxStretch;
			} else if(latestSeqNo - seqno > skewFaster) {
				stretch -= stretchIncrement;
				if(stretch < minStretch) stretch = minStretch;
			}
		}

		// Buffering
		if(latestSeqNo - seqno < minBuffer) {
			// Waits until minBuffer packets are queued before playing, to absorb jitter.
			return null;
		}
		
		// Dequeue packet
		DatagramPacket packet = buffer.getNextPacket(seqno);
		seqno++;
		active = true;
		
		return packet;
	}
	
	public void consumeSamples(int count) {
		assert count <= numSamples;
		System.arraycopy(samples, count, samples, 0, numSamples - count);
		numSamples -= count;
	}
	
	public void addSamples(short[] data, int dataSize, double scale) {
		// Scale above 1 gives more samples. For example, 160 samples at scale 1.05 become 168.
		int newSamples = (int) Math.round(scale * dataSize);
		if(samples.length < numSamples + newSamples) {
			short[] old = samples;
			samples = new short[numSamples + newSamples];
			System.arraycopy(old, 0, samples, 0, numSamples);
		}
		
		if(newSamples < dataSize) {
			// Fast forward
			int offset = numSamples;
			int sum = 0;
			// Drops samples by overwriting the same slot until the running sum crosses dataSize,
			// so output positions advance newSamples/dataSize per input sample.
			for(int n = 0;n < dataSize;n++) {
				samples[offset] = data[n];
				sum += newSamples;
				while(sum > dataSize) {
					sum -= dataSize;
					offset++;
				}
			}
		} else if(newSamples > dataSize) {
			// Slow down
			int offset = 0;
			int sum = 0;
			// Repeats input samples, advancing the source index dataSize/newSamples per output
			// sample.
			for(int n = numSamples;n < numSamples + newSamples;n++) {
				samples[n] = data[offset];
				sum += dataSize;
				while(sum > newSamples) {
					sum -= newSamples;
					offset++;
				}
			}
		} else {
			System.arraycopy(data, 0, samples, numSamples, newSamples);
		}

		numSamples += newSamples;
	}

	PacketBuffer buffer = new PacketBuffer();
	long firstSeenTime;
	long lastSeenTime;
	int seqno;
	boolean active;
	short[] samples;
	int numSamples;
	float stretch;
}
