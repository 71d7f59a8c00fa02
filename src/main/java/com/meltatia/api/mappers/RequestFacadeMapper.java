/*
 * Parses a work unit's payload bytes as a RequestWrapper and wraps it in a facade; malformed bytes
 * throw InvalidProtocolBufferException to the caller.
 */
package com.meltatia.api.mappers;

import api.v1.RequestWrapper;

import com.google.protobuf.InvalidProtocolBufferException;
import com.meltatia.api.facade.RequestWrapperFacade;
import com.meltatia.executor.WorkUnit;

public class RequestFacadeMapper {
    public RequestWrapperFacade unpack(WorkUnit unit) throws InvalidProtocolBufferException {
        return new RequestWrapperFacade(RequestWrapper.parseFrom(unit.payload()));
    }
}
