package topk.histograms;

/**
 * Sorts two parallel arrays in place, with vals in descending order and each dims entry moved
 * together with its score. The caller's arrays are sorted directly.
 */
public class QuickSortIdScore {

	private long dims[];
	private double vals[];

	public QuickSortIdScore(long[] dims, double[] vals) {
		this.dims = dims;
		this.vals = vals;
	}

	// Sorts "vals" in descending order
	public void sort() {
		quickSort(0, dims.length - 1);
	}

	private void quickSort(int left, int right) {
		if (right > left) {
			// The pivot is the rightmost value. i stops at values not greater than it and j at
			// values not less, with the j > 0 guard bounding the left scan. Once they cross, the
			// pivot is placed at i.
			double v = vals[right];

			int i = left - 1, j = right;
			for (;;) {
				while (vals[++i] > v);
				while (j > 0 && vals[--j] < v);
				if (i >= j) break;
				swap(i, j);
			}

			swap(i, right);
			quickSort(left, i - 1);
			quickSort(i + 1, right);
		}
	}

	private void swap(int loc1, int loc2) {
		long tmp_dim = dims[loc1];
		double tmp_val = vals[loc1];

		dims[loc1] = dims[loc2];
		vals[loc1] = vals[loc2];
		dims[loc2] = tmp_dim;
		vals[loc2] = tmp_val;
	}

}
