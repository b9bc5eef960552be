/*
 * Tests for the expression parser: each test builds a TFunction from text, or evaluates constant
 * text with TFunction.eval, and checks either the number it yields or the message of the
 * ParseException it throws. The val helper parses and evaluates in one step, and assertParseError
 * sends text to eval or to the constructor depending on its constant flag.
 */
package calculus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class TFunctionTest {
	private static double val(String function, double x) throws ParseException {
		return new TFunction(function).val(x);
	}

	@Test
	public void evaluatesFunctionsOfX() throws ParseException {
		assertEquals(7, val("1+2*3", 0), 0);
		// 5-2-1 gives 2 and 8/4/2 gives 1 only if operators of equal precedence group from the
		// left.
		assertEquals(2, val("5-2-1", 0), 0);
		assertEquals(1, val("8/4/2", 0), 0);
		// 2*3^2 is 18, not 36, so ^ binds tighter than *.
		assertEquals(18, val("2*3^2", 0), 0);
		assertEquals(9, val("(1+x)*3", 2), 0);
		// A unary minus right after an operator is accepted: with x=2, 2*-x is -4.
		assertEquals(-4, val("2*-x", 2), 0);
		assertEquals(1, val("-x+3", 2), 0);
		assertEquals(3, val("+x+1", 2), 0);
		assertEquals(1, val("SIN(X)", Math.PI/2), 1e-12);
		assertEquals(2*Math.PI, val("2*pi", 0), 0);
		assertEquals(Math.E, val("e^x", 1), 1e-12);

		// each name in MathObject.supported runs its own Math function
		double[] expected = {Math.sin(0.5), Math.cos(0.5), Math.tan(0.5), Math.asin(0.5),
				Math.acos(0.5), Math.atan(0.5), Math.sqrt(0.5), 0.5, Math.log(0.5),
				Math.log10(0.5), Math.exp(0.5)};
		// The length check ties the expected array to MathObject.supported index by index, so a
		// name added there needs a value at the same index here.
		assertEquals(expected.length, MathObject.supported.length);
		for (int i = 0; i < expected.length; i++) {
			assertEquals(MathObject.supported[i], expected[i], val(MathObject.supported[i] + "(x)", 0.5), 1e-12);
		}
	}

	@Test
	public void derivativeIsCentralDifference() throws ParseException {
		// For x^2 a central difference is exact apart from rounding: ((3+h)^2-(3-h)^2)/(2h) is 6
		// for any step h.
		assertEquals(6, new TFunction("x^2").derivative(3), 1e-6);
	}

	@Test
	public void evaluatesConstantExpressionsOnly() throws ParseException {
		assertEquals(1+Math.sin(3), TFunction.eval("1+sin(3)"), 0);
		// With the constant flag set, eval must reject any expression that uses x.
		assertParseError("x+1", "Nonconstant expression.", true);
	}

	@Test
	public void reportsParseErrors() {
		assertParseError("", "Syntax error.", false);
		assertParseError("x+", "Binary operation + with no right hand side.", false);
		assertParseError("(x+1", "Imbalanced parentheses.", false);
		assertParseError("x+1)", "Imbalanced parentheses.", false);
		assertParseError("*x", "Unary *.", false);
		assertParseError("2^^x", "Unary ^.", false);
		assertParseError("foo(x)", "Unrecognized token.", false);
		assertParseError("x(2)", "Unrecognized token.", false);
		assertParseError("2y", "Syntax error.", false);
	}

	private static void assertParseError(String text, String msg, boolean constant) {
		try {
			if (constant) {
				TFunction.eval(text);
			} else {
				new TFunction(text);
			}
			// Reached only when nothing was thrown; fail raises an AssertionError, which the catch
			// below does not take.
			fail("no ParseException for \"" + text + "\"");
		} catch (ParseException err) {
			// The input text is the assertion message, so a failing case names the input that
			// produced it.
			assertEquals(text, msg, err.getMsg());
		}
	}
}
