package a.a.b;

/**
 * The game only makes an array of these (GameEngine.extraSlots) and never fills it.
 */
public class aa {
}
