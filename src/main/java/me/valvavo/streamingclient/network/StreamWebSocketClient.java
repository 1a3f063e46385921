package me.valvavo.streamingclient.network;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * WebSocket connection to the relay server.
 * Registration is a text message "STREAMER:&lt;id&gt;" or "VIEWER:&lt;id&gt;"; the relay answers with
 * "STREAMING:&lt;id&gt;" or "WATCHING:&lt;id&gt;". Each frame is a binary message whose first byte is its
 * FrameType ordinal, followed by the payload.
 */
public class StreamWebSocketClient extends WebSocketClient {
    private static final Logger logger = LoggerFactory.getLogger(StreamWebSocketClient.class);

    public enum FrameType {
        VIDEO,
        AUDIO
    }

    private final AtomicLong bytesSent = new AtomicLong(0);
    private final AtomicLong bytesReceived = new AtomicLong(0);

    private Runnable onConnected;
    private Consumer<String> onTextMessage;
    private Consumer<ByteBuffer> onBinaryMessage;
    private Consumer<String> onDisconnected;
    private Consumer<Exception> onError;

    public StreamWebSocketClient(URI serverUri) {
        super(serverUri);
    }

    public void registerAsStreamer(String streamId) {
        send("STREAMER:" + streamId);
    }

    public void registerAsViewer(String streamId) {
        send("VIEWER:" + streamId);
    }

    /**
     * Sends a video frame.
     */
    public void sendFrame(byte[] data) {
        sendFrame(data, FrameType.VIDEO);
    }

    public void sendFrame(byte[] data, FrameType type) {
        ByteBuffer message = ByteBuffer.allocate(data.length + 1);
        message.put((byte) type.ordinal());
        message.put(data);
        message.flip();
        send(message);
        bytesSent.addAndGet(data.length + 1);
    }

    @Override
    public void onOpen(ServerHandshake handshake) {
        logger.info("Connected to {}", getURI());
        if (onConnected != null) {
            onConnected.run();
        }
    }

    @Override
    public void onMessage(String message) {
        if (onTextMessage != null) {
            onTextMessage.accept(message);
        }
    }

    /**
     * Takes the frame type byte off, so the listener gets the payload alone.
     */
    @Override
    public void onMessage(ByteBuffer bytes) {
        bytesReceived.addAndGet(bytes.remaining());
        if (bytes.remaining() > 0 && onBinaryMessage != null) {
            bytes.get();
            onBinaryMessage.accept(bytes.slice());
        }
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        logger.info("Connection closed ({}): {}", code, reason);
        if (onDisconnected != null) {
            onDisconnected.accept(reason);
        }
    }

    @Override
    public void onError(Exception ex) {
        logger.warn("WebSocket error: {}", ex.getMessage());
        if (onError != null) {
            onError.accept(ex);
        }
    }

    public void setOnConnected(Runnable onConnected) {
        this.onConnected = onConnected;
    }

    public void setOnTextMessage(Consumer<String> onTextMessage) {
        this.onTextMessage = onTextMessage;
    }

    public void setOnBinaryMessage(Consumer<ByteBuffer> onBinaryMessage) {
        this.onBinaryMessage = onBinaryMessage;
    }

    public void setOnDisconnected(Consumer<String> onDisconnected) {
        this.onDisconnected = onDisconnected;
    }

    public void setOnError(Consumer<Exception> onError) {
        this.onError = onError;
    }

    public long getBytesSent() {
        return bytesSent.get();
    }

    public long getBytesReceived() {
        return bytesReceived.get();
    }
}
