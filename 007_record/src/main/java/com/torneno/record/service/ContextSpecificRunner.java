/*
 * Contract for running a command, either as a Runnable with no result or as a Callable whose
 * result is returned.
 */
package com.torneno.record.service;

import java.util.concurrent.Callable;

public interface ContextSpecificRunner {
    void runVoid(Runnable command);
    <T> T run(Callable<T> command);
}
