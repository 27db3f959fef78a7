/*
 * Stand-in (see d.java): the connection's callbacks, empty until overridden. a(): opened;
 * a(text): a text message; b(raw): the same text message's UTF-8 bytes, before a(text);
 * a(payload): a binary message; a(code, reason): closed.
 */
package a.a.a.a;

public class f {
	public void a() {
	}

	public void a(String text) {
	}

	public void b(byte[] raw) {
	}

	public void a(byte[] payload) {
	}

	public void a(int code, String reason) {
	}
}
