/*
 * Builds the Swing front end that gathers connection and audio settings, then creates, starts and
 * watches a Client. main sets the look and feel and calls startUI, which opens the configuration
 * frame. Its Advanced button opens a modal dialog that rewrites the tuning fields, and its Start
 * button stores host, port, password and mixer choices before calling startClient and then
 * showStatusFrame. All settings live in this object's fields, so the dialog's values reach the
 * Client only if Ok is pressed before Start. The status frame polls the client and stops it on
 * timeout or when its window closes.
 */
package ch.epfl.labos.iu.jconference;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Vector;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.UIManager;

public class ClientMain {
	static final String appName = "JPartyLine";

	/**
	 * Tuning values edited by the advanced dialog and copied into the Client by startClient:
	 * buffering becomes minBuffer and bufferOverflow becomes maxBuffer. The Ok handler keeps
	 * bufferOverflow at least equal to buffering.
	 */
	int buffering = 3;
	int bufferOverflow = 10;
	int silenceThreshhold = 125;

	/**
	 * Passed to the Client constructor, not set as fields afterwards; the dialog limits both to
	 * 0..16000.
	 */
	int recordBuffer = 2000;
	int playbackBuffer = 1000;

	/**
	 * Copied into the Client as they are, unless enableClockSkew is false, in which case
	 * startClient overrides them. The Ok handler keeps skewFaster at least equal to skewSlower.
	 */
	int skewSlower = 4;
	int skewFaster = 6;
	boolean enableClockSkew = true;

	/**
	 * Set by the Start handler from the list selections. Source means a mixer offering
	 * SourceDataLine (playback); target means one offering TargetDataLine (recording).
	 */
	Mixer.Info sourceMixerInfo;
	Mixer.Info targetMixerInfo;

	/**
	 * Null until startClient runs; the status timer sets it back to null after a timeout.
	 */
	Client client;

	String host;
	String password;
	int port;

	/**
	 * Modal dialog, so setVisible blocks until Ok or Cancel disposes it. Spinners start from the
	 * current field values, so reopening shows the last confirmed settings. Only Ok writes
	 * anything back.
	 */
	public void showAdvancedDialog(final JFrame frame) {
		final JDialog dialog = new JDialog(frame, "Advanced Options", true);

		JPanel panel;
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
		dialog.getContentPane().add(mainPanel, BorderLayout.CENTER);

		// Create buffering spinner.
		panel = new JPanel();
		panel.setLayout(new FlowLayout());
		final JSpinner bufferingSpinner = new JSpinner(new SpinnerNumberModel(buffering, 1, 100, 1));
		panel.add(new JLabel("Packet Buffering"));
		panel.add(bufferingSpinner);
		mainPanel.add(panel);

		// Create buffer overflow spinner.
		panel = new JPanel();
		panel.setLayout(new FlowLayout());
		final JSpinner overflowSpinner = new JSpinner(new SpinnerNumberModel(bufferOverflow, 1, 100, 1));
		panel.add(new JLabel("Packet Buffer Overflow"));
		panel.add(overflowSpinner);
		mainPanel.add(panel);

		// Create clock skew checkbox.
		panel = new JPanel();
		panel.setLayout(new FlowLayout());
		final JCheckBox clockSkewCheck = new JCheckBox("Enable Clock Skew Compensation", enableClockSkew);
		panel.add(clockSkewCheck);
		mainPanel.add(panel);

		// Create clock skew slow down spinner.
		panel = new JPanel();
		panel.setLayout(new FlowLayout());
		final JSpinner skewSlowerSpinner = new JSpinner(new SpinnerNumberModel(skewSlower, 1, 100, 1));
		panel.add(new JLabel("Skew Clock Slower Threshhold"));
		panel.add(skewSlowerSpinner);
		mainPanel.add(panel);

		// Create clock skew speed up spinner.
		panel = new JPanel();
		panel.setLayout(new FlowLayout());
		final JSpinner skewFasterSpinner = new JSpinner(new SpinnerNumberModel(skewFaster, 1, 100, 1));
		panel.add(new JLabel("Skew Clock Faster Threshhold"));
		panel.add(skewFasterSpinner);
		mainPanel.add(panel);

		// Create silence spinner.
		panel = new JPanel();
		panel.setLayout(new FlowLayout());
		final JSpinner silenceSpinner = new JSpinner(new SpinnerNumberModel(silenceThreshhold, 0, 30000, 1));
		panel.add(new JLabel("Silence Threshhold"));
		panel.add(silenceSpinner);
		mainPanel.add(panel);

		// Create record buffer spinner.
		panel = new JPanel();
		panel.setLayout(new FlowLayout());
		final JSpinner recordBufferSpinner = new JSpinner(new SpinnerNumberModel(recordBuffer, 0, 16000, 1));
		panel.add(new JLabel("Recording Buffer"));
		panel.add(recordBufferSpinner);
		mainPanel.add(panel);

		// Create playback buffer spinner.
		panel = new JPanel();
		panel.setLayout(new FlowLayout());
		final JSpinner playbackBufferSpinner = new JSpinner(new SpinnerNumberModel(playbackBuffer, 0, 16000, 1));
		panel.add(new JLabel("Playback Buffer"));
		panel.add(playbackBufferSpinner);
		mainPanel.add(panel);

		// Build buttons.
		panel = new JPanel();
		panel.setLayout(new FlowLayout());
		JButton okButton = new JButton("Ok");
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				buffering = (Integer)bufferingSpinner.getModel().getValue();
				bufferOverflow = (Integer)overflowSpinner.getModel().getValue();

				// Clamps an inverted pair, for example buffering 5 with overflow 3 stores overflow
				// 5.
				if (bufferOverflow < buffering)
					bufferOverflow = buffering;

				enableClockSkew = clockSkewCheck.isSelected();
				skewSlower = (Integer)skewSlowerSpinner.getModel().getValue();
				skewFaster = (Integer)skewFasterSpinner.getModel().getValue();
				// Same clamp for the skew thresholds: slower 8 with faster 6 stores faster 8.
				if (skewSlower > skewFaster)
					skewFaster = skewSlower;

				silenceThreshhold = (Integer)silenceSpinner.getModel().getValue();

				recordBuffer = (Integer)recordBufferSpinner.getModel().getValue();
				playbackBuffer = (Integer)playbackBufferSpinner.getModel().getValue();

				dialog.dispose();
			}
		});
		JButton cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				dialog.dispose();
			}
		});
		panel.add(okButton);
		panel.add(cancelButton);
		mainPanel.add(panel);

		// Enter in the dialog acts as Ok and commits the values.
		dialog.getRootPane().setDefaultButton(okButton);

		dialog.pack();
		dialog.setVisible(true);
	}

	/**
	 * Shows a status window for the running client and owns its shutdown: a timeout detected by
	 * the timer or the window closing stops the client.
	 */
	public void showStatusFrame() {
		final JFrame frame = new JFrame(appName);
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

		JPanel panel;
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
		frame.getContentPane().add(mainPanel, BorderLayout.CENTER);

		// Build the status line.
		panel = new JPanel();
		panel.setLayout(new FlowLayout());
		final JLabel statusLabel =
			new JLabel("Starting " + appName + " connection to " + host + " on port " + port);
		panel.add(statusLabel);
		mainPanel.add(panel);

		// Add a timer update to manage status changes.
		final javax.swing.Timer statusUpdateTimer = new javax.swing.Timer(2000, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Runs every 2000 ms on the event thread. Clearing client after stop makes later
				// ticks and windowClosed skip it, so stop is called once per client.
				if (client != null && client.getTimedOut()) {
					statusLabel.setText("No Connection");
					client.stop();
					client = null;
				}
			}
		});

		// Build buttons.
		panel = new JPanel();
		panel.setLayout(new FlowLayout());
		JButton exitButton = new JButton("Exit");
		exitButton.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				frame.dispose();
			}
		});
		panel.add(exitButton);
		mainPanel.add(panel);

		// windowClosed fires after dispose, whether from the close box or the Exit button, so both
		// paths stop the timer and any client still running.
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(final WindowEvent e) {
				frame.dispose();
			}

			public void windowClosed(final WindowEvent e) {
				statusUpdateTimer.stop();
				if (client != null) {
					client.stop();
				}
			}
		});

		statusUpdateTimer.start();
		frame.pack();
		frame.setVisible(true);
	}

	/**
	 * Expects host, port, password and both mixer infos to be set first; a null password throws at
	 * getBytes. The password is sent only as the 16-byte MD5 digest of its UTF-8 bytes.
	 */
	public void startClient() throws SocketException, LineUnavailableException {
		byte[] passwordHash = new byte[16];
		try {
			byte[] password_bytes = password.getBytes("UTF-8");
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(password_bytes);
			passwordHash = md.digest();
			// These asserts only run with assertions enabled; otherwise the catch blocks just
			// print the stack trace and continue.
			assert (passwordHash.length == 16);
		} catch (final UnsupportedEncodingException e) {
			e.printStackTrace();
			assert (false);
		} catch (final NoSuchAlgorithmException e) {
			e.printStackTrace();
			assert (false);
		}

		// Build the actual client object.
		client = new Client(host, port, passwordHash,
			AudioSystem.getMixer(sourceMixerInfo), AudioSystem.getMixer(targetMixerInfo),
			recordBuffer, playbackBuffer);

		// Set up the client.
		client.minBuffer = buffering;
		client.maxBuffer = bufferOverflow;
		client.silenceThreshhold = silenceThreshhold;
		client.skewSlower = skewSlower;
		client.skewFaster = skewFaster;
		// Disabling compensation does not pass the flag; it replaces the thresholds with 0 and
		// Integer.MAX_VALUE.
		if (!enableClockSkew) {
			client.skewSlower = 0;
			client.skewFaster = Integer.MAX_VALUE;
		}

		// Started only after every tuning field above is assigned.
		client.start();
	}

	/**
	 * First window shown. It lists the audio devices and collects connection details; the Start
	 * handler then hands off to startClient and showStatusFrame.
	 */
	public void showConfigFrame() {
		final JFrame frame = new JFrame(appName);
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

		JPanel panel;
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
		frame.getContentPane().add(mainPanel, BorderLayout.CENTER);

		// Add host field
		panel = new JPanel();
		panel.setLayout(new FlowLayout());
		final JTextField hostField = new JTextField(10);
		panel.add(new JLabel("Host"));
		panel.add(hostField);
		mainPanel.add(panel);

		// Add port field
		panel = new JPanel();
		panel.setLayout(new FlowLayout());
		// Port defaults to 7000 and is limited to 1..30000.
		final JSpinner portSpinner = new JSpinner(new SpinnerNumberModel(7000, 1, 30000, 1));
		panel.add(new JLabel("Port"));
		panel.add(portSpinner);
		mainPanel.add(panel);

		// Add password field
		panel = new JPanel();
		panel.setLayout(new FlowLayout());
		final JTextField passwordField = new JTextField(10);
		panel.add(new JLabel("Password"));
		panel.add(passwordField);
		mainPanel.add(panel);

		// Get device lists.
		Mixer.Info[] mixers = AudioSystem.getMixerInfo();
		final Vector<Mixer.Info> sourceMixers = new Vector<Mixer.Info>();
		final Vector<Mixer.Info> targetMixers = new Vector<Mixer.Info>();
		// Each mixer is tested separately for playback and recording lines, so one device can
		// appear in both lists or in neither.
		for (Mixer.Info mi : mixers) {
			if (AudioSystem.getMixer(mi).isLineSupported(new Line.Info(SourceDataLine.class))) {
				sourceMixers.add(mi);
			}

			if (AudioSystem.getMixer(mi).isLineSupported(new Line.Info(TargetDataLine.class))) {
				targetMixers.add(mi);
			}
		}

		// Build up arrays for combo boxes.
		String sourceMixerStrings[] = new String[sourceMixers.size()];
		String targetMixerStrings[] = new String[targetMixers.size()];
		// Names are filled in the same order as the vectors, so a combo box index maps directly to
		// the matching vector index used by the Start handler.
		for (int i = 0; i < sourceMixerStrings.length; i++) {
			sourceMixerStrings[i] = sourceMixers.get(i).getName();
		}
		for (int i = 0; i < targetMixerStrings.length; i++) {
			targetMixerStrings[i] = targetMixers.get(i).getName();
		}

		// Add combo boxes.
		panel = new JPanel();
		panel.setLayout(new FlowLayout());
		// Recording uses target mixers (TargetDataLine) and playback uses source mixers, matching
		// Java Sound naming.
		final JComboBox recordingList = new JComboBox(targetMixerStrings);
		panel.add(new JLabel("Recording Device"));
		panel.add(recordingList);
		mainPanel.add(panel);

		panel = new JPanel();
		panel.setLayout(new FlowLayout());
		final JComboBox playbackList = new JComboBox(sourceMixerStrings);
		panel.add(new JLabel("Playback Device"));
		panel.add(playbackList);
		mainPanel.add(panel);

		// Add advanced options button.
		panel = new JPanel();
		panel.setLayout(new FlowLayout());
		JButton advancedButton = new JButton("Advanced");
		advancedButton.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				showAdvancedDialog(frame);
			}
		});
		panel.add(advancedButton);
		mainPanel.add(panel);

		// Build buttons that get the config data, remove the config dialog
		// and run the connection itself.
		panel = new JPanel();
		panel.setLayout(new FlowLayout());
		JButton startButton = new JButton("Start");
		startButton.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				// Values are read into fields before the frame is disposed, because startClient
				// and showStatusFrame use the fields rather than the widgets.
				host = hostField.getText();
				password = passwordField.getText();
				port = (Integer)portSpinner.getModel().getValue();

				frame.dispose();

				// A JComboBox built from a non-empty array selects its first item, so -1 occurs
				// only when no mixer supports that line type.
				if ((recordingList.getSelectedIndex() == -1) ||
					(playbackList.getSelectedIndex() == -1)) {
					JOptionPane.showMessageDialog(null,
						"No audio device was selected", "Error", JOptionPane.ERROR_MESSAGE);
					return;
				}
				// Indices are valid for the vectors because each list was built from its vector in
				// order.
				sourceMixerInfo = sourceMixers.get(playbackList.getSelectedIndex());
				targetMixerInfo = targetMixers.get(recordingList.getSelectedIndex());

				// The status frame opens only if startClient returns normally; on either exception
				// only an error message appears.
				try {
					startClient();
					showStatusFrame();
				} catch (final SocketException e1) {
					JOptionPane.showMessageDialog(null, e1.toString(), "Error", JOptionPane.ERROR_MESSAGE);
					e1.printStackTrace();
				} catch (final LineUnavailableException e1) {
					JOptionPane.showMessageDialog(null, e1.toString(), "Error", JOptionPane.ERROR_MESSAGE);
					e1.printStackTrace();
				}
			}
		});
		JButton exitButton = new JButton("Exit");
		exitButton.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				frame.dispose();
			}
		});
		panel.add(startButton);
		panel.add(exitButton);
		mainPanel.add(panel);

		// Enter in the configuration frame triggers Start.
		frame.getRootPane().setDefaultButton(startButton);

		frame.pack();
		frame.setVisible(true);
	}

	public void startUI() {
		showConfigFrame();
	}

	/**
	 * Any failure to apply the system look and feel is ignored, leaving Swing's default.
	 */
	public static void main(String[] args) {
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (final Exception e) {
			// Not a problem.
		}

		// Only the configuration frame is opened here; the connection begins from its Start
		// button.
		new ClientMain().startUI();
	}
}
