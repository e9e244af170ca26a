package topk.histograms;

public class ZipfGenerator {

	// v is just an array of doubles - it can be uniformly
	// distributed (0 to 1) or actual values. Either way
	// setScore will swap them with values that follow a zipf distribution
	public double[] setScore(double v[]) {
		// Overwrites v in place and returns the same array. Each entry is drawn from a Zipf
		// distribution over 10000 ranks, where rank k covers ((k-1)/10000, k/10000].
		int numentries, numdistinctvalues;
		double harmonicsum = 0;
		int i, j, valueno;
		double randomnumber;

		// Number of entries in the array
		numentries = v.length;

		// Number of distinct values
		numdistinctvalues = 10000;

		// Z(k) is a normalising constant that ensures that the
		// probabilities sum to 1 - ie p[i] = (1/i) * (1 / Z[k])
		// Z(k) doesn't depend on the particular value of i
		harmonicsum = 0;
		for (i = 1; i <= numdistinctvalues; ++i)
			harmonicsum += (1.0 / i);

		// cdf = cumulative distribution function

		class auxentry { // to hold all data in one array
			public double entryvalue;
			public double prob;
			public double cumprob;
		}

		auxentry auxarray[] = new auxentry[numdistinctvalues];

		for (i = 0; i < numdistinctvalues; ++i) {
			auxarray[i] = new auxentry();
			// Rank 1 has value 0.0001 and probability 1/H, about 0.102, where H is close to 9.79.
			auxarray[i].entryvalue = (i + 1) / (double) numdistinctvalues;
			auxarray[i].prob = (1.0 / (i + 1.0));
			auxarray[i].prob = auxarray[i].prob / harmonicsum;
			auxarray[i].cumprob = auxarray[i].prob;
		}

		// This makes about 50 million additions on every call.
		for (i = 0; i < numdistinctvalues; i++)
			for (j = 0; j < i; j++)
				auxarray[i].cumprob += auxarray[j].prob;

		for (i = 0; i < numentries; i++) {
			randomnumber = Math.random();
			// look up the randomnumber in the cumulative distrib function
			// and output the entry value that corresponds to the next distinct
			// value above the randomnumber

			// do a simple linear search
			valueno = 0;
			while (valueno < numdistinctvalues
					&& randomnumber > auxarray[valueno].cumprob)
				++valueno;
			// Rounding can leave the last cumprob just below the random number, so the index is
			// clamped.
			if (valueno >= numdistinctvalues)
				valueno = numdistinctvalues - 1;
			double score = auxarray[valueno].entryvalue;
			
			double high = auxarray[valueno].entryvalue;
			double low = 0;
			if (valueno > 0)
				low = auxarray[valueno - 1].entryvalue;

			// The same random number positions the score inside the bucket. Example: rank 1 with r
			// = 0.05 gives 0.000005.
			score = low + randomnumber * (high - low);
			v[i] = score;
		}

		return v;
	}
}
