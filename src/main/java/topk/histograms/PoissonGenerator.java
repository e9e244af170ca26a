package topk.histograms;

import java.util.Random;

public class PoissonGenerator {
	
	double lambda;
	double from;
	double to;
	double width;
	
    Random r;
    
    public PoissonGenerator (double lambda, double from, double to, double width)  {
    	this.from = from;
    	this.to = to;
    	this.width = width;
    	// Lambda is turned into a bucket index, as in PoissonEstimator. Example: 0.5 with width
    	// 0.25 gives 2.
    	this.lambda = (int)Math.ceil((lambda-from)/width);
    	r = new Random();
    }

    public double nextPoisson() {
        // Uniform draws are multiplied until the product falls below e^-lambda; both are kept as
        // logs, so e^-lambda does not underflow to 0 for a large lambda.
        double elambda = -1.0 * lambda;
        double product = 0.0;
        int count = 0;
        int result = 0;
        while (product >= elambda) {
            product += Math.log(r.nextDouble());
            result = count;
            count++;
        }
        // This maps the index back to a score. Example: index 3 with width 0.25 from 0 gives 0.75.
        return result*(width)+from;
    }

    
    // return an exponential distribution with mean b
    public double nextExponential(double b)  {
        // nextDouble may return 0, which makes the result infinite.
        double r2 = r.nextDouble();
        return -1*b*Math.log(r2);
    }

}
