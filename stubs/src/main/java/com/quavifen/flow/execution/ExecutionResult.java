package com.quavifen.flow.execution;

/**
 * Stand-in for the gateway's result of one flow step.
 */
public enum ExecutionResult {
    SUCCESS
}
