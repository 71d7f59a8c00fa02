/*
 * Parses a work unit's payload bytes as a ResponseWrapper and wraps it in a facade; malformed
 * bytes throw InvalidProtocolBufferException to the caller.
 */
package com.meltatia.api.mappers;

import api.v1.ResponseWrapper;

import com.google.protobuf.InvalidProtocolBufferException;
import com.meltatia.api.facade.ResponseWrapperFacade;
import com.meltatia.executor.WorkUnit;

public class ResponseFacadeMapper {
    public ResponseWrapperFacade unpack(WorkUnit unit) throws InvalidProtocolBufferException {
        return new ResponseWrapperFacade(ResponseWrapper.parseFrom(unit.payload()));
    }
}
