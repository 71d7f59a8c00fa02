/*
 * Sends a request over Pub/Sub and returns a post that completes when the reply arrives. The
 * payload is packed into an Any inside a request wrapper. The wrapper's headers carry a fresh
 * message id and, when given, the reply topic. The routing key becomes the ordering key, and the
 * MDC trace id becomes an attribute. A tracing span named after the payload type is the parent of
 * a post span built by the base class, and the publish callback finishes both.
 */
package com.meltatia.gcp.pubsub.producer;

import api.v1.ApiFactory;
import api.v1.Headers;
import api.v1.RequestWrapper;

import com.google.cloud.spring.pubsub.support.PublisherFactory;
import com.google.protobuf.Any;
import com.google.protobuf.Message;
import com.google.protobuf.util.Timestamps;
import com.google.pubsub.v1.PubsubMessage;
import com.meltatia.annotations.NotInTransactionGuard;
import com.meltatia.api.Topic;
import com.meltatia.cfg.ApplicationProperties;
import com.meltatia.common.PlatformUtil;
import com.meltatia.dispatch.RequestQueuePostSpec;
import com.meltatia.rpc.DefaultRequestReplyMapper;
import com.meltatia.rpc.WrappedQueuePost;

import io.opentracing.Scope;
import io.opentracing.Span;
import io.opentracing.Tracer;

import java.time.Duration;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Supplier;

import org.slf4j.MDC;

/**
 * Sends requests over Pub/Sub: the payload goes in a request wrapper with a new message id and the
 * reply topic, the routing key becomes the ordering key, and the reply completes the returned post.
 */
public class PubsubPostTemplate extends AbstractPubsubPostTemplate {
	private final Tracer tracer;
	private final DefaultRequestReplyMapper mapper;

	public PubsubPostTemplate(
			ApplicationProperties props,
			Tracer tracer,
			ApiFactory apiFactory,
			DefaultRequestReplyMapper mapper,
			PublisherFactory publisherFactory,
			Supplier<Duration> timeout) throws Exception {
		super( props, publisherFactory, timeout );
		this.tracer = Objects.requireNonNull( tracer );
		this.mapper = Objects.requireNonNull( mapper );
	}
	@Override
	public WrappedQueuePost sendReq(Topic destination, Topic replyTo, Message payload) {
		// Wraps destination and payload into a spec and passes replyTo on.
		return sendReq( new RequestQueuePostSpec.RequestBuilder<>( payload ).setTopic( destination ).build(), replyTo );
	}
	@Override
	public WrappedQueuePost sendReq(RequestQueuePostSpec<?> spec) {
		// Without a reply topic the headers carry no replyTo.
		return sendReq( spec, null );
	}
	@NotInTransactionGuard
	protected WrappedQueuePost sendReq(RequestQueuePostSpec<?> spec, Topic replyTo) {
		final UUID messageId = PlatformUtil.randomUUID();
		final Any body = Any.pack( spec.payload() );
		final long now = System.currentTimeMillis();

		Headers.Builder headers = Headers.newBuilder().setMessageId( messageId.toString() );
		if ( Objects.nonNull( replyTo ) ) {
			headers.setReplyTo( replyTo.name().toString() );
		}
		final PubsubMessage.Builder recordb = PubsubMessage.newBuilder();
		recordb.setData( RequestWrapper.newBuilder().setHeaders( headers ).setBody( body ).build().toByteString() );
		recordb.setPublishTime( Timestamps.fromMillis( now ) );
		if ( spec.routingKey().isPresent() ) {
			// The ordering key is set only when the spec has a routing key.
			recordb.setOrderingKey( spec.routingKey().get().toString() );
		}
		String traceId = MDC.get( "traceId" );
		if ( Objects.nonNull( traceId ) ) {
			recordb.putAttributes( "traceId", traceId );
		}

		// The request's own span is the parent of the post span, whose context travels in the
		// attributes.
		Span request = tracer.buildSpan( PlatformUtil.toLowerUnderscore( body.getTypeUrl() ) ).start();
		Span post;
		try (Scope scope = tracer.activateSpan( request )) {
			// span() runs while the request span is active, so it takes that span as its parent.
			post = span( spec, recordb );
		}
		// Registered before publishing, so a fast reply finds its request.
		WrappedQueuePost reply = new WrappedQueuePost( mapper.register( messageId, defaultTimeout.get() ) );
		publish(
				spec.topic().name().toString(),
				recordb.build(),
				new LoggingCallback( body.getTypeUrl(), messageId, spec.topic(), now ) {
					@Override
					public void onSuccess(String result) {
						super.onSuccess( result );
						post.finish();
						request.finish();
					}
					@Override
					public void onFailure(Throwable ex) {
						super.onFailure( ex );
						post.finish();
						request.finish();
					}
				} );
		return reply;
	}
}
