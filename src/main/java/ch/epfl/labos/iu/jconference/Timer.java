/*
 * Supplies the millisecond clock used by the server's tick loop. getTimer lazily creates one
 * shared instance, using the nanoTime-based subclass when System declares nanoTime and otherwise
 * currentTimeMillis. Both return milliseconds, but only differences between readings are
 * meaningful.
 */
package ch.epfl.labos.iu.jconference;

/** Timer abstraction that uses System.nanoTime when available, otherwise System.currentTimeMillis */
public abstract class Timer {
	public static class MillisecondTimer extends Timer {
		@Override
		public long getTime() {
			return System.currentTimeMillis();
		}
	}
	
	public static class NanosecondTimer extends Timer {
		@Override
		public long getTime() {
			return System.nanoTime()/1000000;
		}
	}
	
	static Timer timer=null;
	
	public static Timer getTimer() {
		if (timer==null) {
			try {
				System.class.getDeclaredMethod("nanoTime");
				timer=new NanosecondTimer();
			} catch (SecurityException e) {
				timer=new MillisecondTimer();
			} catch (NoSuchMethodException e) {
				timer=new MillisecondTimer();
			}
		}
		
		return timer;
	}
	
	public abstract long getTime();
	
	
}
