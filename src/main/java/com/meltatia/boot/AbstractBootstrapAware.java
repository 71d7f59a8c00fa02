/*
 * A base for beans that receive the bootstrap; the field stays null until setBootstrap is called,
 * and the logger is named after the concrete subclass.
 */
package com.meltatia.boot;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractBootstrapAware implements BootstrapAware {
    protected final Logger logger = LoggerFactory.getLogger(getClass());
    protected Bootstrap bootstrap;

    @Override
    public void setBootstrap(Bootstrap bootstrap) {
        this.bootstrap = bootstrap;
    }
}
