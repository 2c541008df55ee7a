/*
 * Runs the server through its command line, through ServerMain's fields and through its
 * configuration window, and listens to it with Peer sockets on loopback. levelsHeard starts a
 * server with run, feeds it one loud and one silent peer, and measures what each peer hears with
 * level, which shows whether the mix leaves out each client's own voice. One test wraps the
 * server's socket so that a second client joins in the middle of a send. tearDown stops any server
 * and closes the windows after each test.
 */
package ch.epfl.labos.iu.jconference;

import static ch.epfl.labos.iu.jconference.TestSupport.*;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketAddress;
import java.util.concurrent.locks.LockSupport;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

public class ServerTest {
	ServerMain main=new ServerMain();

	@After
	public void tearDown() throws Exception {
		if (main.server!=null)
			main.server.stop();
		disposeWindows();
	}

	/** Runs ServerMain.main and returns what it printed. */
	static String run(String... args) {
		// System.out is restored in finally, so a failing main does not leave later output
		// captured.
		PrintStream out=System.out;
		ByteArrayOutputStream printed=new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			ServerMain.main(args);
		} finally {
			System.setOut(out);
		}
		return printed.toString();
	}

	/** Starts a server from the command line, has a loud and a silent peer speak to it for 1.5 s,
	 * and returns the level that each of them hears.
	 */
	static double[] levelsHeard(String... options) throws Exception {
		int port=freePort();
		// Puts the port and password first, then the caller's options.
		String[] args=new String[options.length+4];
		System.arraycopy(new String[] {"-port", ""+port, "-password", "secret"}, 0, args, 0, 4);
		System.arraycopy(options, 0, args, 4, options.length);
		assertEquals("Started JPartyLine Server server on port "+port, run(args).trim());

		Peer loud=new Peer("secret");
		Peer silent=new Peer("secret");
		// 75 packets at 20 ms intervals keep both peers speaking for about 1.5 s.
		for (int i=0; i<75; i++) {
			loud.send(port, 8000);
			silent.send(port, 0);
			Thread.sleep(20);
		}
		return new double[] {level(loud), level(silent)};
	}

	/** The mean level of packets 10 to 40 that the peer received, once the jitter buffer is full.
	 * Speex smears a pure tone, so a loud mix is told from silence by its level alone.
	 */
	static double level(Peer peer) throws IOException {
		double sum=0;
		for (int i=0; i<40; i++) {
			double rms=peer.receive();
			// receive returns -1 after 500 ms with no packet, so a negative level means the stream
			// stopped.
			assertTrue("packet "+i+" received", rms>=0);
			if (i>=10)
				sum+=rms;
		}
		return sum/30;
	}

	@Test
	public void sharedSignalSendsTheMixToEveryone() throws Exception {
		double[] levels=levelsHeard();
		// With a shared mix, even the silent peer hears the loud one.
		assertTrue("loud hears "+levels[0], levels[0]>500);
		assertTrue("silent hears "+levels[1], levels[1]>500);
	}

	@Test
	public void noFeedbackLeavesOutTheClientsOwnVoice() throws Exception {
		double[] levels=levelsHeard("-nofeedback");
		// With -nofeedback, the loud peer's own voice is taken out of what it hears.
		assertTrue("loud hears "+levels[0], levels[0]<50);
		assertTrue("silent hears "+levels[1], levels[1]>500);
	}

	@Test
	public void wrongPasswordIsIgnored() throws Exception {
		main.port=freePort();
		main.password="secret";
		main.startServer();
		Peer peer=new Peer("wrong");
		for (int i=0; i<10; i++) {
			peer.send(main.port, 8000);
			Thread.sleep(20);
		}
		assertEquals(-1, peer.receive(), 0);
		assertTrue(main.server.socketListener.getClients().isEmpty());
	}

	@Test
	public void clientJoiningDuringATickKeepsTheServerSending() throws Exception {
		main.port=freePort();
		main.password="secret";
		main.startServer();
		final Peer first=new Peer("secret");
		final Peer second=new Peer("secret");
		final Server server=main.server;
		final DatagramSocket socket=server.socket;
		// The second client joins from inside a tick's sending loop, after the tick has decoded.
		server.socket=new DatagramSocket((SocketAddress) null) {
			boolean joined=false;

			@Override
			public void send(DatagramPacket packet) throws IOException {
				if (!joined) {
					joined=true;
					second.send(main.port, 0);
					// parkNanos waits up to 1 s in 10 ms steps without throwing
					// InterruptedException, which the send signature could not declare.
					for (int i=0; i<100 && server.socketListener.getClients().size()<2; i++)
						LockSupport.parkNanos(10000000);
					assertEquals(2, server.socketListener.getClients().size());
				}
				socket.send(packet);
			}

			@Override
			public void close() {
				socket.close();
			}
		};
		for (int i=0; i<25; i++) {
			first.send(main.port, 0);
			// Only once it has joined, as its encoder is not shared between threads.
			if (server.socketListener.getClients().size()>1)
				second.send(main.port, 0);
			Thread.sleep(20);
		}
		for (Peer peer : new Peer[] {first, second}) {
			int received=0;
			// Counts packets until a 500 ms gap. At least 20 of the 25 must arrive, so sending
			// carried on after the join.
			while (peer.receive()>=0)
				received++;
			assertTrue("received "+received, received>=20);
		}
	}

	@Test
	public void commandLineErrorsPrintTheUsage() {
		String printed=run("-bogus");
		assertTrue(printed, printed.startsWith("Unexpected exception:"));
		assertTrue(printed, printed.contains("usage: JPartyLine Server"));
	}

	@Test
	public void configurationWindowStartsTheServerWithTheAdvancedOptions() throws Exception {
		final int port=freePort();
		SwingUtilities.invokeAndWait(() -> main.showConfigFrame());
		fill(new String[] {"Port"}, new int[] {port});
		click("Advanced");
		fill(new String[] {"Buffering", "Buffer Overflow", "Skew Clock Slower Threshhold", "Skew Clock Faster Threshhold",
				"Time Increment"}, new int[] {5, 2, 8, 7, 30}, "Shared Client Signal", "Enable Clock Skew Compensation");
		click("Ok");
		click("Start");
		find(JLabel.class, "Started JPartyLine Server server on port "+port);

		Server server=main.server;
		assertEquals(5, server.minBuffer);
		assertEquals(5, server.maxBuffer);
		// ServerMain still holds the 8 entered, but with compensation unchecked the server's
		// thresholds become 0 and Integer.MAX_VALUE. The asserts expect maxBuffer to equal the 5
		// entered for buffering.
		assertEquals(8, main.skewFaster);
		assertEquals(0, server.skewSlower);
		assertEquals(Integer.MAX_VALUE, server.skewFaster);
		assertEquals(30, server.MillisIncrement);
		assertTrue(server.separateSignals);
		// No password was entered in the window, so the peer uses the empty password.
		Peer peer=new Peer("");
		peer.send(port, 0);
		assertTrue(peer.receive()>=0);
	}
}
