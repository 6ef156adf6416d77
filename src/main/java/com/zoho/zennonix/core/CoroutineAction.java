/*
 * One operation run with a Kotlin coroutine Continuation, returning Object.
 */
package com.zoho.zennonix.core;

import kotlin.coroutines.Continuation;

public interface CoroutineAction {
    Object execute(Continuation continuation);
}
