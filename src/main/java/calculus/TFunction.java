package calculus;

import java.util.EmptyStackException;
import java.util.Stack;
import java.util.Vector;

/**
 * Parses an infix string once into postfix MathObjects in parsed, then evaluates that list for any
 * x.
 */
public class TFunction {
	private String f;
	private Vector parsed = new Vector(10, 10);
	
	private static final int OP_NONE = 4;
	private static final int OP_EXP = 3;
	private static final int OP_TIMES = 2;
	private static final int OP_ADD = 1;
	
	public TFunction(String fn) throws ParseException {
		f = fn;
		
		parse(f);
	}
	
	/**
	 * Evaluates a constant expression such as "1+sin(3)"; any x in it throws ParseException.
	 */
	public final static double eval(String s) throws ParseException {
		TFunction temp = new TFunction(s);
		
		for (int i = 0; i < temp.parsed.size(); i++) {
			if (((MathObject)(temp.parsed.get(i))).isVariable()) {
				throw new ParseException("Nonconstant expression.");
			}
		}
		return temp.val(0.0);
	}
	
	/**
	 * Each call uses a fresh stack, so evaluations never share state. A pop from an empty stack
	 * yields 0.0.
	 */
	public double val(double x) {
		Stack s = new Stack();
		
		try {
			MathObject m;
			
			for (int i = 0; i < parsed.size(); i++) {
				m = (MathObject)(parsed.get(i));
				m.eval(s, x);
			}
			// should have just one value left!
			if (s.size() != 1) {
				System.err.println("Evaluation error.");
				System.exit(-1);
				return 0.0;
			}
			return ((Double)s.pop()).doubleValue();
		} catch (EmptyStackException err) {
			return 0.0;
		}
	}
	
	public double derivative(double x) {
		return derivative(x, 0.00001);
	}

	public double derivative(double x, double h) {
		// Central difference. Example: for x^2 at x=3 with h=0.1, (9.61-8.41)/0.2 = 6.
		return (val(x+h)-val(x-h))/(2*h);
	}
	
	public String getFunction() {
		return f;
	}
	
	/**
	 * Splits at the lowest-precedence operator outside parentheses, parses both sides, then
	 * appends the operator, so parsed ends in postfix order. It appends to parsed without clearing
	 * it.
	 */
	public void parse(String expression) throws ParseException {
		int splitAt = -1; // only initialized to satisfy compiler
		boolean isUnary = true; // an operator at the start is unary
		int lowestPrecedence = OP_NONE;
		
		// Lower-casing makes "SIN(X)" and "PI" valid.
		String e = expression.trim().toLowerCase();
		int eLen = e.length();
		
		if (eLen == 0) {
			throw new ParseException("Syntax error.");
		}
		
		int i;
		char temp;
		
		// binary operators can't be at the end of an expression
		if (MathObject.isOperator(temp = e.charAt(eLen-1))) {
			throw new ParseException("Binary operation " + temp + " with no right hand side.");
		}
		
		// split at LAST occurrence of the lowest precedence operation.
		// forward scan to check for imbalanced parentheses
		for (i = 0; i < eLen; i++) {
			temp = e.charAt(i);
			// this portion is used to skip and validate a parenthesized expression
			// within the script this allows us to scan in only one direction
			if (temp == '(') {
				int numParens = 0;
				boolean notDone = true;
				
				// Starts on the '(' itself, so numParens reaches 1, and leaves i on the matching
				// ')'. Operators inside parentheses are never split points.
				for (; i < eLen && notDone; i++) {
					temp = e.charAt(i);
					if (temp == '(') {
						numParens++;
					} else if (temp == ')') {
						numParens--;
						
						if (numParens == 0) {
							notDone = false;
							
							// the loop top scoops up the i++ for free
							i--;
						}
					}
				}
				if (notDone) {
					throw new ParseException("Imbalanced parentheses.");
				}
			} else if (temp == ')') {
				throw new ParseException("Imbalanced parentheses.");
			} else if (MathObject.isOperator(temp)) {
				switch (temp) {
					case '-':
					case '+':
						// this keeps the order right. (<= rather than just <)
						if (OP_ADD <= lowestPrecedence && !isUnary) {
							lowestPrecedence = OP_ADD;
							splitAt = i;
						}
						break;
					case '*':
					case '/':
						// this keeps the order right. (<= rather than just <)
						if (OP_TIMES <= lowestPrecedence) {
							lowestPrecedence = OP_TIMES;
							splitAt = i;
							
							if (isUnary) {
								throw new ParseException("Unary " + temp + ".");
							}
						}
						break;
					case '^':
						// this keeps the order right. (<= rather than just <)
						if (OP_EXP <= lowestPrecedence) {
							lowestPrecedence = OP_EXP;
							splitAt = i;
							
							if (isUnary) {
								throw new ParseException("Unary " + temp + ".");
							}
						}
						break;
				}
			}
			// Records whether this character was an operator; after a skipped group temp is ')',
			// so this becomes false.
			isUnary = MathObject.isOperator(temp);
		}
		
		if (lowestPrecedence != OP_NONE) {
			temp = e.charAt(splitAt);
			
			if (splitAt == eLen-1) {
				throw new ParseException("Binary operation " + temp + " with no right hand side.");
			}
			
			parse(e.substring(0, splitAt));
			parse(e.substring(splitAt+1));
			// Operands come first, so "1+2*3" yields 1 2 3 * +.
			parsed.add(new MathObject(temp));
		} else {
			if (e.charAt(0) == '(' && e.charAt(eLen-1) == ')') {
				// we can just parse the expression inside of the parentheses
				parse(e.substring(1, eLen-1));
			} else if (e.charAt(0) == '-' || e.charAt(0) == '+') {
				if (eLen < 2) {
					throw new ParseException("Unary operation with nothing to act on.");
				}
				parse(e.substring(1));
				// exception can't be thrown
				parsed.add(new MathObject(e.charAt(0), true));
			} else if ((i = e.indexOf('(')) > 0) {
				// execute function call
				parse(e.substring(i));
				// x is no function: "x(2)" would leave two values for val
				if (e.substring(0, i).equals("x")) {
					throw new ParseException("Unrecognized token.");
				}
				parsed.add(new MathObject(e.substring(0, i)));
			} else {
				// constant number, variable, function, or parse error
				if (e.equals("x")) {
					parsed.add(new MathObject("x"));
				} else if (e.equals("pi")){
					parsed.add(new MathObject(Math.PI));
				} else if (e.equals("e")){
					parsed.add(new MathObject(Math.E));
				} else {
					try {
						parsed.add(new MathObject((new Double(e)).doubleValue()));
					} catch (NumberFormatException err) {
						throw new ParseException("Syntax error.");
					}
				}
			}
		}
	}
}
