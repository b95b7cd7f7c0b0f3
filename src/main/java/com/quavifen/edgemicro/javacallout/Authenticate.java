/*
 * Flow callout that reads the organization and environment from the request path and checks HTTP
 * Basic credentials against them. It records the outcome as "true" or "false" in the
 * "apigee.edgemicro.authenicate" flow variable. execute always returns SUCCESS, so later steps
 * must read that variable to decide.
 */
package com.quavifen.edgemicro.javacallout;

import com.quavifen.flow.execution.ExecutionContext;
import com.quavifen.flow.execution.ExecutionResult;
import com.quavifen.flow.execution.spi.Execution;
import com.quavifen.flow.message.MessageContext;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public  class Authenticate implements Execution {

    static final Logger logger = LoggerFactory.getLogger("EdgeMicoJavaCallout");

    private static String ORG_PATH = "/organization/";
    private static String ENV_PATH= "/environment/";
    private static String URL_PATH= ORG_PATH+"{org}"+ENV_PATH+"{env}";

    /**
     * One Credential per callout instance, used for every request it handles.
     */
    private Credential credential = new Credential();


    public ExecutionResult execute(MessageContext messageContext, ExecutionContext executionContext) {

        String path = (String) messageContext.getVariable("request.path");
        String org, env;
        if (path != null) {
            int orgPos = path.indexOf(ORG_PATH);
            int envPos = path.indexOf(ENV_PATH);
            if (orgPos != -1 && envPos != -1) {
                String orgPath = path.substring(orgPos + ORG_PATH.length());
                // Tokens are taken by position: for
                // "/v1/organization/myorg/environment/prod/apps", orgPath is
                // "myorg/environment/prod/apps", so tokens[0] is "myorg" and tokens[2] is "prod".
                // The text of tokens[1] is not checked, and envPos only tests that the marker is
                // present.
                String tokens[] = orgPath.split("/");
                if (tokens.length < 3) {
                    messageContext.setVariable("apigee.edgemicro.authenicate", "false");
                    return ExecutionResult.SUCCESS;
                }
                org = tokens[0];
                env = tokens[2];
                // Org and env are stored even when authentication then fails.
                messageContext.setVariable("apigee.edgemicro.organization", org);
                messageContext.setVariable("apigee.edgemicro.environment", env);
                if (authenticate(org, env, messageContext)) {
                    messageContext.setVariable("apigee.edgemicro.authenicate", "true");
                } else {
                    messageContext.setVariable("apigee.edgemicro.authenicate", "false");
                }
                return ExecutionResult.SUCCESS;
            }

        }
        // A missing path or missing path markers also set the flag to "false", as does a path
        // with no env after the markers.
        messageContext.setVariable("apigee.edgemicro.authenicate", "false");
        return ExecutionResult.SUCCESS;
    }

    private boolean authenticate(String org, String env, MessageContext messageContext) {
        String auth = (String) messageContext.getVariable("request.header.Authorization");
        boolean valid = false ;
        // Only headers beginning "Basic" are tried; a missing header or any other scheme leaves
        // valid false.
        if (auth != null && auth.startsWith("Basic")) {
            String encoded = auth.substring("Basic".length());
            byte[] bytes = Base64.decodeBase64(encoded);
            // Decoded with the platform default charset.
            String credStr = new String(bytes);
            // the password itself may contain ':'
            String credAr[] = credStr.split(":", 2);
            // A decoded value with no colon gives one element and fails without a credential
            // lookup.
            if (credAr.length == 2) {
                valid = credential.validateCredentials(org, env, credAr[0],credAr[1], messageContext);
            }
        }
        return valid;
    }
}
