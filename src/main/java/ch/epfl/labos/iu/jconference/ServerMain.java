/*
 * Configures and launches the party-line server, either from command-line options or through Swing
 * windows. main parses the options into the instance fields, then either calls startNoUI, which
 * starts the server at once, or startUI, whose config frame lets the user edit port, password and,
 * through the advanced dialog, the remaining fields. startServer is the single point where these
 * fields reach a new Server: it hashes the password with MD5, copies every setting across and
 * starts the server. Fields changed after that call have no effect on the running server.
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

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.UIManager;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/** Main method for JPartyLine server.  Supports GUI or command-line configuration
 * 
 *
 */
public class ServerMain {
	static final String appName="JPartyLine Server";
	
	/**
	 * Defaults equal the Server's own defaults; buffering and bufferOverflow become its minBuffer
	 * and maxBuffer, and timeIncrement becomes its per-tick MillisIncrement in milliseconds.
	 */
	int buffering=3;
	int bufferOverflow=10;
	int timeIncrement=20;
	int skewSlower=4;
	int skewFaster=6;
	boolean enableClockSkew=true;
	/**
	 * True means one mixed signal goes to every client; startServer inverts it into
	 * Server.separateSignals, and the -nofeedback option clears it so each client gets a mix
	 * without its own voice.
	 */
	boolean sharedSignal=true;
	
	Server server;
	String password="";
	int port=7000;
	
	public ServerMain() {
	}
	
	/** Show a dialog for configuration of advanced options
	 * 
	 * @param frame Parent
	 */
	public void showAdvancedDialog(JFrame frame) {
		// The dialog is modal, so setVisible at the end blocks the config frame until Ok or Cancel
		// disposes it.
		final JDialog dialog=new JDialog(frame, "Advanced Options", true);
		
		JPanel parent=new JPanel();
		parent.setLayout(new BoxLayout(parent, BoxLayout.PAGE_AXIS));
		dialog.getContentPane().add(parent, BorderLayout.CENTER);
		
		// Shared Client Signal
		JPanel panel=new JPanel();
		panel.setLayout(new FlowLayout());
		final JCheckBox sharedSignalCheck=new JCheckBox("Shared Client Signal", sharedSignal);
		panel.add(sharedSignalCheck);
		parent.add(panel);
		
		// Buffering
		panel=new JPanel();
		panel.setLayout(new FlowLayout());
		// Every buffering and skew spinner starts at the current field value and is limited to 1
		// to 100.
		final JSpinner bufferingSpinner=new JSpinner(new SpinnerNumberModel(buffering, 1, 100, 1));
		panel.add(new JLabel("Buffering"));
		panel.add(bufferingSpinner);
		parent.add(panel);
		
		// Buffer Overflow
		panel=new JPanel();
		panel.setLayout(new FlowLayout());
		final JSpinner overflowSpinner=new JSpinner(new SpinnerNumberModel(bufferOverflow, 1, 100, 1));
		panel.add(new JLabel("Buffer Overflow"));
		panel.add(overflowSpinner);
		parent.add(panel);
		
		//
		// Clock skew stuff
		//
		
		// Enable clock skew corrections
		panel=new JPanel();
		panel.setLayout(new FlowLayout());
		final JCheckBox clockSkewCheck=new JCheckBox("Enable Clock Skew Compensation", enableClockSkew);
		panel.add(clockSkewCheck);
		parent.add(panel);

		// Clock skew
		panel=new JPanel();
		panel.setLayout(new FlowLayout());
		final JSpinner skewSlowerSpinner=new JSpinner(new SpinnerNumberModel(skewSlower, 1, 100, 1));
		panel.add(new JLabel("Skew Clock Slower Threshhold"));
		panel.add(skewSlowerSpinner);
		parent.add(panel);

		// Clock skew stuff continued
		panel=new JPanel();
		panel.setLayout(new FlowLayout());
		final JSpinner skewFasterSpinner=new JSpinner(new SpinnerNumberModel(skewFaster, 1, 100, 1));
		panel.add(new JLabel("Skew Clock Faster Threshhold"));
		panel.add(skewFasterSpinner);
		parent.add(panel);

		panel=new JPanel();
		panel.setLayout(new FlowLayout());
		// The tick length may range from 1 to 30000 milliseconds.
		final JSpinner timeSpinner=new JSpinner(new SpinnerNumberModel(timeIncrement, 1, 30000, 1));
		panel.add(new JLabel("Time Increment"));
		panel.add(timeSpinner);
		parent.add(panel);
		
		panel=new JPanel();
		panel.setLayout(new FlowLayout());
		JButton okButton=new JButton("Ok");
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Fields are written only on Ok; Cancel disposes the dialog and leaves every
				// setting as it was.
				sharedSignal=sharedSignalCheck.isSelected();
				buffering=(Integer) bufferingSpinner.getModel().getValue();
				bufferOverflow=(Integer) overflowSpinner.getModel().getValue();
				// Keeps the overflow limit at or above the buffering level: buffering 8 with
				// overflow 5 stores overflow 8.
				if (bufferOverflow<buffering)
					bufferOverflow=buffering;
				// The two thresholds are still stored when this box is cleared; startServer
				// replaces them only when it builds the Server.
				enableClockSkew=clockSkewCheck.isSelected();
				skewSlower=(Integer) skewSlowerSpinner.getModel().getValue();
				skewFaster=(Integer) skewFasterSpinner.getModel().getValue();
				// Likewise keeps the faster threshold at or above the slower one: slower 7 with
				// faster 4 stores faster 7.
				if (skewSlower>skewFaster)
					skewFaster=skewSlower;
				timeIncrement=(Integer) timeSpinner.getModel().getValue();
				dialog.dispose();
			}
		});
		
		JButton cancelButton=new JButton("Cancel");
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dialog.dispose();
			}
		});
		panel.add(okButton);
		panel.add(cancelButton);
		
		parent.add(panel);
		
		dialog.getRootPane().setDefaultButton(okButton);
		dialog.pack();
		dialog.setVisible(true);
	}
	
	/** Show the frame that represents the server while it is running */
	public void showStatusFrame() {
		final JFrame frame=new JFrame(appName);
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		// Both the close box and the Exit button lead to dispose, and windowClosed then stops the
		// server, which terminates the receive thread and sets the send loop's stop flag.
		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				frame.dispose();
			}
			@Override
			public void windowClosed(WindowEvent e) {
				server.stop();
			}
		});
		
		JPanel parent=new JPanel();
        parent.setLayout(new BoxLayout(parent, BoxLayout.PAGE_AXIS));
		frame.getContentPane().add(parent, BorderLayout.CENTER);

		JPanel panel=new JPanel();
		panel.setLayout(new FlowLayout());
		panel.add(new JLabel("Started "+appName+" server on port "+port));
		parent.add(panel);
		
		panel=new JPanel();
		panel.setLayout(new FlowLayout());
		JButton exitButton=new JButton("Exit");
		exitButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				frame.dispose();
			}
		});
		panel.add(exitButton);
		parent.add(panel);
		
		frame.pack();
		frame.setVisible(true);
	}
	
	/** Method called for starting the server, whether or not a UI is used */
	public void startServer() throws SocketException {
		// Sized to 16 bytes because the Server constructor copies exactly 16 bytes from it; the
		// digest replaces this array when hashing succeeds.
		byte[] passwordHash=new byte[16];
		try {
			byte[] passwordBytes=password.getBytes("UTF-8");
			MessageDigest md=MessageDigest.getInstance("MD5");
			md.update(passwordBytes);
			passwordHash=md.digest();
			assert (passwordHash.length==16);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			assert (false);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			assert (false);
		}
		// The Server constructor opens the UDP socket, so a port already in use throws
		// SocketException here, before any setting is copied.
		server=new Server(passwordHash, port);
		server.separateSignals=!sharedSignal;
		server.minBuffer=buffering;
		server.maxBuffer=bufferOverflow;
		// Setting both skew thresh. to extremes will disable clock skew compensation.
		server.skewSlower=skewSlower;
		server.skewFaster=skewFaster;
		if (enableClockSkew==false) {
			server.skewSlower=0;
			server.skewFaster=Integer.MAX_VALUE;
		}
		// start() launches the receive thread and then the send thread, which reads
		// MillisIncrement only when it begins, so every setting must be in place before this call.
		server.MillisIncrement=timeIncrement;
		server.start();
	}
	
	/** Show a configuration dialog that lets the user set parameters and then start the server. */
	public void showConfigFrame() {
		final JFrame frame=new JFrame(appName);
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

		JPanel parent=new JPanel();
        parent.setLayout(new BoxLayout(parent, BoxLayout.PAGE_AXIS));
		frame.getContentPane().add(parent, BorderLayout.CENTER);
		
		JPanel panel=new JPanel();
		panel.setLayout(new FlowLayout());
		// The port spinner allows 1 to 30000, while the -port option is parsed without a range.
		final JSpinner portSpinner=new JSpinner(new SpinnerNumberModel(port, 1, 30000, 1));
		panel.add(new JLabel("Port"));
		panel.add(portSpinner);
		parent.add(panel);
		
		panel=new JPanel();
		panel.setLayout(new FlowLayout());
		final JTextField passwordField=new JTextField(password, 10);
		panel.add(new JLabel("Password"));
		panel.add(passwordField);
		parent.add(panel);
		
		panel=new JPanel();
		panel.setLayout(new FlowLayout());
		JButton advancedButton=new JButton("Advanced");
		advancedButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showAdvancedDialog(frame);
			}
		});
		panel.add(advancedButton);
		parent.add(panel);
		
		panel=new JPanel();
		panel.setLayout(new FlowLayout());
		JButton startButton=new JButton("Start");
		startButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The text field and spinner are read before the frame is disposed; startServer
				// must run before showStatusFrame because the status frame's close handler calls
				// server.stop.
				password=passwordField.getText();
				port=(Integer) portSpinner.getModel().getValue();
				frame.dispose();
				
				try {
					startServer();
					showStatusFrame();
				} catch (SocketException ex) {
					JOptionPane.showMessageDialog(null, ex.toString(), "Error", JOptionPane.ERROR_MESSAGE);
					ex.printStackTrace();
				}
			}
		});
		
		JButton exitButton=new JButton("Exit");
		exitButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				frame.dispose();
			}
		});
		panel.add(startButton);
		panel.add(exitButton);
		parent.add(panel);
		
		frame.getRootPane().setDefaultButton(startButton);
		frame.pack();
		frame.setVisible(true);
	}
	
	/** Start using a ui */
	public void startUI() {
		showConfigFrame();
	}
	
	/** Start without a GUI */
	public void startNoUI() {
		// This message prints before startServer, so it appears even when the socket then fails to
		// open.
		System.out.println("Started "+appName+" server on port "+port);
		
		try {
			startServer();
		} catch (SocketException ex) {
			ex.printStackTrace();
		}
	}
	
	public static void main(String[] args) {
		// Accepted options are -password and -port, which take a value, and the flags -nofeedback
		// and -gui.
		Options options=new Options();
		
		OptionBuilder.withArgName("password");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("Server password");
		options.addOption(OptionBuilder.create("password"));
		
		OptionBuilder.withArgName("port-number");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("UDP port to listen on");
		options.addOption(OptionBuilder.create("port"));
		
		OptionBuilder.withDescription("Cannot hear own voice on party line");
		options.addOption(OptionBuilder.create("nofeedback"));
		
		options.addOption(new Option("gui", "Show a configuration GUI"));
		
		try {
			CommandLineParser parser=new BasicParser();
			CommandLine line=parser.parse(options, args);
			
			ServerMain main=new ServerMain();
			if (line.hasOption("nofeedback"))
				main.sharedSignal=false;
			
			if (line.hasOption("port")) {
				// A non-numeric port throws NumberFormatException, which the handler at the end
				// catches.
				main.port=Integer.parseInt(line.getOptionValue("port"));
			}
			
			if (line.hasOption("password")) {
				main.password=line.getOptionValue("password");
			}
			
			if (line.hasOption("gui")) {
				// Set system look and feel
				try {
					UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
				} catch (Exception e) {
					// Ignore exception
				}

				main.startUI();
			} else {
				main.startNoUI();
			}
			
		} catch (ParseException | NumberFormatException exp) {
			// Any parse error or bad port prints the message and the usage text, and no server is
			// started.
			System.out.println( "Unexpected exception:" + exp.getMessage() );

			HelpFormatter formatter = new HelpFormatter();
			formatter.printHelp(appName, options);
		}
	}
}
