package a.a.c;

/**
 * Something that offers controls by name (J2ME Controllable).
 */
public interface a_2 {

	/** The control of that name, or null when there is none. */
	public Object G(String name);
}
