package com.meltatia.boot;

/**
 * Implemented by beans that need the bootstrap; it is set before their init callbacks run.
 */
public interface BootstrapAware {
    /**
     * Called once per bean, before any of its init callbacks.
     */
    void setBootstrap(Bootstrap bootstrap);
}
