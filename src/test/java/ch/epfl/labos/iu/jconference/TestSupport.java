package ch.epfl.labos.iu.jconference;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.security.MessageDigest;
import java.util.Random;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;

import org.xiph.speex.SpeexDecoder;
import org.xiph.speex.SpeexEncoder;

/** Helpers shared by the tests: free ports, UDP peers that build packets the way Client does,
 * and lookups in the windows that are showing.
 */
class TestSupport {
	/** A free UDP port of this machine within the configuration windows' range (1 to 30000). */
	static int freePort() {
		Random random=new Random();
		while (true) {
			int port=20000+random.nextInt(10000);
			try {
				new DatagramSocket(port).close();
				return port;
			} catch (SocketException e) {
				// Taken, try another.
			}
		}
	}

	static byte[] md5(String password) throws Exception {
		return MessageDigest.getInstance("MD5").digest(password.getBytes("UTF-8"));
	}

	/** Sends one Speex frame a call with the password's hash and a sequence number, and decodes
	 * what it receives.
	 */
	static class Peer {
		DatagramSocket socket=new DatagramSocket(0, InetAddress.getLoopbackAddress());
		SpeexEncoder encoder=new SpeexEncoder();
		SpeexDecoder decoder=new SpeexDecoder();
		byte[] hash;
		int seqno=0;

		Peer(String password) throws Exception {
			socket.setSoTimeout(500);
			encoder.init(0, 8, 8000, 1);
			decoder.init(0, 8000, 1, true);
			hash=md5(password);
		}

		/** Sends a 440 Hz tone of the given amplitude, 0 for silence. */
		void send(int port, int amplitude) throws IOException {
			short[] frame=new short[160];
			for (int n=0; n<frame.length; n++)
				frame[n]=(short) (amplitude*Math.sin(2*Math.PI*440*(seqno*160+n)/8000));
			encoder.processData(frame, 0, frame.length);
			byte[] data=new byte[2580];
			int size=encoder.getProcessedData(data, 20);
			System.arraycopy(hash, 0, data, 0, 16);
			for (int i=0; i<4; i++)
				data[16+i]=(byte) (seqno>>(8*i));
			seqno++;
			socket.send(new DatagramPacket(data, 20+size, InetAddress.getLoopbackAddress(), port));
		}

		/** Decodes the next packet received and returns its RMS level, or -1 when none comes. */
		double receive() throws IOException {
			DatagramPacket packet=new DatagramPacket(new byte[2000], 2000);
			try {
				socket.receive(packet);
			} catch (SocketTimeoutException e) {
				return -1;
			}
			decoder.processData(packet.getData(), 20, packet.getLength()-20);
			short[] samples=new short[decoder.getProcessedDataByteSize()/2];
			decoder.getProcessedData(samples, 0);
			double sum=0;
			for (short s : samples)
				sum+=s*s;
			return Math.sqrt(sum/samples.length);
		}
	}

	/** Waits up to 10 s for a showing label or button with this text. */
	static <T extends Component> T find(Class<T> type, String text) throws InterruptedException {
		for (int i=0; i<200; i++) {
			for (Window window : Window.getWindows()) {
				T found=search(window, type, text);
				if (found!=null)
					return found;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("No "+type.getSimpleName()+" \""+text+"\" is showing");
	}

	static <T extends Component> T search(Component c, Class<T> type, String text) {
		String label=c instanceof JLabel ? ((JLabel) c).getText()
				: c instanceof AbstractButton ? ((AbstractButton) c).getText() : null;
		if (type.isInstance(c) && c.isShowing() && text.equals(label))
			return type.cast(c);
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents()) {
				T found=search(child, type, text);
				if (found!=null)
					return found;
			}
		return null;
	}

	/** The field or spinner that stands beside this label. */
	static <T extends Component> T beside(Class<T> type, String label) throws InterruptedException {
		return type.cast(find(JLabel.class, label).getParent().getComponent(1));
	}

	/** Sets the spinners beside these labels and unchecks these check boxes, on the event thread. */
	static void fill(String[] labels, final int[] values, String... unchecked) throws Exception {
		final JSpinner[] spinners=new JSpinner[labels.length];
		for (int i=0; i<labels.length; i++)
			spinners[i]=beside(JSpinner.class, labels[i]);
		final JCheckBox[] boxes=new JCheckBox[unchecked.length];
		for (int i=0; i<unchecked.length; i++)
			boxes[i]=find(JCheckBox.class, unchecked[i]);
		SwingUtilities.invokeAndWait(() -> {
			for (int i=0; i<values.length; i++)
				spinners[i].setValue(values[i]);
			for (JCheckBox box : boxes)
				box.setSelected(false);
		});
	}

	/** Clicks later on the event thread, as a modal dialog opened by the click would block. */
	static void click(String button) throws InterruptedException {
		final AbstractButton b=find(AbstractButton.class, button);
		SwingUtilities.invokeLater(() -> b.doClick());
	}

	static void disposeWindows() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			for (Window window : Window.getWindows())
				window.dispose();
		});
	}
}
