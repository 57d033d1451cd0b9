package a.a.c.a;

/**
 * A player's volume (J2ME VolumeControl).
 */
public interface a_2 {

	/** Sets the level, 0 to 100. */
	public void cl(int level);

	public int getLevel();
}
