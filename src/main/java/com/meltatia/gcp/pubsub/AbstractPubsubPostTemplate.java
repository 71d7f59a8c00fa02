/*
 * Builds Pub/Sub publish requests from protobuf payloads and traces each one with OpenTracing
 * spans from the Bootstrap's tracer. The send overloads fill a PubsubPostSpec and pass it to the
 * single-argument send. The sendOneWay path packs the payload into an Any, writes the parent span
 * context into the message attributes, and keeps a child "pubsub-post" span open until the publish
 * callback fires. setBootstrap must run before any send or sendOneWay, since each calls
 * bootstrap.tracer().
 */
package com.meltatia.gcp.pubsub;

import com.google.cloud.spring.pubsub.support.PublisherFactory;
import com.google.protobuf.Any;
import com.google.protobuf.ByteString;
import com.google.protobuf.Message;
import com.google.protobuf.util.Timestamps;
import com.google.pubsub.v1.PubsubMessage;
import com.meltatia.annotations.NotInTransactionGuard;
import com.meltatia.boot.Bootstrap;
import com.meltatia.boot.BootstrapAware;
import com.meltatia.common.PlatformUtil;
import com.meltatia.dispatch.QueuePostSpec;
import com.meltatia.rpc.QueuePostTemplate;
import com.meltatia.rpc.WrappedQueuePost;

import io.netty.util.AsciiString;
import io.opentracing.Span;
import io.opentracing.Tracer;
import io.opentracing.propagation.Format;
import io.opentracing.propagation.TextMap;

import java.time.Duration;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.MDC;
import org.springframework.util.concurrent.ListenableFutureCallback;

public abstract class AbstractPubsubPostTemplate extends DefaultPubsubPublisher implements BootstrapAware, QueuePostTemplate<String> {
	protected Bootstrap bootstrap;

	protected final Supplier<Duration> defaultTimeout;

	protected AbstractPubsubPostTemplate(PublisherFactory producerFactory, Supplier<Duration> timeout) {
		super(producerFactory);
		defaultTimeout = Objects.requireNonNull(timeout);
	}

	@Override
	public void setBootstrap(Bootstrap bootstrap) {
		this.bootstrap = bootstrap;
	}
	@Override
	public WrappedQueuePost send(String destination, String replyTo, Message payload, AsciiString routingKey) {
		return send(destination, replyTo, payload, routingKey, defaultTimeout);
	}
	@Override
	public WrappedQueuePost send(String destination, String replyTo, Message payload, AsciiString routingKey, Supplier<Duration> timeout) {
		// The span is named after the payload's simple class name, so every send of one message
		// type shares an operation name.
		String operation = PlatformUtil.toLowerUnderscore(payload.getClass().getSimpleName());
		Span parentSpan = bootstrap.tracer().buildSpan(operation).start();
		return send(destination, parentSpan, replyTo, payload, routingKey, timeout);
	}
	@Override
	public WrappedQueuePost send(String destination, Span span, String replyTo, Message payload, AsciiString routingKey, Supplier<Duration> timeout) {
		// timeout.get() is read here, so later changes in the supplier do not affect this spec.
		PubsubPostSpec.Builder spec = PubsubPostSpec.newBuilder(timeout.get());
		// Each call gets a fresh random id; sendOneWay sets none and relies on the spec's
		// generated one.
		spec.setMessageId(UUID.randomUUID());
		spec.setTopic(destination);
		spec.setParentSpan(span);
		spec.setReplyTo(replyTo);
		spec.setPayload(payload);

		// isNotEmpty skips both a null key and a zero-length one, leaving the spec without a
		// routing key.
		if ( StringUtils.isNotEmpty(routingKey) ) {
			spec.setRoutingKey(routingKey);

			span.setTag("routingKey", routingKey.toString());
			// The MDC entry stays on the calling thread after this method returns.
			MDC.put("routingKey", routingKey.toString());
		}

		return send(spec.build());
	}
	public void sendOneWay(String destination, Message payload, AsciiString routingKey, ListenableFutureCallback<String> callback) {
		String operation = PlatformUtil.toLowerUnderscore(payload.getClass().getSimpleName());
		Span span = bootstrap.tracer().buildSpan(operation).start();

		PubsubPostSpec.Builder spec = PubsubPostSpec.newBuilder(defaultTimeout.get());
		spec.setTopic(destination);
		spec.setPayload(payload);
		spec.setParentSpan(span);

		// A null callback is left unset, so the spec's callback() is empty.
		if ( Objects.nonNull(callback) ) {
			spec.setCallback(callback);
		}
		if ( StringUtils.isNotEmpty(routingKey) ) {
			spec.setRoutingKey(routingKey);
		}
		sendOneWay(spec.build());
		// The root span covers the hand-off; its child post span ends when the publish completes.
		span.finish();
	}
	public void sendOneWay(String destination, Message payload, AsciiString routingKey) {
		// Both outcomes are ignored here, but failures are still logged by the LoggingCallback in
		// sendOneWay(spec).
		sendOneWay(destination, payload, routingKey, new ListenableFutureCallback<String>() {
			@Override
			public void onFailure(Throwable ex) {}
			@Override
			public void onSuccess(String result) {}
		});
	}
	@Override
	@NotInTransactionGuard
	public void sendOneWay(QueuePostSpec<String> spec) {
		// Any carries the payload's type URL with its bytes, and that URL also names the message
		// in the log callback.
		Any any = Any.pack(spec.payload());
		long now = System.currentTimeMillis();

		PubsubMessage.Builder recordb = PubsubMessage.newBuilder();
		recordb.setData(ByteString.copyFrom(any.toByteArray()));
		// now also serves as the start time for the latency that LoggingCallback logs.
		recordb.setPublishTime(Timestamps.fromMillis(now));
		if ( spec.routingKey().isPresent() ) {
			// The routing key becomes the Pub/Sub ordering key.
			recordb.setOrderingKey(spec.routingKey().get().toString());
		}

		String traceId = MDC.get("traceId");
		if ( Objects.nonNull(traceId) ) {
			recordb.putAttributes("traceId", traceId);
		}

		// Must come before recordb.build(), because span() adds the trace context as attributes on
		// this builder.
		final Span post = span(spec, recordb);
		publish(spec.topic(), recordb.build(), new LoggingCallback(any.getTypeUrl(), UUID.randomUUID(), spec.topic(), now) {
			@Override
			public void onSuccess(String result) {
				// The order is log, then end the post span, then the caller's callback, so the
				// span's duration leaves out the callback's work.
				super.onSuccess(result);
				post.finish(); // end of post span
				Optional<ListenableFutureCallback<String>> opt = spec.callback();
				if ( opt.isPresent() ) {
					opt.get().onSuccess(result);
				}
			}
			@Override
			public void onFailure(Throwable ex) {
				super.onFailure(ex);
				post.finish(); // end of post span
				Optional<ListenableFutureCallback<String>> opt = spec.callback();
				if ( opt.isPresent() ) {
					opt.get().onFailure(ex);
				}
			}
		});
	}

	/**
	 * Injection writes the parent span's context into the message attributes through put, then a
	 * "pubsub-post" child span is started that the caller must finish.
	 */
	protected Span span(QueuePostSpec<?> spec, final PubsubMessage.Builder recordBuilder) {
		Tracer tracer = bootstrap.tracer();
		tracer.inject(spec.parentSpan().context(), Format.Builtin.TEXT_MAP, new TextMap() {
			@Override
			public void put(String k, String v) {
				recordBuilder.putAttributes(k, v);
			}
			@Override
			public Iterator<Map.Entry<String, String>> iterator() {
				while (true) {}
			}
		});
		return tracer.buildSpan("pubsub-post").asChildOf(spec.parentSpan()).start();
	}
}
