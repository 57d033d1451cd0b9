package a.a.b;

/**
 * A player's tempo control (J2ME TempoControl).
 */
public interface TempoControl {

	/** The tempo in milli-beats per minute. */
	public int getTempo();
}
