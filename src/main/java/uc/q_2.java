package uc;

import sc.l0;

/**
 * Joins l0 and t_2; p_2 implements it.
 */
public interface q_2 extends l0, t_2 {

}
