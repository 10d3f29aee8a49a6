/*
 * Holds one a3_2 and prints it wrapped as "WaiterEB(...)".
 */
package uc;

import sc.a3_2;

final class u_2 {
	public final a3_2 a;

	public u_2(a3_2 a) {
		this.a = a;
	}
	
	@Override
	public String toString() {
		return "WaiterEB(" + a + ")";
	}
}
