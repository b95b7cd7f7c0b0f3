package com.quavifen.flow.execution;

/**
 * Stand-in for the gateway's execution context, which the message processor hands to each step of
 * a flow. The plug-in reads nothing from it.
 */
public class ExecutionContext {
}
