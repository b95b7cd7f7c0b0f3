package com.quavifen.flow.execution.spi;

import com.quavifen.flow.execution.ExecutionContext;
import com.quavifen.flow.execution.ExecutionResult;
import com.quavifen.flow.message.MessageContext;

/**
 * Stand-in for the gateway's interface of a callout: one step of a flow.
 */
public interface Execution {

    ExecutionResult execute(MessageContext messageContext, ExecutionContext executionContext);
}
