import javax.microedition.media.Player;

public final class PlayerHolder
{

	/**
	 * Shared static reference to an MMAPI Player instance.
	 */
	public static Player player;
}
