/*
 * Connects a Spring Integration SubscribableChannel to a MessageProcessor while this bean is
 * running. A LoggingHandler subclass is the subscriber, and its handleMessageInternal passes each
 * message to a ServiceActivatingHandler whose replies go to a silent NullChannel, so results are
 * dropped. Spring's bean callbacks are forwarded to the inner handlers, and start and stop
 * subscribe and unsubscribe the logging handler.
 */
package com.meltatia.gcp.pubsub;

import java.util.Objects;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanClassLoaderAware;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.SmartLifecycle;
import org.springframework.integration.channel.NullChannel;
import org.springframework.integration.handler.LoggingHandler;
import org.springframework.integration.handler.MessageProcessor;
import org.springframework.integration.handler.ServiceActivatingHandler;
import org.springframework.integration.support.management.ManageableLifecycle;
import org.springframework.messaging.Message;
import org.springframework.messaging.SubscribableChannel;

/**
 * special message consumer adopter for Spring Integration.
 */
public class PubsubChannel implements ManageableLifecycle, SmartLifecycle, InitializingBean, DisposableBean, BeanFactoryAware, ApplicationContextAware, BeanClassLoaderAware {
	private final SubscribableChannel channel;
	private final ServiceActivatingHandler activator;
	private final LoggingHandler loggingHandler;
	private boolean running;

	public PubsubChannel(SubscribableChannel channel, MessageProcessor<Object> messageProcessor) {
		this.channel = Objects.requireNonNull(channel);

		// Any reply from the processor ends here, and with logging off, discarded replies leave no
		// log lines.
		NullChannel nullChannel = new NullChannel();
		nullChannel.setLoggingEnabled(false);

		activator = new ServiceActivatingHandler(messageProcessor);
		// Lets the processor return null without the activator raising an error.
		activator.setRequiresReply(false);
		activator.setLoggingEnabled(false);
		activator.setOutputChannel(nullChannel);

		loggingHandler = new LoggingHandler(LoggingHandler.Level.DEBUG) {
			@Override
			protected void handleMessageInternal(Message<?> message) {
				// Replaces the handler's own message handling, so each message goes straight to
				// the activator.
				activator.handleMessage(message);
			}
		};
	}
	/*
	 * bean lifecycle callbacks
	 */
	@Override
	public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
		activator.setBeanFactory(beanFactory);
		loggingHandler.setBeanFactory(beanFactory);
	}
	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		activator.setApplicationContext(applicationContext);
		loggingHandler.setApplicationContext(applicationContext);
	}
	@Override
	public void setBeanClassLoader(ClassLoader classLoader) {
		activator.setBeanClassLoader(classLoader);
	}
	@Override
	public void afterPropertiesSet() throws Exception {
		// Spring runs this before start, so both handlers are initialised before the first message
		// can arrive.
		activator.afterPropertiesSet();
		loggingHandler.afterPropertiesSet();
	}
	@Override
	public void destroy() throws Exception {
		activator.destroy();
		loggingHandler.destroy();
	}

	/*
	 * lifecycle callbacks
	 */

	@Override
	public void start() {
		// From here on, each message sent to the channel runs the processor on the sending side of
		// the channel's dispatch.
		channel.subscribe(loggingHandler);
		running = true;
	}
	@Override
	public void stop() {
		channel.unsubscribe(loggingHandler);
		// running only tracks the subscription and is what isRunning reports.
		running = false;
	}

	@Override
	public boolean isRunning() {
		return running;
	}
}
