/*
 * Adapter that forwards c(segment, index) to the wrapped sc.p_2.
 */
package uc;

import sc.a3_2;

import xc.d0_2;

final class r_2 implements a3_2 {

	public final sc.p_2 a;
	
	public r_2(sc.p_2 a) {
		this.a = a;
	}

	@Override
	public void c(d0_2 segment, int index) {
		a.c(segment, index);
	}

}
