package uc;

import kotlinx.coroutines.CoroutineScope;

/**
 * Joins CoroutineScope and t_2; p_2 implements it.
 */
public interface q_2 extends CoroutineScope, t_2 {

}
