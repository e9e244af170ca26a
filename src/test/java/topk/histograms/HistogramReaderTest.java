package topk.histograms;

import static org.junit.Assert.assertEquals;

import java.util.Hashtable;

import org.junit.Test;

import topk.qe.ArrayIndexList;

/**
 * HistogramReader over index lists, with the Histogram and PoissonEstimator it builds, their
 * convolutions and the CDFs.
 */
public class HistogramReaderTest {

	/** An index list of the given scores, best first. */
	static ArrayIndexList list(String term, double[] scores) {
		ArrayIndexList l = new ArrayIndexList(term, scores.length);
		for (int i = 0; i < scores.length; i++) {
			l.setDocidScoreAt(i, i + 1, scores[i]);
		}
		return l;
	}

	@Test
	public void readsHistogramsAndPoissonsOfEachList() throws Exception {
		// These settings are static and shared by every reader: 100 buckets of 0.01 between 0 and
		// 1.
		HistogramReader.FROM = 0;
		HistogramReader.TO = 1;
		HistogramReader.HIST_BUCKETWIDTH = 0.01;
		HistogramReader.POISS_BUCKETWIDTH = 0.001;
		Hashtable lists = new Hashtable();
		// The scores sit mid-bucket: 0.905 in bucket 90, 0.505 in 50, 0.105 twice in 10, and 0.255
		// in 25.
		lists.put("a", list("a", new double[] { 0.905, 0.505, 0.105, 0.105 }));
		lists.put("b", list("b", new double[] { 0.255 }));
		HistogramReader hr = new HistogramReader(lists);

		Histogram a = (Histogram) hr.getHistograms().get("a");
		assertEquals(100, a.size());
		// rfreq is each bucket's share of the list, here 2 of 4 scores in bucket 10.
		assertEquals(0.5, a.rfreq[10], 0);
		assertEquals(0.25, a.rfreq[90], 0);
		// P(x) is the share at or below x. At 0.45 only bucket 10 counts, giving 0.5.
		assertEquals(0.5, a.P(0.45), 1e-12);
		assertEquals(1.0, a.P(1.5), 0);
		assertEquals(0.0, a.P(-0.1), 0);
		// With an upper bound, only scores up to 0.6 count: 0.5 out of 0.75.
		assertEquals(0.5 / 0.75, a.P(0.45, 0.6), 1e-12);
		PoissonEstimator pa = (PoissonEstimator) hr.getPoissons().get("a");
		// lambda is the mean bucket index at width 0.001: (905+505+105+105)/4 = 405.
		assertEquals((905 + 505 + 105 + 105) / 4.0, pa.getLambda(), 1e-9);

		// buckets i and j add up into bucket i+j+1; buckets above high are left out and P
		// rescales what is left
		Histogram b = (Histogram) hr.getHistograms().get("b");
		Histogram ab = a.convolution(b, 1.0, 1.0);
		assertEquals("a$b", ab.term);
		// The convolution spans twice the range, so it has 200 buckets.
		assertEquals(200, ab.size());
		assertEquals(0.0, ab.P(0.355), 1e-12);
		// Bucket 10 plus bucket 25 lands in bucket 36, so half the mass lies at or below 0.365 and
		// none at 0.355.
		assertEquals(0.5, ab.P(0.365), 1e-12);
		assertEquals(0.75, ab.P(0.765), 1e-12);
		// With high 0.6, bucket 90 of a is dropped, and what is left is rescaled to 0.5/0.75.
		assertEquals(0.5 / 0.75, a.convolution(b, 0.6, 1.0).P(0.365), 1e-12);
	}

	@Test
	public void poissonCdfsAgree() {
		// lambda 0.5 in buckets of 0.25 is bucket 2
		PoissonEstimator p = new PoissonEstimator("t", 0, 1, 0.25, 0.5);
		assertEquals(2, p.getLambda(), 0);
		double e2 = Math.exp(-2);
		// Bucket 2 with lambda 2 gives e^-2(1+2+2) = 5e^-2, and all three CDFs agree on it.
		assertEquals(5 * e2, p.pF(0.5), 1e-12);
		assertEquals(5 * e2, p.pPoisson(0.5), 1e-12);
		assertEquals(5 * e2, p.pIncompleteGamma(0.5), 1e-12);
		// A score below the range still counts bucket 0, giving e^-2.
		assertEquals(e2, p.pPoisson(-1), 1e-12);
		// Scores beyond the range stop at bucket 3: e^-2(1+2+2+4/3) = 19/3 e^-2.
		assertEquals(e2 * 19 / 3, p.pF(5), 1e-12);
		PoissonEstimator pp = p.convolution(p);
		// Convolving adds the lambdas, 2+2 = 4. At bucket 1 the CDF is e^-4(1+4).
		assertEquals(4, pp.getLambda(), 0);
		assertEquals(5 * Math.exp(-4), pp.pIncompleteGamma(0.25), 1e-12);
		// lambda 0: all mass in bucket 0
		assertEquals(1.0, new PoissonEstimator("t", 0, 1, 0.25).pPoisson(0.5), 1e-12);
		// bucket 800, where e^-800 is below the smallest double
		PoissonEstimator big = new PoissonEstimator("t", 0, 1, 0.001, 0.8);
		assertEquals(big.pIncompleteGamma(0.8), big.pF(0.8), 1e-9);
	}
}
