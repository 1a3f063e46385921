package relay;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.Gson;

import io.javalin.Javalin;
import io.javalin.websocket.WsContext;

/**
 * Stand-in for the relay server, which is not part of the Streaming Client's code.
 * On one port it serves the WebSocket endpoint /stream and GET /api/streams/active.
 * A client registers with the text "STREAMER:&lt;id&gt;" or "VIEWER:&lt;id&gt;" and is answered with
 * "STREAMING:&lt;id&gt;" or "WATCHING:&lt;id&gt;"; each binary message of a streamer is forwarded as it is
 * to every viewer of its ID.
 */
public class RelayServer {
    private static final int MAX_MESSAGE_BYTES = 64 * 1024 * 1024;

    private final Map<String, WsContext> streamers = new ConcurrentHashMap<>();
    private final Map<String, Set<WsContext>> viewers = new ConcurrentHashMap<>();
    /** Stream ID of each registered session, by session ID. */
    private final Map<String, String> streamIds = new ConcurrentHashMap<>();

    public static void main(String[] args) {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
    }

    /**
     * Starts the relay on the given port (0 picks a free one) and returns the running server.
     */
    public static Javalin start(int port) {
        RelayServer relay = new RelayServer();
        Gson gson = new Gson();
        Javalin app = Javalin.create(config -> config.jetty.modifyWebSocketServletFactory(factory -> {
            factory.setMaxBinaryMessageSize(MAX_MESSAGE_BYTES);
            factory.setIdleTimeout(Duration.ofHours(1));
        }));
        app.ws("/stream", ws -> {
            ws.onMessage(ctx -> relay.register(ctx, ctx.message()));
            ws.onBinaryMessage(ctx -> relay.forward(ctx, ByteBuffer.wrap(ctx.data(), ctx.offset(), ctx.length())));
            ws.onClose(relay::unregister);
        });
        app.get("/api/streams/active", ctx -> ctx.contentType("application/json")
                .result(gson.toJson(new ArrayList<>(relay.streamers.keySet()))));
        return app.start(port);
    }

    private void register(WsContext ctx, String message) {
        if (message.startsWith("STREAMER:")) {
            String id = message.substring("STREAMER:".length());
            streamIds.put(ctx.sessionId(), id);
            streamers.put(id, ctx);
            send(ctx, "STREAMING:" + id);
        } else if (message.startsWith("VIEWER:")) {
            String id = message.substring("VIEWER:".length());
            streamIds.put(ctx.sessionId(), id);
            viewers.computeIfAbsent(id, key -> ConcurrentHashMap.newKeySet()).add(ctx);
            send(ctx, "WATCHING:" + id);
        }
    }

    private void forward(WsContext ctx, ByteBuffer frame) {
        String id = streamIds.get(ctx.sessionId());
        if (id == null || !ctx.equals(streamers.get(id))) {
            return;
        }
        for (WsContext viewer : viewers.getOrDefault(id, Set.of())) {
            send(viewer, frame.duplicate());
        }
    }

    private void unregister(WsContext ctx) {
        String id = streamIds.remove(ctx.sessionId());
        if (id != null) {
            streamers.remove(id, ctx);
            Set<WsContext> watching = viewers.get(id);
            if (watching != null) {
                watching.remove(ctx);
            }
        }
    }

    /**
     * Sends to one client at a time, as a session takes one blocking send at once.
     */
    private static void send(WsContext ctx, Object message) {
        synchronized (ctx.session) {
            if (!ctx.session.isOpen()) {
                return;
            }
            if (message instanceof ByteBuffer) {
                ctx.send((ByteBuffer) message);
            } else {
                ctx.send((String) message);
            }
        }
    }
}
