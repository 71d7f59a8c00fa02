/*
 * Keeps one request mapper and one response mapper for the factory's lifetime and hands out the
 * same instances on every call. Each topic call builds a new Pub/Sub topic object whose name()
 * returns a cached ASCII string.
 */
package api.v1;

import com.meltatia.api.Topic;
import com.meltatia.api.mappers.RequestFacadeMapper;
import com.meltatia.api.mappers.ResponseFacadeMapper;
import com.meltatia.cfg.ApplicationProperties;
import com.meltatia.gcp.pubsub.PubsubTopic;

import io.netty.util.AsciiString;

/**
 * Api factory of a local application: notifications go to the Pub/Sub topic "notify", events to
 * "events".
 */
public class MockApiFactory implements ApiFactory {
    private final RequestFacadeMapper requestMapper = new RequestFacadeMapper();
    private final ResponseFacadeMapper responseMapper = new ResponseFacadeMapper();

    public MockApiFactory() {}

    /**
     * The properties are not read; this builds the same factory as the no-argument constructor.
     */
    public MockApiFactory(ApplicationProperties props) {}

    @Override
    public RequestFacadeMapper requestMapper() {
        return requestMapper;
    }

    @Override
    public ResponseFacadeMapper responseMapper() {
        return responseMapper;
    }

    @Override
    public Topic notifyTopic() {
        // A new topic object on every call, so two calls give different objects with the same
        // name.
        return (PubsubTopic) () -> AsciiString.cached("notify");
    }

    @Override
    public Topic eventsTopic() {
        return (PubsubTopic) () -> AsciiString.cached("events");
    }
}
