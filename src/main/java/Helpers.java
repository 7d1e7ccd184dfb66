/*
 * Small integer helpers: moving a value toward a target by a step without passing it, formatting a
 * value through GameScreen, and turning degrees into 256 units per turn.
 */
import java.util.Random;

public final class Helpers 
{
	private static int halfSize = GameScreen.screenWidth / 2;
	private static int tinyStep = GameScreen.screenWidth / 90;
	private static int smallStep = GameScreen.screenWidth / 9;

	static 
	{
		new Random();
	}

	static int moveTowards(int from, int change, int to) 
	{
		if (from == to) return from;
		
		boolean increasing = from < to; 
		change = Math.abs(change);
		
		// From 10, change -3, target 5 gives 7; the clamp stops at the target.
		from += (increasing ? change : -change);
		if (increasing && from >= to) 
			from = to; else if (!increasing && from <= to) 
				from = to;
		
			return from;
	}

	public static String formatValue(int val) 
	{
		return GameScreen.formatNumber(val, 0);
	}

	public static int toAngle(int deg360) 
	{
		// 90 degrees gives 23040 / 360 = 64.
		return (deg360 << 8) / 360;
	}
}
