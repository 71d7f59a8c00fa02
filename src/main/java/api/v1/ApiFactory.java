package api.v1;

import com.meltatia.api.Topic;
import com.meltatia.api.mappers.RequestFacadeMapper;
import com.meltatia.api.mappers.ResponseFacadeMapper;

/**
 * The API's wire mappers and the topics that notifications and events go to.
 */
public interface ApiFactory {
    /**
     * The mappers that turn a work unit's payload into request and response facades.
     */
    RequestFacadeMapper requestMapper();

    ResponseFacadeMapper responseMapper();

    /**
     * Topic that handlers' notifications are published to.
     */
    Topic notifyTopic();

    Topic eventsTopic();
}
