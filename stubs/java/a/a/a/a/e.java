/*
 * Stand-in (see d.java): the exception d's connect throws.
 */
package a.a.a.a;

public class e extends Exception {
	public e(String message) {
		super(message);
	}
}
