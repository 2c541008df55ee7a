/*
 * Drives the client against a real server on a free loopback port and against test doubles built
 * with java.lang.reflect.Proxy. connect() starts the server and fills ClientMain's fields the way
 * its configuration window does, while other tests build a Client directly. The line() proxy
 * stands in for a recording device, and the Peer class from TestSupport stands in for the
 * conference. tearDown runs after each test and stops whatever client and server that test left
 * running, so the ports and mixers are freed for the next test.
 */
package ch.epfl.labos.iu.jconference;

import static ch.epfl.labos.iu.jconference.TestSupport.*;
import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.util.function.IntUnaryOperator;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

/** The client's jobs, on the stand-in sound card from stubs/. */
public class ClientTest {
	ClientMain main=new ClientMain();
	ServerMain server=new ServerMain();

	@After
	public void tearDown() throws Exception {
		disposeWindows();
		if (main.client!=null)
			main.client.stop();
		if (server.server!=null)
			server.server.stop();
	}

	/**
	 * Returns the mixer named "default [default]" and fails the test if no such mixer is
	 * installed.
	 */
	static Mixer.Info standIn() {
		for (Mixer.Info info : AudioSystem.getMixerInfo())
			if (info.getName().equals("default [default]"))
				return info;
		throw new AssertionError("The stand-in sound card is not running");
	}

	/** Starts a server on a free port and sets the client up for it as the configuration window does. */
	void connect(String password) throws Exception {
		server.port=freePort();
		server.password="secret";
		server.startServer();
		main.host="127.0.0.1";
		main.port=server.port;
		main.password=password;
		main.sourceMixerInfo=standIn();
		main.targetMixerInfo=standIn();
		main.startClient();
	}

	/** A recording line whose k-th sample is sample(k), read a little slower than the code asks. */
	static TargetDataLine line(final IntUnaryOperator sample) {
		// A one-element array lets the lambda keep a count that persists across read calls.
		final int[] k={0};
		return (TargetDataLine) Proxy.newProxyInstance(ClientTest.class.getClassLoader(),
				new Class<?>[] {TargetDataLine.class}, (proxy, method, args) -> {
			// Only read fills data; every other method returns null.
			if (!method.getName().equals("read"))
				return null;
			byte[] b=(byte[]) args[0];
			int off=(Integer) args[1];
			int len=(Integer) args[2];
			// Writes 16-bit little-endian samples: a value of 300 becomes the bytes 44 and 1.
			for (int n=off; n<off+len; n+=2) {
				int value=sample.applyAsInt(k[0]++);
				b[n]=(byte) value;
				b[n+1]=(byte) (value>>8);
			}
			// The 1 ms pause makes each read take some time, as a real device would.
			Thread.sleep(1);
			return len;
		});
	}

	@Test
	public void clientConnectsAndHearsTheServer() throws Exception {
		connect("secret");
		// Polls every 50 ms for up to 5 s until the client hears back from the server.
		for (int i=0; i<100 && main.client.socketListener.getClients().isEmpty(); i++)
			Thread.sleep(50);
		assertEquals(1, main.client.socketListener.getClients().size());
		assertEquals(1, server.server.socketListener.getClients().size());
		// The timeout is measured from the last packet played.
		Thread.sleep(500);
		assertFalse(main.client.getTimedOut());

		// Stopping gives the sound card back.
		Client client=main.client;
		client.stop();
		// Lets the audio lines up to 5 s to close, since stop may close them asynchronously.
		for (int i=0; i<100 && (client.inputLine.isOpen() || client.outputLine.isOpen()); i++)
			Thread.sleep(50);
		assertFalse(client.inputLine.isOpen());
		assertFalse(client.outputLine.isOpen());
	}

	@Test
	public void wrongPasswordEndsInNoConnection() throws Exception {
		connect("wrong");
		// With the wrong password the client never connects, so main.client stays null.
		SwingUtilities.invokeAndWait(() -> main.showStatusFrame());
		find(JLabel.class, "No Connection");
		assertNull(main.client);
		assertTrue(server.server.socketListener.getClients().isEmpty());
	}

	@Test
	public void startWithoutAudioDeviceShowsAnError() throws Exception {
		SwingUtilities.invokeAndWait(() -> main.showConfigFrame());
		final JComboBox<?> recording=beside(JComboBox.class, "Recording Device");
		final JComboBox<?> playback=beside(JComboBox.class, "Playback Device");
		SwingUtilities.invokeAndWait(() -> {
			// Index -1 clears both device selections.
			recording.setSelectedIndex(-1);
			playback.setSelectedIndex(-1);
		});
		click("Start");
		find(JLabel.class, "No audio device was selected");
		assertNull(main.client);
	}

	@Test
	public void advancedOptionsReachTheClientThatStartBuilds() throws Exception {
		final int port=freePort();
		SwingUtilities.invokeAndWait(() -> main.showConfigFrame());
		final JTextField host=beside(JTextField.class, "Host");
		final JTextField password=beside(JTextField.class, "Password");
		SwingUtilities.invokeAndWait(() -> {
			host.setText("127.0.0.1");
			password.setText("secret");
		});
		fill(new String[] {"Port"}, new int[] {port});
		click("Advanced");
		fill(new String[] {"Packet Buffering", "Packet Buffer Overflow", "Skew Clock Slower Threshhold",
				"Skew Clock Faster Threshhold", "Silence Threshhold", "Recording Buffer", "Playback Buffer"},
				new int[] {5, 2, 8, 7, 300, 4000, 3000}, "Enable Clock Skew Compensation");
		click("Ok");
		click("Start");
		find(JLabel.class, "Starting JPartyLine connection to 127.0.0.1 on port "+port);

		Client client=main.client;
		// These are the values the asserts expect: maxBuffer equals the 5 entered for buffering
		// rather than the 2 entered for overflow. With compensation unchecked, the skew thresholds
		// become 0 and Integer.MAX_VALUE, while ClientMain still holds the 8 entered.
		assertEquals(5, client.minBuffer);
		assertEquals(5, client.maxBuffer);
		assertEquals(8, main.skewFaster);
		assertEquals(0, client.skewSlower);
		assertEquals(Integer.MAX_VALUE, client.skewFaster);
		assertEquals(300, client.silenceThreshhold);
		assertEquals(4000, client.inputLine.getBufferSize());
		assertEquals(3000, client.outputLine.getBufferSize());
	}

	@Test
	public void recordingDeviceWithout8000HzIsReadThroughTheConverter() throws Exception {
		final TargetDataLine line=line(k -> k);
		// The mixer reports a line as supported only when its first format is 44100 Hz. Its
		// getLine returns the ramp line, whose k-th sample is k.
		Mixer only44100=(Mixer) Proxy.newProxyInstance(ClientTest.class.getClassLoader(), new Class<?>[] {Mixer.class},
				(proxy, method, args) -> method.getName().equals("getLine") ? line
						: ((DataLine.Info) args[0]).getFormats()[0].getSampleRate()==44100);
		Client client=new Client("127.0.0.1", 7000, md5(""), AudioSystem.getMixer(standIn()), only44100, 2000, 1000);
		// Only the recording side is exercised here, so the playback line is closed at once.
		client.outputLine.close();
		assertTrue(client.inputLine instanceof TargetDataLineSampleRateConverter);

		// 60 frames of 20 ms cross the converter's one-second buffer.
		byte[] frame=new byte[320];
		// Starting at -6 lets the first sample, 0, pass the step check.
		int previous=-6;
		// Each output sample k should read input sample k·5.5125 (44100/8000), so consecutive
		// values rise by 5 or 6. The last one, 9599, reads about 52914, which still fits an
		// unsigned 16-bit value.
		for (int k=0; k<60*160; k++) {
			if (k%160==0)
				assertEquals(320, client.inputLine.read(frame, 0, 320));
			int value=(frame[2*(k%160)]&0xFF)|((frame[2*(k%160)+1]&0xFF)<<8);
			assertEquals("sample "+k, k*44100.0/8000, value, 1);
			assertTrue("sample "+k, value-previous==5 || value-previous==6);
			previous=value;
		}
	}

	@Test
	public void silenceGateMeasuresTheWholeFrame() throws Exception {
		Peer conference=new Peer("secret");
		Client client=new Client("127.0.0.1", conference.socket.getLocalPort(), md5("secret"),
				AudioSystem.getMixer(standIn()), AudioSystem.getMixer(standIn()), 2000, 1000);
		// Copies ClientMain's default threshold, because this Client is built directly.
		client.silenceThreshhold=main.silenceThreshhold;
		client.inputLine.close();
		// A quiet tone, but for frame 40, quiet in its first half and loud in its second.
		client.inputLine=line(k -> (int) ((k/80==81 ? 8000 : k/160==40 ? 0 : 100)*Math.sin(k*0.3)));
		client.start();
		double[] levels=new double[100];
		for (int i=0; i<levels.length; i++)
			levels[i]=conference.receive();
		client.stop();

		// The loud half may be heard in either of the two packets, so the levels of both are
		// summed.
		assertTrue("frame 40 sent as sound: "+levels[40]+" "+levels[41], levels[40]+levels[41]>1000);
		double hangover=0;
		double after=0;
		for (int i=0; i<20; i++) {
			hangover+=levels[45+i];
			after+=levels[75+i];
		}
		// Frames 45 to 64 come just after the loud frame, and frames 75 to 94 come well after it.
		assertTrue("quiet frames sent during the hangover: "+hangover/20, hangover/20>20);
		assertTrue("quiet frames zeroed after it: "+after/20, after/20<5);
	}
}
