package a.a.c.a;

/**
 * A player's volume (J2ME VolumeControl).
 */
public interface VolumeControl {

	/** Sets the level, 0 to 100. */
	public void setLevel(int level);

	public int getLevel();
}
