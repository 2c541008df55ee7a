package ch.epfl.labos.iu.jconference;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.Control;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.TargetDataLine;

/** TargetDataLine adapter that converts sample rates for recording.
 * 
 *
 */
public class TargetDataLineSampleRateConverter implements TargetDataLine {
	TargetDataLine base;
	int inSampleRate;
	int outSampleRate;
	int frameSize;
	
	byte[] inSamples;
	byte[] outSamples;
	
	int inOffset=0;
	int outOffset=0;
	int inEnd=0;
	int inOffsetPartial=0;
	
	/** Constructor
	 * 
	 * @param base Base TargetDataLine that we are adapting
	 * @param inSampleRate Sample rate of the data read from the base data line
	 * @param outSampleRate Sample rate of the data returned to the caller
	 * @param frameSize Size of frames in bytes.
	 */
	public TargetDataLineSampleRateConverter(TargetDataLine base, int inSampleRate, int outSampleRate, int frameSize) {
		this.base=base;
		this.inSampleRate=inSampleRate;
		this.outSampleRate=outSampleRate;
		this.frameSize=frameSize;
		
		inSamples=new byte[inSampleRate*frameSize];
		outSamples=new byte[outSampleRate*frameSize];
	}
	
	// Opening with a specific format is not supported.
	@Override
	public void open(AudioFormat format, int bufferSize)
			throws LineUnavailableException {
		throw new LineUnavailableException("Cannot open lines with sample rate converter");
	}

	@Override
	public void open(AudioFormat format) throws LineUnavailableException {
		throw new LineUnavailableException("Cannot open lines with sample rate converter");
	}
	
	void convertData(int numOutSamples) {
		// Perform lowest sample rate quality conversion possible: repeat current sample multiple times.
		
		for (int n=0; n<numOutSamples; n++) {
			for (int i=0; i<frameSize; i++) {
				outSamples[(outOffset+n)*frameSize+i]=inSamples[inOffset*frameSize+i];
			}
			
			// Algorithm for determining when and if to increment the input sample index,
			// assuming that the output sample index is constantly incremented.
			inOffsetPartial+=inSampleRate;
			while (inOffsetPartial>=outSampleRate) {
				inOffsetPartial-=outSampleRate;
				inOffset++;
			}
		}
	}
	
	@Override
	public int read(byte[] b, int orig_off, int orig_len) {
		int off=orig_off;
		int len=orig_len;
		// If all of output is not sitting in internal buffer, then we need to grab some more data.
		while (len>(outSampleRate-outOffset)*frameSize) {
			// Fill as much of the internal buffer as possible.
			int numFramesToRead=inSampleRate-inEnd;
			int numBytesRead=base.read(inSamples, inEnd*frameSize, numFramesToRead*frameSize);
			inEnd+=numBytesRead/frameSize;
			if (numBytesRead<numFramesToRead*frameSize)
				return off-orig_off;
			
			// Perform the conversion of all remaining data from inSamples to outSamples
			convertData(outSampleRate-outOffset);
			// Copy all output from outSamples to b
			System.arraycopy(outSamples, outOffset*frameSize, b, off, (outSampleRate-outOffset)*frameSize);
			len-=(outSampleRate-outOffset)*frameSize;
			off+=(outSampleRate-outOffset)*frameSize;
			
			// Reset all pointers to zero
			outOffset=0;
			inOffset=0;
			inOffsetPartial=0;
			inEnd=0;
		}
		
		// Calculate how many frames are required to fill the remaining request
		long numPartialFramesNeeded=((long) len)/frameSize*inSampleRate-inOffsetPartial;
		int numFramesToRead=(int) (numPartialFramesNeeded/outSampleRate);
		if (numPartialFramesNeeded%outSampleRate!=0)
			numFramesToRead++;
		
		// How long will it take to fill the buffer with available data?
		numFramesToRead-=inEnd-inOffset;
		
		// Try to fill the buffer up and make sure we read the correct number of bytes.
		int numBytesRead=base.read(inSamples, inEnd*frameSize, numFramesToRead*frameSize);
		inEnd+=numBytesRead/frameSize;
		if (numBytesRead<numFramesToRead*frameSize)
			return off-orig_off;
		
		// Convert left over data to outSamples.
		convertData(len/frameSize);
		// Copy output to buffer
		System.arraycopy(outSamples, outOffset*frameSize, b, off, len);
		outOffset+=len/frameSize;
		off+=len;
		len-=len;
		
		assert (inOffset<inEnd);
		return off-orig_off;
	}

	// Pass through

	@Override
	public void drain() {
		base.drain();
	}

	@Override
	public void flush() {
		base.flush();
	}

	@Override
	public void start() {
		base.start();
	}

	@Override
	public void stop() {
		base.stop();
	}

	@Override
	public boolean isRunning() {
		return base.isRunning();
	}

	@Override
	public boolean isActive() {
		return base.isActive();
	}

	@Override
	public AudioFormat getFormat() {
		AudioFormat f=base.getFormat();
		return new AudioFormat(f.getEncoding(), outSampleRate, f.getSampleSizeInBits(), f.getChannels(), f.getFrameSize(), outSampleRate, f.isBigEndian());
	}

	@Override
	public int getBufferSize() {
		return base.getBufferSize();
	}

	@Override
	public int available() {
		return base.available();
	}

	@Override
	public int getFramePosition() {
		return base.getFramePosition();
	}

	@Override
	public long getLongFramePosition() {
		return base.getLongFramePosition();
	}

	@Override
	public long getMicrosecondPosition() {
		return base.getMicrosecondPosition();
	}

	@Override
	public float getLevel() {
		return base.getLevel();
	}

	@Override
	public Line.Info getLineInfo() {
		return base.getLineInfo();
	}

	@Override
	public void open() throws LineUnavailableException {
		base.open();
	}

	@Override
	public void close() {
		base.close();
	}

	@Override
	public boolean isOpen() {
		return base.isOpen();
	}

	@Override
	public Control[] getControls() {
		return base.getControls();
	}

	@Override
	public boolean isControlSupported(Control.Type control) {
		return base.isControlSupported(control);
	}

	@Override
	public Control getControl(Control.Type control) {
		return base.getControl(control);
	}

	@Override
	public void addLineListener(LineListener listener) {
		base.addLineListener(listener);
	}

	@Override
	public void removeLineListener(LineListener listener) {
		base.removeLineListener(listener);
	}
}
