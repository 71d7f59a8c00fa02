/*
 * Publishes through Spring Cloud GCP's PubSubPublisherTemplate and runs callbacks with the MDC of
 * the thread that called publish. The map is captured before publishing, handed to
 * MdcUtil.propagete on the callback thread, and cleared afterwards.
 */
package com.meltatia.gcp.pubsub;

import com.google.cloud.spring.pubsub.core.publisher.PubSubPublisherTemplate;
import com.google.cloud.spring.pubsub.support.PublisherFactory;
import com.google.pubsub.v1.PubsubMessage;
import com.meltatia.mdc.MdcUtil;

import java.util.Map;
import java.util.Objects;

import org.slf4j.MDC;
import org.springframework.util.concurrent.ListenableFuture;
import org.springframework.util.concurrent.ListenableFutureCallback;

public class DefaultPubsubPublisher extends PubSubPublisherTemplate implements PubsubPublisher {

	public DefaultPubsubPublisher(PublisherFactory producerFactory) {
		super(producerFactory);
	}

	@Override
	public ListenableFuture<String> publish(String topic, PubsubMessage pubsubMessage) {
		return super.publish(topic, pubsubMessage);
	}
	@Override
	public void publish(String topic, PubsubMessage record, ListenableFutureCallback<String> callback) {
		// Captured before publish because the future's callback may run on another thread; it is
		// null when the MDC is empty.
		Map<String, String> mdc = MDC.getCopyOfContextMap();

		ListenableFuture<String> future = publish(topic, record);
		future.addCallback(new ListenableFutureCallback<String>() {
			@Override
			public void onSuccess(String result) {
				MdcUtil.propagete(mdc);
				try {
					callback.onSuccess(result);
				}
				finally {
					// Cleared in finally so this publish's context does not stay on the callback
					// thread, even if the callback throws.
					MDC.clear();
				}
			}
			@Override
			public void onFailure(Throwable ex) {
				MdcUtil.propagete(mdc);
				try {
					callback.onFailure(ex);
				}
				finally {
					if ( Objects.nonNull(mdc) ) {
						MDC.clear();
					}
				}
			}
		});
	}
}
