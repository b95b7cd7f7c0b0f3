/*
 * Accepts a POSTed JSON batch of analytics records and feeds each one to the analytics collector
 * for an org and environment. execute checks the verb, then publish starts the collector named org
 * + "__" + env if it is not running. parseJson walks the "records" array and hands each object to
 * publishOneMessage. That method keeps only fields already named in the gateway's own predefined
 * analytics data, normalizes timestamps and the status code, and collects the record. The counts
 * of accepted and rejected records become the JSON response body.
 */
package com.quavifen.edgemicro.javacallout;

import com.quavifen.analytics.CollectionService;
import com.quavifen.analytics.Collector;
import com.quavifen.analytics.CollectorContext;
import com.quavifen.analytics.collector.RequestData;
import com.quavifen.edgemicro.emfacade.Facade;
import com.quavifen.edgemicro.emfacade.FacadeFactory;
import com.quavifen.flow.execution.ExecutionResult;
import com.quavifen.flow.message.MessageContext;
import com.quavifen.kernel.service.ServiceLocator;
import com.quavifen.messaging.runtime.AnalyticsPredefinedVariablesPublisher;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AxPublisher {

    /**
     * Timestamp fields stored as longs when a record supplies them; a string primitive such as
     * "1700" is parsed by Gson into 1700.
     */
    static Set<String> longKeys = new HashSet<String>() ;

    static
    {
        longKeys.add("client_received_start_timestamp");
        longKeys.add("client_received_end_timestamp");

        longKeys.add("client_sent_start_timestamp");
        longKeys.add("client_sent_end_timestamp");

        longKeys.add("target_received_start_timestamp");
        longKeys.add("target_received_end_timestamp");

        longKeys.add("target_sent_start_timestamp");
        longKeys.add("target_sent_end_timestamp");

    }

    private static final String SEPARATOR = "__";
    static final Logger logger = LoggerFactory.getLogger("EdgeMicoJavaCallout");
    private  Facade facade = FacadeFactory.getFacade();

    public ExecutionResult execute(MessageContext messageContext, String org, String env) {

        logger.debug("**** AxPublisher start Execution **** ");

        // Runs first, so a non-POST request throws before the body is read or anything is
        // published.
        validate(messageContext);
        String content = (String)messageContext.getVariable("request.content");
        String result = publish(org, env, content, messageContext);

        // The counts JSON becomes the response body for every batch that parses.
        messageContext.setVariable("response.content", result);
        messageContext.setVariable("response.header.Content-Type", "application/json");

        logger.debug("**** AxPublisher result is " + result);
        return  ExecutionResult.SUCCESS;
    }

    private void validate(MessageContext messageContext) {
        String verb = (String)messageContext.getVariable("request.verb");
        if (!verb.equals("POST")) {
            throw  new RuntimeException("Invalid request expected POST");
        }
    }

    private String publish(String org, String env, String json, MessageContext messageContext) {

        CollectionService collectionService = (CollectionService)ServiceLocator.getInstance().findService("CollectionService");
        String qualifiedName = org +SEPARATOR+ env;
        // The collector is started on the first batch for this org and environment and reused
        // afterwards.
        boolean started = collectionService.started(qualifiedName);
        if (!started) {
            logger.info("**** AxPublisher Start Collecting for " + qualifiedName);
            CollectorContext collectorContext = new CollectorContext(qualifiedName, org, env);
            Map<String, String> connectionProperties = new HashMap<String, String>();
            collectorContext.setConnectionProperties(connectionProperties);

            Properties collectorProps = new Properties();
            collectorProps.setProperty("analytics.enabled", "true");
            collectorContext.enableAnalytics();
            collectorContext.setConnectionProperties(collectorProps);

            Collector collector = new Collector(collectorContext);
            collectionService.start(collector);
        }

        return parseJson(org, env, json, messageContext);
    }


    private String parseJson(String org, String env, String json, MessageContext messageContext) {
        int accepted =0;
        int rejected = 0 ;
        JsonParser parser = new JsonParser();
        // The body must be a JSON object; its records sit under the "records" key.
        JsonObject root = parser.parse(json).getAsJsonObject();
        JsonElement top = root.get("records");
        JsonArray array =null;

        // A missing or non-array "records" leaves array null, so the response reports zero
        // accepted and zero rejected.
        if(top instanceof JsonArray) {
            array = (JsonArray)top;
        }
        if (array != null) {
            int size = array.size();
            for(int i = 0 ; i!=  size; i++){
                JsonElement element = array.get(i);
                JsonObject obj = element.getAsJsonObject();
                Set<Map.Entry<String, JsonElement>> entries = obj.entrySet();
                boolean ok = publishOneMessage(entries , org, env, messageContext);
                if (ok) {
                    accepted++;
                }
            }
            // Every record that collect did not accept counts as rejected: 5 records with 3
            // accepted give {"accepted":3, "rejected": 2}.
            rejected = size - accepted;
        }

        return "{\"accepted\":"+accepted+", \"rejected\": "+rejected+"}";

    }

    private boolean publishOneMessage(Set<Map.Entry<String, JsonElement>> set, String org , String env, MessageContext messageContext){


        // map holds the gateway's predefined analytics data for this message and serves as the
        // list of allowed field names; axMap is the record actually collected.
        HashMap map = new HashMap() ;
        HashMap axMap = new HashMap() ;

        RequestData data = new RequestData(map);
        RequestData axData = new RequestData(axMap);

        AnalyticsPredefinedVariablesPublisher.populateMessageProcessorAnalyticsData(data, messageContext);

        axMap.put("organization", org);
        axMap.put("environment", env);
        // A new random UUID for each record, not for each batch.
        axMap.put("gateway_flow_id", UUID.randomUUID().toString());

        for (Map.Entry<String, JsonElement> entry : set) {
            String name = entry.getKey();
            JsonElement element = entry.getValue();
            // Only primitive values whose key the populated map already contains are kept;
            // objects, arrays, nulls and unknown keys are dropped silently.
            if(element.isJsonPrimitive() && map.containsKey(name)) {
                JsonPrimitive primitive = element.getAsJsonPrimitive();
                if (longKeys.contains(name)) {
                    // Timestamp keys skip the string branch, so map keeps the gateway's own value
                    // for them while axMap gets the record's value.
                    axMap.put(name,element.getAsLong() );
                }
                else  if (primitive.isString() ) {
                    // String values also overwrite map, which ensureField later reads as its
                    // fallback.
                    map.put(name, primitive.getAsString());
                    axMap.put(name, primitive.getAsString());
                } else if (primitive.isNumber()) {
                    axMap.put(name, primitive.getAsNumber());
                } else if (primitive.isBoolean()) {
                    axMap.put(name, primitive.getAsBoolean());
                }
            }
        }
        // If the record gave no value for these two timestamps, the gateway's own values from map
        // are used instead.
        ensureField("client_received_start_timestamp",map, axMap);
        ensureField("client_sent_end_timestamp",map, axMap);

        Object respCode = axMap.get("response_status_code");
        if (respCode != null) {
            // Normalized to text, so a numeric 200 and a string "200" both end up as "200".
            axMap.put("response_status_code", String.valueOf(respCode));
        }


        logger.debug("AxPublisher Raw Data "+axData);

        String qualifiedName = org +SEPARATOR+ env;
        CollectionService collectionService = (CollectionService)ServiceLocator.getInstance().findService("CollectionService");

        // The collector's boolean decides whether parseJson counts this record as accepted.
        return collectionService.collect(qualifiedName,axData);
    }

    void ensureField(String fieldName, Map<String, String> from, Map<String, String> to) {
        // Only fills a missing or null entry; a value the record supplied is kept.
        if (to.get(fieldName) == null) {
            to.put(fieldName, from.get(fieldName));
        }
    }
}
