/*
 * Wraps any index into 0..length-1, including negative ones.
 */
import java.util.Random;

public final class MathUtils
{

	private static Random random;

	public static int wrapIndex(int idx, int length)
	{
		if(idx < 0)
			idx += (Math.abs(idx) / length + 1) * length;
		return idx % length;
	}

	static 
	{
		random = new Random();
	}
}
