// An in-memory Pub/Sub gRPC server used by the tests instead of the Pub/Sub emulator container
// (Docker is not available). Own code, written from what the callers need: topics,
// subscriptions, publish, streaming and unary pull, acks, ack deadlines, ordering keys and
// dead-letter topics, all held in memory.
package com.meltatia.stubs.pubsub;

import com.google.protobuf.Empty;
import com.google.protobuf.FieldMask;
import com.google.protobuf.Timestamp;
import com.google.protobuf.util.FieldMaskUtil;
import com.google.pubsub.v1.*;
import io.grpc.Server;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.stub.ServerCallStreamObserver;
import io.grpc.stub.StreamObserver;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Instant;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

/** Pub/Sub on 127.0.0.1, ephemeral port. All state is under one lock; every stream send goes out
 *  from one single-threaded executor, whose periodic tick also expires ack deadlines. */
public final class InMemoryPubsubServer implements AutoCloseable {
    private static final int DEFAULT_ACK_DEADLINE_SECONDS = 10;
    private static final int DEFAULT_MAX_DELIVERY_ATTEMPTS = 5;
    private static final long PULL_WAIT_MILLIS = 1000;
    private static final long TICK_MILLIS = 50;

    private final Object lock = new Object();
    private final Map<String, Topic> topics = new HashMap<>();
    private final Map<String, Sub> subs = new HashMap<>();
    private final Map<String, Msg> byAckId = new HashMap<>();
    private final AtomicBoolean pumpQueued = new AtomicBoolean();
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "in-memory-pubsub");
        t.setDaemon(true);
        return t;
    });
    private long messageSeq;
    private long ackSeq;
    private Server server;

    /** Starts listening on 127.0.0.1 with an ephemeral port; returns this server. */
    public synchronized InMemoryPubsubServer start() throws IOException {
        if (server != null) {
            throw new IllegalStateException("already started");
        }
        server = NettyServerBuilder.forAddress(new InetSocketAddress("127.0.0.1", 0))
                .addService(new PublisherService()).addService(new SubscriberService())
                .maxInboundMessageSize(20 << 20)
                .permitKeepAliveTime(1, TimeUnit.SECONDS).permitKeepAliveWithoutCalls(true)
                .build().start();
        executor.scheduleWithFixedDelay(this::pump, TICK_MILLIS, TICK_MILLIS, TimeUnit.MILLISECONDS);
        return this;
    }

    public synchronized int port() {
        if (server == null) {
            throw new IllegalStateException("not started");
        }
        return server.getPort();
    }

    /** The plaintext endpoint, "127.0.0.1:port". */
    public String endpoint() {
        return "127.0.0.1:" + port();
    }

    /** Stops the server at once, ending open calls, and stops the executor. */
    @Override
    public synchronized void close() {
        if (server != null) {
            server.shutdownNow();
        }
        executor.shutdownNow();
    }

    // ---- state ----

    private static final class Sub {
        Subscription config;
        final Set<Msg> messages = new LinkedHashSet<>(); // publish order, deliverable or outstanding
        final List<Stream> streams = new ArrayList<>();
        int nextStream;

        Sub(Subscription config) {
            this.config = config;
        }

        int maxDeliveryAttempts() {
            int n = config.getDeadLetterPolicy().getMaxDeliveryAttempts();
            return n > 0 ? n : DEFAULT_MAX_DELIVERY_ATTEMPTS;
        }

        StreamingPullResponse.SubscriptionProperties properties() {
            return StreamingPullResponse.SubscriptionProperties.newBuilder()
                    .setMessageOrderingEnabled(config.getEnableMessageOrdering())
                    .setExactlyOnceDeliveryEnabled(config.getEnableExactlyOnceDelivery())
                    .build();
        }
    }

    private static final class Msg {
        final Sub sub;
        final PubsubMessage message;
        final List<String> ackIds = new ArrayList<>();
        String ackId; // of the latest delivery
        int attempts;
        long deadline; // epoch millis while outstanding, 0 while deliverable
        Stream owner; // the stream it was last sent on, null for unary pull

        Msg(Sub sub, PubsubMessage message) {
            this.sub = sub;
            this.message = message;
        }
    }

    private static final class Stream {
        ServerCallStreamObserver<StreamingPullResponse> out;
        Sub sub;
        int deadlineSeconds;
        int maxOutstanding;
        int outstanding;
        boolean closed;

        boolean hasRoom() {
            return !closed && (maxOutstanding <= 0 || outstanding < maxOutstanding);
        }
    }

    // ---- core, all called with the lock held ----

    private Topic topic(String name) {
        return found(topics.get(name), "Topic", name);
    }

    private Sub sub(String name) {
        return found(subs.get(name), "Subscription", name);
    }

    private static <T> T found(T value, String kind, String name) {
        if (value == null) {
            throw Status.NOT_FOUND.withDescription(kind + " not found: " + name).asRuntimeException();
        }
        return value;
    }

    private List<String> publishLocked(String topicName, List<PubsubMessage> messages) {
        topic(topicName);
        Instant now = Instant.now();
        Timestamp publishTime = Timestamp.newBuilder()
                .setSeconds(now.getEpochSecond()).setNanos(now.getNano()).build();
        List<String> ids = new ArrayList<>();
        for (PubsubMessage m : messages) {
            String id = Long.toString(++messageSeq);
            PubsubMessage stored = m.toBuilder().setMessageId(id).setPublishTime(publishTime).build();
            for (Sub s : subs.values()) {
                if (s.config.getTopic().equals(topicName)) {
                    s.messages.add(new Msg(s, stored));
                }
            }
            ids.add(id);
        }
        changed();
        return ids;
    }

    private static Subscription withDefaults(Subscription.Builder config) {
        if (config.getAckDeadlineSeconds() <= 0) {
            config.setAckDeadlineSeconds(DEFAULT_ACK_DEADLINE_SECONDS);
        }
        return config.build();
    }

    /** Wakes waiting pulls and queues a pump. */
    private void changed() {
        lock.notifyAll();
        schedulePump();
    }

    /** Messages that may go out now, in publish order; a key's later messages wait for its first. */
    private static List<Msg> deliverable(Sub sub) {
        List<Msg> result = new ArrayList<>();
        Set<String> seenKeys = new HashSet<>();
        boolean ordered = sub.config.getEnableMessageOrdering();
        for (Msg m : sub.messages) {
            String key = ordered ? m.message.getOrderingKey() : "";
            if (!key.isEmpty() && !seenKeys.add(key)) {
                continue;
            }
            if (m.deadline == 0) {
                result.add(m);
            }
        }
        return result;
    }

    /** Hands out one delivery with a fresh ack id, or dead-letters the message and returns null. */
    private ReceivedMessage deliver(Msg m, Stream owner, int deadlineSeconds, long now) {
        Sub sub = m.sub;
        boolean deadLettering = sub.config.hasDeadLetterPolicy();
        if (deadLettering && m.attempts >= sub.maxDeliveryAttempts()) {
            remove(m);
            String target = sub.config.getDeadLetterPolicy().getDeadLetterTopic();
            if (topics.containsKey(target)) {
                publishLocked(target, List.of(m.message.toBuilder().clearMessageId().clearPublishTime().build()));
            }
            return null;
        }
        m.attempts++;
        m.deadline = now + deadlineSeconds * 1000L;
        m.owner = owner;
        if (owner != null) {
            owner.outstanding++;
        }
        m.ackId = "ack-" + (++ackSeq);
        m.ackIds.add(m.ackId);
        byAckId.put(m.ackId, m);
        ReceivedMessage.Builder b = ReceivedMessage.newBuilder().setAckId(m.ackId).setMessage(m.message);
        if (deadLettering) {
            b.setDeliveryAttempt(m.attempts);
        }
        return b.build();
    }

    /** Makes an outstanding message deliverable again. */
    private static void release(Msg m) {
        if (m.owner != null) {
            m.owner.outstanding--;
            m.owner = null;
        }
        m.deadline = 0;
    }

    private void remove(Msg m) {
        m.sub.messages.remove(m);
        release(m);
        for (String id : m.ackIds) {
            byAckId.remove(id);
        }
    }

    private void ack(String subscription, List<String> ackIds) {
        for (String id : ackIds) {
            Msg m = byAckId.get(id);
            if (m != null && (subscription.isEmpty() || m.sub.config.getName().equals(subscription))) {
                remove(m);
            }
        }
        if (!ackIds.isEmpty()) {
            changed(); // an ack may free an ordering key or stream capacity
        }
    }

    /** 0 seconds: deliverable again now; more: the deadline is that far from now. */
    private void modifyDeadline(String ackId, int seconds, long now) {
        Msg m = byAckId.get(ackId);
        if (m == null || !ackId.equals(m.ackId) || m.deadline == 0) {
            return; // unknown, stale or already expired
        }
        if (seconds <= 0) {
            release(m);
            changed();
        } else {
            m.deadline = now + seconds * 1000L;
        }
    }

    private void expire(long now) {
        boolean any = false;
        for (Sub s : subs.values()) {
            for (Msg m : s.messages) {
                if (m.deadline != 0 && m.deadline <= now) {
                    release(m);
                    any = true;
                }
            }
        }
        if (any) {
            lock.notifyAll();
        }
    }

    private static Stream nextStream(Sub sub) {
        int n = sub.streams.size();
        for (int i = 0; i < n; i++) {
            int index = (sub.nextStream + i) % n;
            Stream st = sub.streams.get(index);
            if (st.hasRoom()) {
                sub.nextStream = (index + 1) % n;
                return st;
            }
        }
        return null;
    }

    /** Ends a stream with an error status, sent from the executor like every other send. */
    private void fail(Stream st, Status status) {
        st.closed = true;
        onExecutor(() -> quietly(() -> st.out.onError(status.asRuntimeException())));
    }

    private void removeStream(Stream st) {
        synchronized (lock) {
            st.closed = true;
            if (st.sub != null) {
                st.sub.streams.remove(st);
            }
        }
    }

    // ---- pump: the only place that sends on streams ----

    private void schedulePump() {
        if (pumpQueued.compareAndSet(false, true)) {
            onExecutor(this::pump);
        }
    }

    private void onExecutor(Runnable task) {
        quietly(() -> executor.execute(task)); // rejected once closed
    }

    private void pump() {
        pumpQueued.set(false);
        try {
            Map<Stream, StreamingPullResponse.Builder> batches = new LinkedHashMap<>();
            synchronized (lock) {
                long now = System.currentTimeMillis();
                expire(now);
                for (Sub sub : new ArrayList<>(subs.values())) {
                    if (sub.streams.isEmpty()) {
                        continue;
                    }
                    for (Msg m : deliverable(sub)) {
                        Stream st = nextStream(sub);
                        if (st == null) {
                            break;
                        }
                        ReceivedMessage rm = deliver(m, st, st.deadlineSeconds, now);
                        if (rm != null) {
                            batches.computeIfAbsent(st, k -> StreamingPullResponse.newBuilder()
                                    .setSubscriptionProperties(sub.properties())).addReceivedMessages(rm);
                        }
                    }
                }
            }
            // Sent outside the lock; a message sent on a stream that just went away stays
            // outstanding until its deadline.
            batches.forEach((st, response) -> quietly(() -> st.out.onNext(response.build())));
        } catch (RuntimeException e) {
            // keep the periodic tick alive
        }
    }

    /** Runs a call whose failure is of no interest, such as a send on a stream already closed. */
    private static void quietly(Runnable call) {
        try {
            call.run();
        } catch (RuntimeException e) {
            // ignored
        }
    }

    // ---- gRPC services ----

    /** Runs a unary call under the lock, answering with its result or its status error. */
    private <T> void unary(StreamObserver<T> observer, Supplier<T> body) {
        T result;
        try {
            synchronized (lock) {
                result = body.get();
            }
        } catch (StatusRuntimeException e) {
            observer.onError(e);
            return;
        }
        observer.onNext(result);
        observer.onCompleted();
    }

    /**
     * Only createTopic, getTopic and publish are overridden. Any other Publisher call, such as
     * deleteTopic or listTopics, gets the generated base class's UNIMPLEMENTED status, whereas the
     * real service serves it.
     */
    private final class PublisherService extends PublisherGrpc.PublisherImplBase {
        @Override
        public void createTopic(Topic request, StreamObserver<Topic> observer) {
            unary(observer, () -> {
                if (topics.containsKey(request.getName())) {
                    throw Status.ALREADY_EXISTS.withDescription("Topic already exists").asRuntimeException();
                }
                topics.put(request.getName(), request);
                return request;
            });
        }

        @Override
        public void getTopic(GetTopicRequest request, StreamObserver<Topic> observer) {
            unary(observer, () -> topic(request.getTopic()));
        }

        @Override
        public void publish(PublishRequest request, StreamObserver<PublishResponse> observer) {
            unary(observer, () -> PublishResponse.newBuilder()
                    .addAllMessageIds(publishLocked(request.getTopic(), request.getMessagesList())).build());
        }
    }

    private final class SubscriberService extends SubscriberGrpc.SubscriberImplBase {
        @Override
        public void createSubscription(Subscription request, StreamObserver<Subscription> observer) {
            unary(observer, () -> {
                topic(request.getTopic());
                if (subs.containsKey(request.getName())) {
                    throw Status.ALREADY_EXISTS.withDescription("Subscription already exists").asRuntimeException();
                }
                // The filter, push config and message retention duration are stored but never
                // applied: every message published to the topic is delivered by pull and kept
                // until acked. The real service delivers only messages matching the filter, pushes
                // to a push endpoint, and drops unacked messages after the retention period.
                Subscription config = withDefaults(request.toBuilder());
                subs.put(config.getName(), new Sub(config));
                return config;
            });
        }

        @Override
        public void getSubscription(GetSubscriptionRequest request, StreamObserver<Subscription> observer) {
            unary(observer, () -> sub(request.getSubscription()).config);
        }

        @Override
        public void updateSubscription(UpdateSubscriptionRequest request, StreamObserver<Subscription> observer) {
            unary(observer, () -> {
                Sub sub = sub(request.getSubscription().getName());
                FieldMask mask = request.getUpdateMask();
                if (mask.getPathsCount() == 0 || !FieldMaskUtil.isValid(Subscription.class, mask)) {
                    throw Status.INVALID_ARGUMENT.withDescription("Invalid update_mask: " + mask).asRuntimeException();
                }
                Subscription.Builder updated = sub.config.toBuilder();
                FieldMaskUtil.merge(mask, request.getSubscription(), updated, new FieldMaskUtil.MergeOptions()
                        .setReplaceMessageFields(true).setReplaceRepeatedFields(true).setReplacePrimitiveFields(true));
                sub.config = withDefaults(updated.setName(sub.config.getName()));
                changed();
                return sub.config;
            });
        }

        @Override
        public void deleteSubscription(DeleteSubscriptionRequest request, StreamObserver<Empty> observer) {
            unary(observer, () -> {
                Sub sub = sub(request.getSubscription());
                subs.remove(request.getSubscription());
                for (Msg m : new ArrayList<>(sub.messages)) {
                    remove(m);
                }
                for (Stream st : sub.streams) {
                    fail(st, Status.NOT_FOUND.withDescription("Subscription deleted"));
                }
                sub.streams.clear();
                changed();
                return Empty.getDefaultInstance();
            });
        }

        @Override
        public void acknowledge(AcknowledgeRequest request, StreamObserver<Empty> observer) {
            unary(observer, () -> {
                ack(request.getSubscription(), request.getAckIdsList());
                return Empty.getDefaultInstance();
            });
        }

        @Override
        public void modifyAckDeadline(ModifyAckDeadlineRequest request, StreamObserver<Empty> observer) {
            unary(observer, () -> {
                long now = System.currentTimeMillis();
                for (String id : request.getAckIdsList()) {
                    // Any positive number of seconds is accepted here; the real service caps ack
                    // deadlines at 600 seconds.
                    modifyDeadline(id, request.getAckDeadlineSeconds(), now);
                }
                return Empty.getDefaultInstance();
            });
        }

        @Override
        public void pull(PullRequest request, StreamObserver<PullResponse> observer) {
            unary(observer, () -> {
                PullResponse.Builder response = PullResponse.newBuilder();
                // A max_messages of 0 means no limit in this stub, while the real service requires
                // a positive value.
                int max = request.getMaxMessages() > 0 ? request.getMaxMessages() : Integer.MAX_VALUE;
                long until = System.currentTimeMillis() + (request.getReturnImmediately() ? 0 : PULL_WAIT_MILLIS);
                while (true) {
                    Sub sub = sub(request.getSubscription());
                    long now = System.currentTimeMillis();
                    expire(now);
                    for (Msg m : deliverable(sub)) {
                        if (response.getReceivedMessagesCount() >= max) {
                            break;
                        }
                        ReceivedMessage rm = deliver(m, null, sub.config.getAckDeadlineSeconds(), now);
                        if (rm != null) {
                            response.addReceivedMessages(rm);
                        }
                    }
                    if (response.getReceivedMessagesCount() > 0 || now >= until) {
                        return response.build();
                    }
                    try {
                        lock.wait(until - now); // woken by publishes, nacks and expiries
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return response.build();
                    }
                }
            });
        }

        @Override
        public StreamObserver<StreamingPullRequest> streamingPull(StreamObserver<StreamingPullResponse> observer) {
            Stream st = new Stream();
            st.out = (ServerCallStreamObserver<StreamingPullResponse>) observer;
            st.out.setOnCancelHandler(() -> removeStream(st));
            return new StreamObserver<>() {
                @Override
                public void onNext(StreamingPullRequest request) {
                    synchronized (lock) {
                        if (st.closed) {
                            return;
                        }
                        if (st.sub == null) {
                            Sub sub = subs.get(request.getSubscription());
                            if (sub == null) {
                                fail(st, Status.NOT_FOUND.withDescription("Subscription not found: "
                                        + request.getSubscription()));
                                return;
                            }
                            st.sub = sub;
                            st.deadlineSeconds = sub.config.getAckDeadlineSeconds();
                            st.maxOutstanding = (int) Math.min(Integer.MAX_VALUE, request.getMaxOutstandingMessages());
                            sub.streams.add(st);
                        }
                        if (request.getStreamAckDeadlineSeconds() > 0) {
                            st.deadlineSeconds = request.getStreamAckDeadlineSeconds();
                        }
                        ack(st.sub.config.getName(), request.getAckIdsList());
                        long now = System.currentTimeMillis();
                        int n = Math.min(request.getModifyDeadlineAckIdsCount(), request.getModifyDeadlineSecondsCount());
                        for (int i = 0; i < n; i++) {
                            modifyDeadline(request.getModifyDeadlineAckIds(i), request.getModifyDeadlineSeconds(i), now);
                        }
                        changed();
                    }
                }

                @Override
                public void onError(Throwable t) {
                    removeStream(st);
                }

                @Override
                public void onCompleted() {
                    removeStream(st);
                    onExecutor(() -> quietly(st.out::onCompleted));
                }
            };
        }
    }
}
