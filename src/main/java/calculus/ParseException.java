/*
 * Checked exception carrying a parse error message, read back through getMsg.
 */
package calculus;

public class ParseException extends Exception {
	private static final long serialVersionUID = 1L;
	private String msg;
	
	public ParseException(String m) {
		msg = m;
	}

	public String getMsg() {
		return msg;
	}
}
