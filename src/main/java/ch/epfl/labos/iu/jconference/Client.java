/*
 * Runs a two-way voice link with a conference server over one UDP socket. The capture thread reads
 * 16-bit mono PCM at 8 kHz, Speex-encodes each frame and sends it with a 20-byte header of
 * password hash plus sequence number. A ReceiveThread on the same socket, restricted to the
 * server's address, collects incoming packets per sender. The playback thread decodes the first
 * sender's packets, time-stretches them through ClientInfo and writes them to the output line.
 * start() must follow the constructor, and stop() ends all three loops through the shared volatile
 * flag.
 */
package ch.epfl.labos.iu.jconference;

import java.io.IOException;
import java.io.StreamCorruptedException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.Collection;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

import org.xiph.speex.SpeexDecoder;
import org.xiph.speex.SpeexEncoder;

/**
 * Client class
 * 
 * Access a VOIP conference call server.  Capture stream from targetMixer,
 * compress the data using Speex, and send it to destinationAddress, with
 * authentication information folded into the packet.  Simultaneously,
 * receive inbound packets from the server, decompress them, and send
 * them to the sourceMixer.
 */
public class Client {
	/**
	 * Bytes 0 to 15 carry the password hash and 16 to 19 the sequence number; playback skips this
	 * many bytes before decoding.
	 */
	final int packetHeaderSize = 20;
	/**
	 * Compared against differences of Timer.getTime() values, so it is in that timer's units.
	 */
	final long connectionTimeout = 5000;
	
	/**
	 * These four tuning values are copied into each new ClientInfo by the factory in start(), so
	 * changes after that call do not reach senders already seen.
	 */
	int minBuffer = 3;
	int maxBuffer = 10;
	int skewSlower = 4;
	int skewFaster = 6;
	/**
	 * Zero turns the software silence gate off; any positive value is the amplitude distance from
	 * the running center that counts as sound.
	 */
	int silenceThreshhold = 0;
	/**
	 * Number of frames still sent unmuted after the last loud frame.
	 */
	final int nonSilenceTransition = 25;
	final int sampleRate = 8000;
	
	/**
	 * Volatile because the playback and capture threads poll it while stop() writes it from
	 * another thread.
	 */
	volatile boolean stopped = false;
	boolean timedOut = false;
	public boolean getTimedOut() { return timedOut; }
	
	/**
	 * Permanently stop this client instance
	 */
	public void stop() {
		stopped = true;
		socketListener.terminate();
	}

	ReceiveThread socketListener;
	TargetDataLine inputLine;
	SourceDataLine outputLine;
	
	SpeexEncoder speexEncoder;

    /**
     * Written by the playback thread and read by the capture thread for the timeout check; it
     * stays 0 until a packet has been taken.
     */
    long lastReceivedPacketTime; // time the speaker last spoke
    
	DatagramSocket socket;  // used both for sending and receiving
	DatagramPacket sendPacket;
	InetSocketAddress destinationAddress;
	byte[] passwordHash;
	short overallMin = Short.MAX_VALUE;
	short overallMax = Short.MIN_VALUE;
	
	/**
	 * Construct a conference call client instance
	 * 
	 * @param host hostname of the conference call server
	 * @param port udp port on the server
	 * @param passwordHash 16-byte hash of authentication password
	 * @param sourceMixer Mixer instance used for playing audio
	 * @param targetMixer javax.sound.sampled.Mixer instance from which we accept input
	 */
	public Client(String host, int port, byte[] passwordHash, Mixer sourceMixer, Mixer targetMixer, int recordBuffer, int playbackBuffer) throws SocketException, LineUnavailableException {
		destinationAddress = new InetSocketAddress(host, port);
		socket = new DatagramSocket();			
		// The destination is fixed here, and each send swaps in the real payload with setData.
		sendPacket = new DatagramPacket(new byte[5], 0, destinationAddress);

		this.passwordHash = new byte[16];
		// Exactly 16 bytes are copied, so a shorter hash array makes arraycopy throw.
		System.arraycopy(passwordHash, 0, this.passwordHash, 0, 16);
		
		AudioFormat format;
		DataLine.Info inInfo;
		DataLine.Info outInfo;
		
		// Input line
		format = new AudioFormat(
                AudioFormat.Encoding.PCM_SIGNED,
                sampleRate,
                16,
                1,   // 1 channel
                2,   // 2 bytes per frame
                sampleRate, // number of frames per second
                false // little-endian
				);
		
		inInfo = new DataLine.Info(TargetDataLine.class, format);
		// Prefers an 8 kHz capture line; otherwise it opens 44.1 kHz and wraps it with the 44100
		// and 8000 rates and a 2-byte frame size, so later reads use the same path.
		if(targetMixer.isLineSupported(inInfo)) {
			inputLine = (TargetDataLine)targetMixer.getLine(inInfo);
			inputLine.open(format, recordBuffer);
		} else {
			AudioFormat altFormat = new AudioFormat(
	                AudioFormat.Encoding.PCM_SIGNED,
	                44100,
	                16,
	                1,   // 1 channel
	                2,   // 2 bytes per frame
	                44100, // number of frames per second
	                false // little-endian
					);
			DataLine.Info altInInfo = new DataLine.Info(TargetDataLine.class, altFormat);
			if(targetMixer.isLineSupported(altInInfo)) {
				inputLine = (TargetDataLine)targetMixer.getLine(altInInfo);
				inputLine.open(altFormat, recordBuffer);
				inputLine = new TargetDataLineSampleRateConverter(inputLine, 44100, sampleRate, 2);
			} else {
				throw new LineUnavailableException("Input line not supported");
			}
		}
		
		// Output line
		outInfo = new DataLine.Info(SourceDataLine.class, format);
		// Playback has no fallback rate and needs the 8 kHz format directly.
		if(!sourceMixer.isLineSupported(outInfo)) {
			throw new LineUnavailableException("Output line not supported");
		}
		outputLine = (SourceDataLine)sourceMixer.getLine(outInfo);
		outputLine.open(format, playbackBuffer);
		
		// Speex encoder
		int mode = 0; // narrowband
		int quality = 8;
		int channels = 1;
		speexEncoder = new SpeexEncoder();
		speexEncoder.init(mode, quality, sampleRate, channels);
		// Turns on the encoder's own voice activity detection, which is separate from the software
		// gate in the capture loop.
		speexEncoder.getEncoder().setVad(true);
	}

	/**
	 * Each sender gets its own decoder, created on first use, because decoder state follows one
	 * stream.
	 */
	SpeexDecoder newDecoder() {
		int mode = 0; // narrowband
		int channels = 1;
		boolean perceptualEnhancement = true;
		SpeexDecoder speexDecoder = new SpeexDecoder();
		speexDecoder.init(mode, sampleRate, channels, perceptualEnhancement);
		return speexDecoder;
	}
	
    void runPlaybackCode() {
    	// One Speex frame in bytes; a 160-sample narrowband frame gives 320 bytes.
    	byte[] playbackData = new byte[speexEncoder.getFrameSize() * 2];
    	short[] decodedData = new short[speexEncoder.getFrameSize()];
    	int playbackSize = speexEncoder.getFrameSize() * 2;
    	outputLine.start();
    	
		while(!stopped) {
			
			try {
				Collection<ClientInfo> clients = socketListener.getClients().values();
				// With no senders a frame of zeros is still written, so the blocking write keeps
				// pacing the loop.
				if(clients.isEmpty()) {
					for(int n = 0;n < playbackSize;n++) {
						playbackData[n] = 0;
					}
				} else {
					// Only the first sender returned by the map is played, with no mixing.
					ClientInfo channel = clients.iterator().next();
					
					if(channel.decoder == null) {
						channel.decoder = newDecoder();
					}
					SpeexDecoder speexDecoder = channel.decoder;
					
					// Decodes until a full frame of samples is buffered; a null packet calls
					// processData(true) so the decoder fills the gap instead of stalling.
					while(channel.numSamples < playbackSize / 2) {
						DatagramPacket receivedPacket = channel.getNextPacket();
						lastReceivedPacketTime = channel.lastSeenTime;
						
						if(receivedPacket == null) {
							speexDecoder.processData(true);
						} else {
							speexDecoder.processData(receivedPacket.getData(), packetHeaderSize, receivedPacket.getLength() - packetHeaderSize);
						}
						int decsize = speexDecoder.getProcessedDataByteSize() / 2;
						
						if(decsize > decodedData.length) {
							decodedData = new short[decsize];
						}
						speexDecoder.getProcessedData(decodedData, 0);
						
						// The stretch factor changes the sample count, for example 160 decoded
						// samples at stretch 1.1 become 176.
						channel.addSamples(decodedData, decsize, channel.stretch);
					}

					// Splits each sample into low byte then high byte to match the little-endian
					// format.
					for(int n = 0;n < playbackSize;n+=2) {
						playbackData[n] = (byte) (channel.samples[n / 2] & 0xFF);
						playbackData[n + 1] = (byte) ((channel.samples[n / 2] >> 8) & 0xFF);
					}
					// Leftover stretched samples stay in the channel for the next frame.
					channel.consumeSamples(playbackSize / 2);
				}
				
				outputLine.write(playbackData, 0, playbackSize);
			} catch (StreamCorruptedException e) {
				e.printStackTrace();
			}
		}
		
		outputLine.stop();
		outputLine.close();
    }
    
    void runCaptureCode() {
    	Timer timer = Timer.getTimer();
		int channels = 1;
		// Two bytes per sample, matching the 16-bit line.
		int pcmPacketSize = 2 * channels * speexEncoder.getFrameSize();

		byte[] data = new byte[pcmPacketSize];
		byte[] compressedData = new byte[2560];
		byte[] packetData = new byte[2560];

		int seqno = 0;
		
		int nonSilenceCount = 0;
		float center = 0;
		float centerMixing = 0.99f;
		
		inputLine.start();
		while(!stopped) {
			int numBytesRead = 0;
			// read may return fewer bytes than asked, so this loops until a whole frame is in.
			while(numBytesRead < data.length) {
				numBytesRead += inputLine.read(data, numBytesRead, data.length - numBytesRead);
			}

			// Software VAD and silence discard
			if(silenceThreshhold > 0) {
				int min = Short.MAX_VALUE;
				int max = Short.MIN_VALUE;
				for(int n = 0;n < numBytesRead;n+=2) {
					short datum = (short) ((data[n] & 0xFF) | ((data[n + 1] & 0xFF) << 8));
					if(datum < min) min = datum;
					if(datum > max) max = datum;
				}
				
				// Exponential moving average of each frame's midpoint with weight 0.01: a center
				// of 0 and a frame from -100 to 300 give a midpoint of 100 and a new center of
				// 1.0.
				center = centerMixing * center + (1 - centerMixing) * ((max+min)/2);
				// A frame counts as silent when every sample lies within the threshold of the
				// center; after a loud frame, 25 more quiet frames (0.5 s at 160 samples) pass
				// before zeroing starts.
				if(min - center > -silenceThreshhold &&
						max - center < silenceThreshhold) {
					if(nonSilenceCount > 0) {
						nonSilenceCount--;
					} else {
						for(int n = 0;n < numBytesRead;n++) {
							data[n] = 0;
						}
					}
				} else {
					nonSilenceCount = nonSilenceTransition;
				}
			}
			
			
			speexEncoder.processData(data, 0, numBytesRead);
			int encsize = speexEncoder.getProcessedData(compressedData, 0);

			// Grows the packet buffer only when the encoded frame plus header would not fit.
			if(packetData.length < encsize + packetHeaderSize) {
				packetData = new byte[encsize + packetHeaderSize];
			}

			System.arraycopy(passwordHash, 0, packetData, 0, 16);

			// packet sequence number
			packetData[16] = (byte)(seqno & 0xff);
			packetData[17] = (byte)((seqno >> 8) & 0xff);
			packetData[18] = (byte)((seqno >> 16) & 0xff);
			packetData[19] = (byte)((seqno >> 24) & 0xff);
			
			System.arraycopy(compressedData, 0, packetData, packetHeaderSize, encsize);
			seqno++;

			sendPacket.setData(packetData, 0, packetHeaderSize + encsize);
			try {
				socket.send(sendPacket);
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			// Evaluated once per sent frame, so the flag updates only while capture runs.
			timedOut = timer.getTime() - lastReceivedPacketTime > connectionTimeout;
		}
		inputLine.stop();
		inputLine.close();
		// The capture thread owns closing the socket that the listener also reads from.
		socket.close();
    }
    
    public void start() {
    	socketListener = new ReceiveThread(socket, new ClientInfo.Factory() {
    		@Override
    		public ClientInfo createClientInfo(SocketAddress address, long firstSeenTime) {
    			ClientInfo ci = super.createClientInfo(address, firstSeenTime);

    			ci.minBuffer = minBuffer;
    			ci.maxBuffer = maxBuffer;
    			ci.skewSlower = skewSlower;
    			ci.skewFaster = skewFaster;
    			
    			return ci;
    		}
    	});
    	socketListener.setPasswordHash(passwordHash);
    	// Packets from any address other than the configured server are to be ignored.
    	socketListener.setSourceRestriction(destinationAddress.getAddress(), destinationAddress.getPort());
		// The listener must exist before the playback thread starts, since runPlaybackCode asks it
		// for clients right away.
		socketListener.start();

    	// Playback thread
		new Thread(new Runnable() {
			public void run() {
				runPlaybackCode();
			}
		}).start();

		// Capture/Send thread
		new Thread(new Runnable() {
			public void run() {
				runCaptureCode();
			}
		}).start();
    }
}
