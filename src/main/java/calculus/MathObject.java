/*
 * A single token of an expression in postfix order: a number, the variable x, a binary operator, a
 * unary sign, or a named function. Each constructor sets one kind flag. eval then applies the
 * token to a shared operand stack. Operands are pushed, and operators replace the values they pop
 * with their result, so a full token sequence leaves the function's value on the stack.
 */
package calculus;

import java.util.EmptyStackException;
import java.util.Stack;

public class MathObject {
	private double n;
	private boolean isFunc = false;
	private boolean isX = false;
	private boolean isOp = false;
	private boolean isNum = false;
	private boolean isUnary = false;
	private char Op;
	private int funcId;
	
	/**
	 * A name's position in this array is its function id, and eval's switch uses the same indices,
	 * so reordering or inserting names here changes which Math call runs.
	 */
	public static final String[] supported = {"sin",
			   "cos",
			   "tan",
			   "asin",
			   "acos",
			   "atan",
			   "sqrt",
			   "abs",
			   "ln",
			   "log",
			   "exp"};

	public boolean isFunction() {
		return isFunc;
	}

	public boolean isVariable() {
		return isX;
	}
	
	public String toString() {
		if (isFunc) {
			return supported[funcId];
		} else if (isX) {
			return "x";
		} else if (isOp || isUnary) {
			return "" + Op;
		} else {
			return "" + n;
		}
	}

   /**
    * Binary operators pop the right operand first because it was pushed last: for tokens 5, 2, '-'
    * this gives 5-2 = 3. Too few values on the stack surfaces as EmptyStackException from pop.
    */
   public void eval(Stack s, double x) throws EmptyStackException {
	  double lval, rval;
	  double ans = 0.0;
	  
	  if (isX) {
		  s.push(new Double(x));
	  } else if (isNum) {
		  s.push(new Double(n));
	  } else if (isOp) {
		  rval = ((Double)(s.pop())).doubleValue();
		  lval = ((Double)(s.pop())).doubleValue();
		  if (Op == '+') {
			 ans = lval+rval;
		  } else if (Op =='-') {
			 ans = lval-rval;
		  } else if (Op == '/') {
		   	 ans = lval/rval;
		  } else if (Op == '^') {
			 ans = Math.pow(lval, rval);
		  } else if (Op == '*') {
			 ans = lval*rval;
		  }
		  s.push(new Double(ans));
	  } else {
		  lval = ((Double)(s.pop())).doubleValue();
		  if (isUnary) {
			  if (Op == '+') {
				  ans = lval;
			  } else if (Op == '-') {
				  ans = -lval;
			  }
		  } else {
			  switch(funcId) {
				  case 0:
					  ans = Math.sin(lval);
					  break;
				  case 1:
					  ans = Math.cos(lval);
					  break;
				  case 2:
					  ans = Math.tan(lval);
					  break;
				  case 3:
					  ans = Math.asin(lval);
					  break;
				  case 4:
					  ans = Math.acos(lval);
					  break;
				  case 5:
					  ans = Math.atan(lval);
					  break;
				  case 6:
					  ans = Math.sqrt(lval);
					  break;
				  case 7:
					  ans = Math.abs(lval);
					  break;
				  case 8:
					  ans = Math.log(lval);
					  break;
				  case 9:
					  ans = Math.log10(lval);
					  break;
				  case 10:
					  ans = Math.exp(lval);
					  break;
			  }
		  }
		  s.push(new Double(ans));
	  }
   }

   public MathObject(double d) {
	   n = d;
	   isNum = true;
   }
   
   public static final boolean isOperator(char c) {
	   return (c == '+' || c == '-' || c == '*' || c == '/' || c == '^');
   }
   
   public MathObject(char c) throws ParseException {
	   isOp = true;
	   
	   if (!isOperator(c)) {
		   throw new ParseException("Unrecognized token.");
	   }
	   
	   Op = c;
   }
   
   /**
    * The unary flag makes eval treat the token as a sign, where '-' negates one popped value;
    * otherwise it is an ordinary binary '+' or '-'.
    */
   public MathObject(char c, boolean unary) throws ParseException {
	   if (c != '+' && c != '-') {
		   throw new ParseException("Unrecognized token.");
	   }
	   Op = c;
	   
	   if (unary) {
		   isUnary = true;
	   } else {
		   isOp = true;
	   }
   }
   
   /**
    * Only the exact string "x" becomes the variable; any other string must match a supported name
    * exactly, case included, or a ParseException is thrown.
    */
   public MathObject(String s) throws ParseException {
	   if (s.equals("x")) {
		   isX = true;
		   return;
	   }
	   isFunc = true;
	   for (int i = 0; i < supported.length; i++) {
		   if (supported[i].equals(s)) {
			   funcId = i;
			   return;
		   }
	   }
	   throw new ParseException("Unrecognized token.");
   }
}
