/*
 * Loads the native library when the class is initialized; main then reads a Maple procedure
 * through native code and prints evaluate results for x from 0.01 toward 2.00, with a fixed
 * two-element high vector, calling readMapleProcedure before any evaluate call.
 */
package topk.maple;

/**
 * Maple Interface.
 * 
 * Evaluates a Maple procedure through the native library <code>Maple_VS</code>.
 */
public class JNIMapleCall {
    
    /**
     * The Maple procedure to read.
     */
     public static final String mapleProcedure = 
    	"read( \"uniform.tex\" );";
	
	static {
		System.loadLibrary("Maple_VS");
	}

	public native void readMapleProcedure(String procedure);
	public native float evaluate(float x, float[] high, int n);
	
    public static void main(String[] args) throws Exception {
        JNIMapleCall evaluator = new JNIMapleCall();
        evaluator.readMapleProcedure(mapleProcedure);
        int n = 2;
        float[] high = new float[n];
        high[0] = new Double(0.90243406).floatValue();
        high[1] = new Double(0.9191763).floatValue();
        double i = 0.01;
        // i accumulates repeated 0.01 additions in binary floating point, so rounding decides
        // whether a value near 2.00 still passes this test.
        while (i <= 2.00) {
            System.out.println(i +" --> "+ evaluator.evaluate((float)i, high, n));
            i += 0.01;
        }
    }
 
}
