package topk.histograms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Synthetic scores: PoissonGenerator, ZipfGenerator, and QuickSortIdScore sorting them.
 */
public class GeneratorsTest {

	@Test
	public void poissonScoresAreBucketsAroundLambda() {
		// lambda 0.5 in buckets of 0.25 is bucket 2, so scores average 0.5
		PoissonGenerator g = new PoissonGenerator(0.5, 0, 1, 0.25);
		double sum = 0, exp = 0;
		for (int i = 0; i < 20000; i++) {
			double s = g.nextPoisson();
			// Every score is a whole multiple of the bucket width.
			assertEquals(0, s % 0.25, 0);
			sum += s;
			// The mean of nextExponential(3) should approach 3.
			exp += g.nextExponential(3);
		}
		assertEquals(0.5, sum / 20000, 0.02);
		assertEquals(3, exp / 20000, 0.15);
	}

	/**
	 * The timeout catches a loop that never ends when e^-lambda underflows to 0.
	 */
	@Test(timeout = 10000)
	public void poissonScoresOfALargeLambda() {
		// lambda 0.8 in buckets of 0.001 is bucket 800, where e^-800 is below the smallest double
		PoissonGenerator g = new PoissonGenerator(0.8, 0, 1, 0.001);
		double sum = 0;
		for (int i = 0; i < 1000; i++) {
			sum += g.nextPoisson();
		}
		assertEquals(0.8, sum / 1000, 0.01);
	}

	@Test
	public void zipfScoresAreSkewedToTheLowEnd() {
		double[] v = new double[4000];
		// setScore fills and returns the very array it is given.
		assertSame(v, new ZipfGenerator().setScore(v));
		int lowest = 0, belowTenth = 0;
		for (int i = 0; i < v.length; i++) {
			assertTrue(v[i] > 0 && v[i] <= 1);
			if (v[i] <= 0.0001) lowest++;
			if (v[i] <= 0.1) belowTenth++;
		}
		// rank 1 has probability 1/H(10000), about 0.102; values up to 0.1 about 0.76
		assertEquals(0.102, lowest / 4000.0, 0.03);
		assertEquals(0.76, belowTenth / 4000.0, 0.04);
	}

	@Test
	public void quickSortKeepsIdsWithTheirScores() {
		long[] ids = { 1, 2, 3, 4, 5, 6, 7 };
		double[] s = { 0.3, 0.9, 0.1, 0.3, 0.7, 0.0, 0.5 };
		new QuickSortIdScore(ids, s).sort();
		for (int i = 0; i < ids.length; i++) {
			// After sorting, each id still sits next to its own score. Ties such as the two 0.3
			// may come in either order.
			assertEquals(new double[] { 0.3, 0.9, 0.1, 0.3, 0.7, 0.0, 0.5 }[(int) ids[i] - 1], s[i], 0);
			if (i > 0) assertTrue(s[i - 1] >= s[i]);
		}
		assertEquals(2, ids[0]);
		assertEquals(6, ids[6]);
	}
}
