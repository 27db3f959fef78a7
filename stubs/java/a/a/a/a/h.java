/*
 * Stand-in (see d.java): the connection's options. a(n): the largest message, in bytes, that the
 * connection accepts; a larger one closes it (1009).
 */
package a.a.a.a;

public class h {
	int maxPayload = Integer.MAX_VALUE;

	public void a(int maxPayload) {
		this.maxPayload = maxPayload;
	}
}
