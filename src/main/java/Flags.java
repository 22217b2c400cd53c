/**
 * Holds a single global on/off switch that starts out true.
 */
public final class Flags
{

	public static boolean enabled;

	static 
	{
		enabled = true;
	}

}
