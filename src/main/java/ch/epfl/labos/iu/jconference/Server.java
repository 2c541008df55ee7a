package ch.epfl.labos.iu.jconference;

import java.io.IOException;
import java.io.StreamCorruptedException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.xiph.speex.SpeexDecoder;
import org.xiph.speex.SpeexEncoder;

/** Main Server class for JPartyLine.
 * 
 *
 */
public class Server {
	/** How much time to increment a server tick on each iteration; in milliseconds */
	long MillisIncrement=20;
	
	/** The length of time to wait before disconnecting a client that has stopped sending */
	long connectionTimeout=5000;
	
	/** Size of the packet header: 16 bytes of password hash followed by a 4 byte sequence number */
	final int packetHeaderSize=20;
	
	int minBuffer=3;
	int maxBuffer=10;
	int skewSlower=4;
	int skewFaster=6;
	
	/** If true, then create separate signals for each client, omitting the client's own
	 * signal from the signal sent to that client.  If false, send a shared signal to all clients.
	 */
	boolean separateSignals=false;
	
	/** Thread encapsulating all of the receiving of data, connection setup, and password checks.
	 * 
	 */
	ReceiveThread socketListener;
	
	/** Server stop flag */
	volatile boolean stopped=false;
	
	DatagramSocket socket;
	DatagramPacket sendPacket;
	
	/** MD5 hash of correct password */
	byte[] passwordHash;
	
	/** Server constructor.
	 * 
	 * @param _passwordHash MD5 hash of correct password.
	 * @param port Port to listen on.
	 * @throws SocketException if the socket cannot be opened.
	 */
	public Server(byte[] _passwordHash, int port) throws SocketException {
		socket=new DatagramSocket(port);
		sendPacket=new DatagramPacket(new byte[5], 0);
		
		passwordHash=new byte[16];
		System.arraycopy(_passwordHash, 0, passwordHash, 0, 16);
	}
	
	/** Stop the server */
	public void stop() {
		socketListener.terminate();
		stopped=true;
	}
	
	/** Loop for sending data to clients */
	public void runServerCode() {
		Timer timer=Timer.getTimer();
		
		// Set compression parameters.
		int mode=0;
		int quality=8;
		int sampleRate=8000;
		int channels=1;
		boolean perceptualEnhancement=true;
		
		SpeexEncoder speexEncoder=new SpeexEncoder();
		speexEncoder.init(mode, quality, sampleRate, channels);
		speexEncoder.getEncoder().setVad(true);
		
		byte[] sendPacketData=new byte[2580];
		int sendSeqNo=0;
		
		short[] decodedData=new short[speexEncoder.getFrameSize()];
		int[] sumData=new int[speexEncoder.getFrameSize()];
		short[] clampedSummedData=new short[speexEncoder.getFrameSize()];
		
		long nextTime=timer.getTime()+MillisIncrement;
		
		while (!stopped) {
			long now=timer.getTime();
			
			// Sleep until the next tick is due.
			while (now<nextTime) {
				try {
					Thread.sleep(nextTime-now);
				} catch (InterruptedException e) {
					// ignore
				}
				now=timer.getTime();
			}
			nextTime+=MillisIncrement;
			
			Set<Map.Entry<SocketAddress, ClientInfo>> entries=socketListener.getClients().entrySet();
			Iterator<Map.Entry<SocketAddress, ClientInfo>> it=entries.iterator();
			while (it.hasNext()) {
				ClientInfo client=it.next().getValue();
				
				if (now-client.lastSeenTime>connectionTimeout) {
					it.remove();
					continue;
				}
				if (client.decoder==null) {
					client.decoder=new SpeexDecoder();
					client.decoder.init(mode, sampleRate, channels, perceptualEnhancement);
				}
				SpeexDecoder speexDecoder=client.decoder;
				try {
					while (client.numSamples<sumData.length) {
						DatagramPacket receivedPacket=client.getNextPacket();
						
						if (receivedPacket==null)
							speexDecoder.processData(true);
						else
							speexDecoder.processData(receivedPacket.getData(), packetHeaderSize, receivedPacket.getLength()-packetHeaderSize);
				
						int decsize=speexDecoder.getProcessedDataByteSize();
						if (decsize>0 && (decodedData.length < decsize/2)) {
							// Allocate bigger array.
							decodedData = new short[decsize/2];
						}
						speexDecoder.getProcessedData(decodedData, 0);

						client.addSamples(decodedData, decsize/2, client.stretch);
					}
				} catch (StreamCorruptedException e) {
					e.printStackTrace();
				}
			}
			
			int encsize;
			if (separateSignals==false) {
				encsize=createSendPacket(entries.iterator(), sumData, clampedSummedData, speexEncoder, sendPacketData, sendSeqNo, null);
				
				sendPacket.setData(sendPacketData, 0, encsize);
			}
			
			//
			// Actual data sending loop.
			//
			
			for (Map.Entry<SocketAddress, ClientInfo> e : entries) {
				SocketAddress s=e.getKey();
						
				if (separateSignals==true) {
					if (e.getValue().encoder==null) {
						e.getValue().encoder=new SpeexEncoder();
						e.getValue().encoder.init(mode, quality, sampleRate, channels);
						e.getValue().encoder.getEncoder().setVad(true);
					}
					encsize=createSendPacket(entries.iterator(), sumData, clampedSummedData, e.getValue().encoder, sendPacketData, sendSeqNo, e.getValue());
					sendPacket.setData(sendPacketData, 0, encsize);
				}
				
				sendPacket.setSocketAddress(s);
				try {
					socket.send(sendPacket);
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
			
			for (Map.Entry<SocketAddress, ClientInfo> e : entries) {
				ClientInfo client=e.getValue();
				if (client.numSamples>=sumData.length)
					client.consumeSamples(sumData.length);
			}
			sendSeqNo++;
		}
		socket.close();
	}
	
	/** Create a send packet from the sum of all the client signals, and return the size of the packet
	 * 
	 * @param it Iterator over all connected clients whose signals are summed.
	 * @param intermediateSum Integer array used to store values from the clients as they are being summed.
	 * @param clampedData Array of shorts used for the clamped sum.
	 * @param speexEncoder Encoder used to compress the summed signal.
	 * @param sendPacketData Buffer receiving the packet header and the encoded data.
	 * @param sendSeqNo Sequence number written into the packet header.
	 * @param withhold Client to withhold on the inner loop, or possibly null, to include all clients.
	 * @return Total size of the packet in bytes, header included.
	 */
	private int createSendPacket(Iterator<Map.Entry<SocketAddress, ClientInfo>> it, int[] intermediateSum, short[] clampedData, SpeexEncoder speexEncoder, byte[] sendPacketData, int sendSeqNo, ClientInfo withhold) {
		for (int n=0; n<intermediateSum.length; n++)
			intermediateSum[n]=0;
		
		while (it.hasNext()) {
			ClientInfo client=it.next().getValue();
			if (client==withhold)
				continue;
			
			if (client.numSamples<clampedData.length)
				continue;
			
			for (int n=0; n<intermediateSum.length; n++)
				intermediateSum[n]+=client.samples[n];
		}
		
		// Clamp the results from [Integers.min, Integers.max] to [Shorts.min, Shorts.max]
		for (int n=0; n<intermediateSum.length; n++) {
			if (intermediateSum[n]<Short.MIN_VALUE)
				clampedData[n]=Short.MIN_VALUE;
			else if (intermediateSum[n]>Short.MAX_VALUE)
				clampedData[n]=Short.MAX_VALUE;
			else
				clampedData[n]=(short) intermediateSum[n];
		}
		
		speexEncoder.processData(clampedData, 0, clampedData.length);
		
		int encsize=speexEncoder.getProcessedData(sendPacketData, packetHeaderSize);
		
		// Add PasswordHash and sequence number to data
		System.arraycopy(passwordHash, 0, sendPacketData, 0, 16);
		sendPacketData[16]=(byte) (sendSeqNo & 0xFF);
		sendPacketData[17]=(byte) ((sendSeqNo>>8) & 0xFF);
		sendPacketData[18]=(byte) ((sendSeqNo>>16) & 0xFF);
		sendPacketData[19]=(byte) ((sendSeqNo>>24) & 0xFF);
		
		return encsize+packetHeaderSize;
	}
	
	/** Start the server */
	public void start() {
		socketListener=new ReceiveThread(socket, new ClientInfo.Factory() {
			@Override
			public ClientInfo createClientInfo(SocketAddress address,
					long firstSeenTime) {
				ClientInfo ci=super.createClientInfo(address, firstSeenTime);
				ci.minBuffer=minBuffer;
				ci.maxBuffer=maxBuffer;
				ci.skewSlower=skewSlower;
				ci.skewFaster=skewFaster;
				return ci;
			}
		});
		
		socketListener.setPasswordHash(passwordHash);
		socketListener.start();
		
		// Create server thread that takes care of sending the data.
		Thread serverThread=new Thread(new Runnable() {
			public void run() {
				runServerCode();
			}
		});
		serverThread.start();
	}
}
