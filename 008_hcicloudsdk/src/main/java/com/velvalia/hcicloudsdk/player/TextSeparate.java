/*
 * Char pairs a character with its integer index; the class holds no fields of its own.
 */
package com.velvalia.hcicloudsdk.player;

import java.util.ArrayList;

final class TextSeparate {
	protected static class Char {
		public char c;
		public int index;

		public Char(char c, int index) {
			this.c = c;
			this.index = index;
		}
	}

	public TextSeparate() {
		new ArrayList<Char>();
	}
}
