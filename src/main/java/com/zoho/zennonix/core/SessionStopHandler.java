/*
 * On a crash, dispatches the ON_STOP lifecycle event and then stops the engagement manager,
 * returning Unit.INSTANCE as the coroutine-style result; the thread, throwable and continuation
 * are not used.
 */
package com.zoho.zennonix.core;

import crash.CrashHandler;

import kotlin.Unit;

import kotlin.coroutines.Continuation;

import engagement.EngagementManager;

import lifecycle.LifeCycleDispatcher;
import lifecycle.LifeCycleEvent;

public final class SessionStopHandler implements CrashHandler {
    private final EngagementManager engagementManager;
    private final LifeCycleDispatcher lifeCycleDispatcher;

    public SessionStopHandler(EngagementManager engagementManager, LifeCycleDispatcher lifeCycleDispatcher) {
        this.engagementManager = engagementManager;
        this.lifeCycleDispatcher = lifeCycleDispatcher;
    }

    @Override
    public Object handleCrash(Thread thread, Throwable th, Continuation continuation) {
        this.lifeCycleDispatcher.dispatch(LifeCycleEvent.ON_STOP);
        this.engagementManager.stop();
        return Unit.INSTANCE;
    }
}
