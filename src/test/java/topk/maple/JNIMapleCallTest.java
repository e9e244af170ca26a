/*
 * Checks JNIMapleCall.evaluate against the closed-form distribution of a sum of uniforms on [0, a]
 * and [0, b], and that main runs without throwing.
 */
package topk.maple;

import static org.junit.Assert.*;

import org.junit.Test;

public class JNIMapleCallTest {

	@Test
	public void evaluateIsTheUniformSumDistribution() {
		JNIMapleCall maple = new JNIMapleCall();
		float a = 0.5f, b = 0.8f;
		float[] high = {a, b};
		// closed form for two uniforms: rising, flat, falling part
		assertEquals(0.3 * 0.3 / (2 * a * b), maple.evaluate(0.3f, high, 2), 1e-5);
		// Past a the rising part is over, so the value grows linearly: (0.6 - 0.25) / 0.8 =
		// 0.4375.
		assertEquals((0.6 - a / 2) / b, maple.evaluate(0.6f, high, 2), 1e-5);
		assertEquals(1 - 0.2 * 0.2 / (2 * a * b), maple.evaluate(1.1f, high, 2), 1e-5);
		assertEquals(0, maple.evaluate(0f, high, 2), 0);
		assertEquals(1, maple.evaluate(1.4f, high, 2), 0);
		// only the first n scores count
		assertEquals(0.3 / a, maple.evaluate(0.3f, new float[] {a, b}, 1), 1e-5);
	}

	@Test
	public void mainRuns() throws Exception {
		JNIMapleCall.main(new String[0]);
	}
}
