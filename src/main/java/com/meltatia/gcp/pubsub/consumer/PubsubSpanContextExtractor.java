/*
 * Presents a Pub/Sub work unit's message attributes as an OpenTracing TextMap, so a tracer can
 * read an incoming span context from them. It only supports reading: put drops its key and value,
 * and the record itself is never changed.
 */
package com.meltatia.gcp.pubsub.consumer;

import com.google.common.collect.ImmutableMap;
import com.meltatia.gcp.pubsub.PubsubWorkUnit;

import io.opentracing.propagation.TextMap;

import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

public class PubsubSpanContextExtractor implements TextMap {
  private final PubsubWorkUnit record;

  public PubsubSpanContextExtractor(PubsubWorkUnit record) {
    this.record = Objects.requireNonNull(record);
  }

  @Override
  public Iterator<Map.Entry<String, String>> iterator() {
    // Each call copies the attributes into a fresh immutable snapshot, so removing through the
    // returned iterator can't alter the record's attributes.
    ImmutableMap.Builder<String, String> b = ImmutableMap.builder();
    for ( Map.Entry<String, String> entry : record.attributes().entrySet() )
      b.put(entry.getKey(), entry.getValue());
    return b.build().entrySet().iterator();
  }

  @Override
  public void put(String key, String value) {}
}
