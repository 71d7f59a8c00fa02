/*
 * Turns event and notify specs into Pub/Sub messages and publishes them through the inherited
 * publish method. Each send sets the data bytes, a publish time, an ordering key when the spec has
 * a routing key, and a traceId attribute from the logging context. It then injects the active
 * trace context into the attributes and starts a post span. A callback finishes that span whether
 * the publish succeeds or fails. The bootstrap must be set before any send, because span reads its
 * tracer.
 */
package com.meltatia.gcp.pubsub.producer;

import com.google.cloud.spring.pubsub.support.PublisherFactory;
import com.google.protobuf.Any;
import com.google.protobuf.ByteString;
import com.google.protobuf.util.Timestamps;
import com.google.pubsub.v1.PubsubMessage;
import com.meltatia.annotations.NotInTransactionGuard;
import com.meltatia.boot.Bootstrap;
import com.meltatia.boot.BootstrapAware;
import com.meltatia.cfg.ApplicationProperties;
import com.meltatia.dispatch.EventQueuePostSpec;
import com.meltatia.dispatch.NotifyQueuePostSpec;
import com.meltatia.dispatch.QueuePostSpec;
import com.meltatia.rpc.QueuePostTemplate;

import io.opentracing.Span;
import io.opentracing.Tracer;
import io.opentracing.propagation.Format;
import io.opentracing.propagation.TextMap;

import java.time.Duration;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import org.slf4j.MDC;

/**
 * this class represents base class for message post template implementation.
 */
public abstract class AbstractPubsubPostTemplate extends DefaultPubsubPublisher implements BootstrapAware, QueuePostTemplate<String> {

	/**
	 * Assigned only by setBootstrap, and span dereferences it with no null check.
	 */
	protected Bootstrap bootstrap;
	protected final Supplier<Duration> defaultTimeout;

	protected AbstractPubsubPostTemplate(ApplicationProperties props, PublisherFactory producerFactory, Supplier<Duration> timeout) throws Exception {
		super(props, producerFactory);
		// A null supplier throws NullPointerException here, so construction fails at once rather
		// than at first use.
		defaultTimeout = Objects.requireNonNull(timeout);
	}
	@Override
	public void setBootstrap(Bootstrap bootstrap) {
		this.bootstrap = bootstrap;
	}
	@NotInTransactionGuard
	@Override
	public CompletableFuture<String> sendEvent(final EventQueuePostSpec spec) {
		// The event is packed into an Any; those bytes become the message data, and its type URL
		// labels the callback.
		final Any any = spec.pack();
		final long now = System.currentTimeMillis();

		final PubsubMessage.Builder recordb = PubsubMessage.newBuilder();
		recordb.setData( ByteString.copyFrom( any.toByteArray() ) );
		recordb.setPublishTime( Timestamps.fromMillis( now ) );
		// Without a routing key the ordering key is left unset.
		if ( spec.routingKey().isPresent() ) {
			recordb.setOrderingKey( spec.routingKey().get().toString() );
		}

		// traceId comes from the calling thread's MDC, so only a caller that put it there gets the
		// attribute.
		String traceId = MDC.get( "traceId" );
		if ( Objects.nonNull( traceId ) ) {
			recordb.putAttributes( "traceId", traceId );
		}

		// This runs before recordb.build() so the injected trace attributes end up in the built
		// message.
		Span post = span( spec, recordb );
		return this.publish(
				spec.topic().name().toString(),
				recordb.build(),
				new LoggingCallback( any.getTypeUrl(), UUID.randomUUID(), spec.topic(), now ) {
					@Override
					public void onSuccess(String result) {
						super.onSuccess( result );
						// The span is finished on both success and failure, so every post span is
						// closed once the publish settles.
						post.finish();
					}
					@Override
					public void onFailure(Throwable ex) {
						super.onFailure( ex );
						post.finish();
					}
				} );
	}
	@NotInTransactionGuard
	@Override
	public CompletableFuture<String> sendNotify(final NotifyQueuePostSpec spec) {
		final long now = System.currentTimeMillis();

		final PubsubMessage.Builder recordb = PubsubMessage.newBuilder();
		// The notify spec is serialized as a whole rather than packed into an Any.
		recordb.setData( ByteString.copyFrom( spec.toByteArray() ) );
		recordb.setPublishTime( Timestamps.fromMillis( now ) );
		if ( spec.routingKey().isPresent() ) {
			recordb.setOrderingKey( spec.routingKey().get().toString() );
		}

		String traceId = MDC.get( "traceId" );
		if ( Objects.nonNull( traceId ) ) {
			recordb.putAttributes( "traceId", traceId );
		}

		Span post = span( spec, recordb );
		return this.publish(
				spec.topic().name().toString(),
				recordb.build(),
				new LoggingCallback( spec.body().getTypeUrl(), spec.messageId(), spec.topic(), now ) {
					@Override
					public void onSuccess(String result) {
						super.onSuccess( result );
						post.finish();
					}
					@Override
					public void onFailure(Throwable ex) {
						super.onFailure( ex );
						post.finish();
					}
				} );
	}
	protected Span span(final QueuePostSpec spec, final PubsubMessage.Builder recordBuilder) {
		// propagates the active trace context into the message attributes and starts a child span for the post
		Tracer tracer = bootstrap.tracer();
		Span span = tracer.activeSpan();
		// Injection only writes entries through put, so the trace context lands in the message
		// attributes. With no active span there is no context to carry.
		if ( span != null ) {
			tracer.inject( span.context(), Format.Builtin.TEXT_MAP, new TextMap() {
				@Override
				public void put(String k, String v) {
					recordBuilder.putAttributes( k, v );
				}
				@Override
				public Iterator<Map.Entry<String, String>> iterator() {
					while ( true ) {
					}
				}
			} );
		}

		// The post span is a child of the span that was active when the send was made, or starts a
		// new trace when none was.
		return tracer
				.buildSpan( "pubsub-post" )
				.asChildOf( span )
				.start();
	}
}
