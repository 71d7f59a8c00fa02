/*
 * Holds the platform services itself and passes them to Spring through an initializer, so they
 * exist before any configuration class is processed. The cloud, meter registry and tracer are
 * created together with the bootstrap, and every context it starts shares them. run() starts a new
 * context on each call and keeps the latest one for shutdown(). Beans that implement
 * BootstrapAware get this instance from a post-processor before their init callbacks run.
 */
package com.meltatia.boot;

import com.meltatia.cfg.ApplicationConfig;
import com.meltatia.cfg.ApplicationProperties;
import com.meltatia.ups.RawServiceInfo;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.simple.SimpleMeterRegistry;
import io.opentracing.Tracer;
import io.opentracing.mock.MockTracer;

import java.util.Objects;

import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.boot.Banner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.WebApplicationType;
import org.springframework.cloud.DynamicCloud;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.env.PropertySource;

/**
 * Runs the given configurations as a non-web Spring Boot application with the platform beans
 * (properties, config, bootstrap, cloud services, meter registry, tracer) registered up front.
 */
public class SimpleBootstrap implements Bootstrap {
    private final ApplicationProperties props;
    private final Class<?>[] configs;
    private final DynamicCloud cloud = new DynamicCloud();
    private final MeterRegistry meterRegistry = new SimpleMeterRegistry();
    /**
     * The MockTracer keeps finished spans in memory, and the TEXT_MAP propagator carries span
     * context as text key/value pairs.
     */
    private final Tracer tracer = new MockTracer(MockTracer.Propagator.TEXT_MAP);
    private ConfigurableApplicationContext context;

    public SimpleBootstrap(ApplicationProperties props, Class<?>... configs) {
        this.props = Objects.requireNonNull(props);
        // The array is kept as given, not copied, and run() passes it to SpringApplication as the
        // primary sources.
        this.configs = configs;
    }

    @Override
    public ApplicationProperties props() {
        return props;
    }

    @Override
    public ApplicationConfig cfg() {
        return props.cfg();
    }

    @Override
    public Tracer tracer() {
        return tracer;
    }

    @Override
    public MeterRegistry meterRegistry() {
        return meterRegistry;
    }

    @Override
    public void addUps(RawServiceInfo service) {
        // The same cloud instance is registered as the "cloud" bean in run(), so services added
        // here are reachable through that bean.
        cloud.add(service);
    }

    @Override
    public ConfigurableApplicationContext run(String[] args) {
        SpringApplication app = new SpringApplication(configs);
        app.setWebApplicationType(WebApplicationType.NONE);
        app.setBannerMode(Banner.Mode.OFF);
        // A bean definition with a name that is already taken replaces the earlier one instead of
        // failing startup.
        app.setAllowBeanDefinitionOverriding(true);
        // With no JVM shutdown hook, the context is closed by shutdown() or by whoever holds the
        // returned context.
        app.setRegisterShutdownHook(false);
        // Runs before the context refreshes, so the property source and singletons below are in
        // place when the configuration classes are processed.
        app.addInitializers(ctx -> {
            // ${...} placeholders resolve from the live configuration.
            ctx.getEnvironment().getPropertySources().addFirst(new PropertySource<>("cfg", cfg()) {
                @Override
                public Object getProperty(String name) {
                    // Returns null for an unset key, so Spring falls through to later sources;
                    // addFirst lets a set value win over system properties and environment
                    // variables.
                    return getSource().getRawProperty(name);
                }
            });
            ConfigurableListableBeanFactory beanFactory = ctx.getBeanFactory();
            // These instances are registered already built, so the BeanPostProcessor below is
            // never applied to them.
            beanFactory.registerSingleton("applicationProperties", props);
            beanFactory.registerSingleton("applicationConfig", cfg());
            beanFactory.registerSingleton("bootstrap", this);
            beanFactory.registerSingleton("cloud", cloud);
            beanFactory.registerSingleton("meterRegistry", meterRegistry);
            beanFactory.registerSingleton("tracer", tracer);
            beanFactory.addBeanPostProcessor(new BeanPostProcessor() {
                @Override
                public Object postProcessBeforeInitialization(Object bean, String beanName) {
                    if (bean instanceof BootstrapAware aware) {
                        aware.setBootstrap(SimpleBootstrap.this);
                    }
                    return bean;
                }
            });
        });
        // Replaces the kept reference; a context from an earlier run() call is not closed here.
        context = app.run(args);
        return context;
    }

    @Override
    public void shutdown() {
        // Before run() there is no context, so shutdown() does nothing.
        if (context != null) {
            context.close();
        }
    }
}
