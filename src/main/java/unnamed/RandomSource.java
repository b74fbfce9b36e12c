/*
 * Entity holding a public java.util.Random for callers.
 */
package unnamed;

import java.util.Random;

public final class RandomSource extends Entity
{
	// the random number generator
	public Random random;

	/**
	 * Casting to int keeps only the low 32 bits of the clock as the seed.
	 */
	public RandomSource() { this((int)System.currentTimeMillis()); }
	public RandomSource(int seed)
	{
		super((byte)14);
		random = new Random(seed);
	}
}
