package a.a.c;

/**
 * Something that offers controls by name (J2ME Controllable).
 */
public interface Controllable {

	/** The control of that name, or null when there is none. */
	public Object getControl(String name);
}
