/*
 * Declares telemetry publishing settings as static property handles, each bound by its annotation
 * to a key, a string default and requiresRestart=true. Four global settings cover the agent host
 * and UDP port, a master on/off switch and the publish queue size. Five event families follow
 * (message handling, request round trip, queued agent handling, queued agent dropped and web API
 * invocation), and each has the same five settings: an enabled toggle, a publish-zero toggle, a
 * sample rate N, an aggregation interval in seconds and a publish method. The class only declares
 * the handles, and the property library reads their values.
 */
package com.renrilin.telemetry;

import com.renrilin.telemetry.publish.PublishMethod;
import com.renrilin.utils.properties.BooleanProperty;
import com.renrilin.utils.properties.EnumProperty;
import com.renrilin.utils.properties.IntProperty;
import com.renrilin.utils.properties.Property;
import com.renrilin.utils.properties.PropertyContainer;
import com.renrilin.utils.properties.PropertyDescription;
import com.renrilin.utils.properties.StringProperty;
import com.renrilin.utils.properties.TimeProperty;

import java.util.concurrent.TimeUnit;

/**
 * Configuration properties for core telemetry publishing.
 */
@PropertyContainer
public class CoreTelemetryConfig {

	/**
	 * Defaults to localhost, so the agent is expected on the same machine unless the key is set;
	 * together with the port at the next field it gives the address telemetry is sent to.
	 */
	@Property(name="c42.core.telemetry.agent.hostname", defaultValue="localhost", requiresRestart=true)
	@PropertyDescription("Host name for the agent accepting telemetry data")
	public static final StringProperty AGENT_HOSTNAME = StringProperty.create();

	/**
	 * Every default in this class is written as a string in the annotation, so this one must stay
	 * text that parses as an int, here 8092.
	 */
	@Property(name="c42.core.telemetry.agent.udp.port", defaultValue="8092", requiresRestart=true)
	@PropertyDescription("UDP listening port for the agent accepting telemetry data")
	public static final IntProperty AGENT_UDP_PORT = IntProperty.create();

	/**
	 * The master switch defaults to false, so nothing is published out of the box. Each per-family
	 * enabled toggle below defaults to true, so setting only this key to true turns on all five
	 * families.
	 */
	@Property(name="c42.core.telemetry.on", defaultValue="false", requiresRestart=true)
	@PropertyDescription("Controls whether or not events are published. False means events are not published.")
	public static final BooleanProperty ENABLED = BooleanProperty.create();

	/**
	 * Caps the buffer between the app and the network at 10000 events by default; since it
	 * requires a restart, a new size only applies from the next start.
	 */
	@Property(name="c42.core.telemetry.publish.queue.size", defaultValue="10000", requiresRestart=true)
	@PropertyDescription("Controls the size of the queue sitting between the App and the network for publishing events")
	public static final IntProperty PUBLISHER_QUEUE_SIZE = IntProperty.create();

	/**
	 * Begins the message handling family; the next four fields follow the order publish-zero,
	 * sample, aggregation interval, method, the same order used by the next three families.
	 */
	@Property(name="c42.core.telemetry.messaging.handling.event.enabled", defaultValue="true", requiresRestart=true)
	@PropertyDescription("Toggles whether or not we should publish events for message handling times on either TLS or NIO")
	public static final BooleanProperty MESSAGE_HANDLING_ENABLED = BooleanProperty.create();

	/**
	 * True by default, so an aggregation interval in which no events were counted is still
	 * reported as a zero count rather than skipped.
	 */
	@Property(name="c42.core.telemetry.messaging.handling.event.publish.zero", defaultValue="true", requiresRestart=true)
	@PropertyDescription("Toggles whether or not we should publish message handling events with an aggregation count of zero")
	public static final BooleanProperty MESSAGE_HANDLING_PUBLISH_ZERO = BooleanProperty.create();

	/**
	 * With the default 10, one event in ten is published, so 100 events yield 10 published; 0
	 * publishes every event, so 0 and 1 give the same result.
	 */
	@Property(name="c42.core.telemetry.messaging.handling.event.sample", defaultValue="10", requiresRestart=true)
	@PropertyDescription("Only publish every Nth message handling event where N is the value of this property. A value of 0 indicates we should publish every event.")
	public static final IntProperty MESSAGE_HANDLING_SAMPLE_RATE = IntProperty.create();

	/**
	 * The seconds unit passed to TimeProperty.create gives the meaning of the default "30": stats
	 * are gathered for 30 seconds and published once at the end of each interval.
	 */
	@Property(name="c42.core.telemetry.messaging.handling.event.agg.sec", defaultValue="30", requiresRestart=true)
	@PropertyDescription("Interval between publishing aggregated stats for message handling.  Stats are collected for the events during the interval, but only published on the interval.")
	public static final TimeProperty MESSAGE_HANDLING_AGGREGATION_INTERVAL_SEC = TimeProperty.create(TimeUnit.SECONDS);

	/**
	 * The default "AGGREGATE" is read through EnumProperty for PublishMethod, so it must match a
	 * constant name in that enum; the description lists ALL, SAMPLING and AGGREGATE.
	 */
	@Property(name="c42.core.telemetry.messaging.handling.event.publish.method", defaultValue="AGGREGATE", requiresRestart=true)
	@PropertyDescription("The publish method for message handing events (ALL,SAMPLING,AGGREGATE)")
	public static final EnumProperty<PublishMethod> MESSAGE_HANDLING_PUBLISH_METHOD = EnumProperty.forEnum(PublishMethod.class);

	/**
	 * Begins the request round trip family, which uses the same five settings as message handling
	 * under the request.rtt key prefix.
	 */
	@Property(name="c42.core.telemetry.messaging.request.rtt.event.enabled", defaultValue="true", requiresRestart=true)
	@PropertyDescription("Toggles whether or not we should publish events for request/response round trip times")
	public static final BooleanProperty REQUEST_ROUND_TRIP_TIME = BooleanProperty.create();

	@Property(name="c42.core.telemetry.messaging.request.rtt.event.publish.zero", defaultValue="true", requiresRestart=true)
	@PropertyDescription("Toggles whether or not we should publish request round trip events with an aggregation count of zero")
	public static final BooleanProperty REQUEST_ROUND_TRIP_TIME_PUBLISH_ZERO = BooleanProperty.create();

	/**
	 * Sampled more densely than message handling: the default 5 publishes one in five round trip
	 * events, so 50 events yield 10.
	 */
	@Property(name="c42.core.telemetry.messaging.request.rtt.event.sample", defaultValue="5", requiresRestart=true)
	@PropertyDescription("Only publish every Nth request round trip event where N is the value of this property. A value of 0 indicates we should publish every event.")
	public static final IntProperty REQUEST_ROUND_TRIP_TIME_SAMPLE_RATE = IntProperty.create();

	@Property(name="c42.core.telemetry.messaging.request.rtt.event.agg.sec", defaultValue="30", requiresRestart=true)
	@PropertyDescription("Interval between publishing aggregated stats for request round trip events.  Stats are collected for the events during the interval, but only published on the interval.")
	public static final TimeProperty REQUEST_ROUND_TRIP_TIME_AGGREGATION_INTERVAL_SEC = TimeProperty.create(TimeUnit.SECONDS);

	/**
	 * Uses AGGREGATE like the two queued agent families after it, so by default round trip times
	 * are reported as 30 second summaries.
	 */
	@Property(name="c42.core.telemetry.messaging.request.rtt.event.publish.method", defaultValue="AGGREGATE", requiresRestart=true)
	@PropertyDescription("The publish method for request round trip events (ALL,SAMPLING,AGGREGATE)")
	public static final EnumProperty<PublishMethod> REQUEST_ROUND_TRIP_TIME_PUBLISH_METHOD = EnumProperty.forEnum(PublishMethod.class);

	/**
	 * Begins the queued agent handling family. Its method key at the end drops the event segment
	 * that the other keys in this family use.
	 */
	@Property(name="c42.core.telemetry.messaging.queued.agent.handling.event.enabled", defaultValue="true", requiresRestart=true)
	@PropertyDescription("Toggles whether or not we should publish events for queued agent handling times")
	public static final BooleanProperty QUEUED_AGENT_HANDLING = BooleanProperty.create();

	@Property(name="c42.core.telemetry.messaging.queued.agent.handling.event.publish.zero", defaultValue="true", requiresRestart=true)
	@PropertyDescription("Toggles whether or not we should publish queued agent handling events with an aggregation count of zero")
	public static final BooleanProperty QUEUED_AGENT_HANDLING_PUBLISH_ZERO = BooleanProperty.create();

	/**
	 * Same default of 10 as message handling: one queued handling event in ten is published.
	 */
	@Property(name="c42.core.telemetry.messaging.queued.agent.handling.event.sample", defaultValue="10", requiresRestart=true)
	@PropertyDescription("Only publish every Nth queued agent handling event where N is the value of this property. A value of 0 indicates we should publish every event.")
	public static final IntProperty QUEUED_AGENT_HANDLING_SAMPLE_RATE = IntProperty.create();

	@Property(name="c42.core.telemetry.messaging.queued.agent.handling.event.agg.sec", defaultValue="30", requiresRestart=true)
	@PropertyDescription("Interval between publishing aggregated stats for queued agent handling events.  Stats are collected for the events during the interval, but only published on the interval.")
	public static final TimeProperty QUEUED_AGENT_HANDLING_AGGREGATION_INTERVAL_SEC = TimeProperty.create(TimeUnit.SECONDS);

	@Property(name="c42.core.telemetry.messaging.queued.agent.handling.publish.method", defaultValue="AGGREGATE", requiresRestart=true)
	@PropertyDescription("The publish method for queud agent handling events (ALL,SAMPLING,AGGREGATE)")
	public static final EnumProperty<PublishMethod> QUEUED_AGENT_HANDLING_PUBLISH_METHOD = EnumProperty.forEnum(PublishMethod.class);

	/**
	 * Begins the queued agent dropped family, which counts dropped messages rather than timing
	 * them.
	 */
	@Property(name="c42.core.telemetry.messaging.queued.agent.dropped.event.enabled", defaultValue="true", requiresRestart=true)
	@PropertyDescription("Toggles whether or not we should publish events for queued agent dropped messages")
	public static final BooleanProperty QUEUED_AGENT_DROPPED = BooleanProperty.create();

	@Property(name="c42.core.telemetry.messaging.queued.agent.dropped.event.publish.zero", defaultValue="true", requiresRestart=true)
	@PropertyDescription("Toggles whether or not we should publish queued agent dropped events with an aggregation count of zero")
	public static final BooleanProperty QUEUED_AGENT_DROPPED_PUBLISH_ZERO = BooleanProperty.create();

	/**
	 * Defaults to 0, so no dropped message event is sampled away; each one is counted when
	 * sampling applies.
	 */
	@Property(name="c42.core.telemetry.messaging.queued.agent.dropped.event.sample", defaultValue="0", requiresRestart=true)
	@PropertyDescription("Only publish every Nth queud agent dropped event where N is the value of this property. A value of 0 indicates we should publish every event.")
	public static final IntProperty QUEUED_AGENT_DROPPED_SAMPLE_RATE = IntProperty.create();

	@Property(name="c42.core.telemetry.messaging.queued.agent.dropped.event.agg.sec", defaultValue="30", requiresRestart=true)
	@PropertyDescription("Interval between publishing aggregated stats for queued agent dropped events.  Stats are collected for the events during the interval, but only published on the interval.")
	public static final TimeProperty QUEUED_AGENT_DROPPED_AGGREGATION_INTERVAL_SEC = TimeProperty.create(TimeUnit.SECONDS);

	/**
	 * As with queued handling, this method key has no event segment, so a configuration file must
	 * use the exact name shown.
	 */
	@Property(name="c42.core.telemetry.messaging.queued.agent.dropped.publish.method", defaultValue="AGGREGATE", requiresRestart=true)
	@PropertyDescription("The publish method for queued agent dropped events (ALL,SAMPLING,AGGREGATE)")
	public static final EnumProperty<PublishMethod> QUEUED_AGENT_DROPPED_PUBLISH_METHOD = EnumProperty.forEnum(PublishMethod.class);

	/**
	 * The web API family lists its method first, and it is the only family that defaults to ALL,
	 * so by default each invocation is published on its own rather than summarized.
	 */
	@Property(name="c42.core.telemetry.rest.web.api.invocation.publish.method", defaultValue="ALL", requiresRestart=true)
	@PropertyDescription("The publish method for web api invocations (ALL,SAMPLING,AGGREGATE)")
	public static final EnumProperty<PublishMethod> WEB_API_INVOCATION_PUBLISH_METHOD = EnumProperty.forEnum(PublishMethod.class);

	/**
	 * Like the other family toggles this defaults to true, but it has no effect while the master
	 * switch stays false.
	 */
	@Property(name="c42.core.telemetry.rest.web.api.invocation.event.enabled", defaultValue="true", requiresRestart=true)
	@PropertyDescription("Toggles whether or not we should publish events for web api invocation messages")
	public static final BooleanProperty WEB_API_INVOCATION = BooleanProperty.create();

	@Property(name="c42.core.telemetry.rest.web.api.invocation.event.publish.zero", defaultValue="true", requiresRestart=true)
	@PropertyDescription("Toggles whether or not we should publish web api invocation events with an aggregation count of zero")
	public static final BooleanProperty WEB_API_INVOCATION_PUBLISH_ZERO = BooleanProperty.create();

	/**
	 * Default 0 means every invocation event is published, which matches the ALL method default
	 * above.
	 */
	@Property(name="c42.core.telemetry.rest.web.api.invocation.event.sample", defaultValue="0", requiresRestart=true)
	@PropertyDescription("Only publish every Nth web api invocation event where N is the value of this property. A value of 0 indicates we should publish every event.")
	public static final IntProperty WEB_API_INVOCATION_SAMPLE_RATE = IntProperty.create();

	/**
	 * The last family setting; it uses the same 30 second default and seconds unit as the other
	 * four aggregation intervals.
	 */
	@Property(name="c42.core.telemetry.rest.web.api.invocation.event.agg.sec", defaultValue="30", requiresRestart=true)
	@PropertyDescription("Interval between publishing aggregated stats for web api invocation events.  Stats are collected for the events during the interval, but only published on the interval.")
	public static final TimeProperty WEB_API_INVOCATION_AGGREGATION_INTERVAL_SEC = TimeProperty.create(TimeUnit.SECONDS);

}
