/*
 * Part of the backend stand-in: an embedded moquette broker, the push server the kit's
 * PushConnectService connects to. Only a TLS listener on 127.0.0.1 (the kit always connects with
 * TLS and trusts only the push CA; the broker's certificate is tls/broker.p12, signed by it), in
 * memory. A client logs in as user "mobile" with its user's mqtt_password and the user's
 * push_client_id (account_id) as client id; it may subscribe to its own push_channel_id only, and
 * no client may publish: the stand-in publishes through publish() when an event happens.
 */
package com.welbefen.kit.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.broker.security.IAuthenticator;
import io.moquette.broker.security.IAuthorizatorPolicy;
import io.moquette.broker.subscriptions.Topic;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.SslProvider;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Collections;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;

public class PushBroker {

    /** The user name every kit logs in with. */
    public static final String USER_NAME = "mobile";
    private static final String KEY_STORE = "/tls/broker.p12";
    private static final char[] KEY_STORE_PASSWORD = "changeit".toCharArray();

    private final Store store;
    private final AtomicInteger messageIds = new AtomicInteger();
    private Server broker;
    private int port;

    public PushBroker(Store store) {
        this.store = store;
    }

    /** The user's push_channel_id, the one topic the user's client may subscribe to. */
    public static String channel(JSONObject user) {
        return "push/" + user.getIntValue("account_id");
    }

    /** Starts the broker's TLS listener on 127.0.0.1; port 0 picks a free port. Answers the port. */
    public int start(int port) throws IOException {
        if (port == 0) {
            try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
                port = probe.getLocalPort();
            }
        }
        Properties props = new Properties();
        props.setProperty("host", "127.0.0.1");
        props.setProperty("port", "disabled");
        props.setProperty("ssl_port", String.valueOf(port));
        props.setProperty("allow_anonymous", "false");
        props.setProperty("persistence_enabled", "false");
        props.setProperty("telemetry_enabled", "false");
        props.setProperty("buffer_flush_millis", "immediate");
        Server server = new Server();
        server.startServer(new MemoryConfig(props), Collections.emptyList(), this::sslContext,
                authenticator(), authorizator());
        broker = server;
        this.port = port;
        return port;
    }

    public int getPort() {
        return port;
    }

    public void stop() {
        if (broker != null) {
            broker.stopServer();
            broker = null;
        }
    }

    /**
     * Publishes the payload's JSON (UTF-8) on the user's channel, QoS 1, not retained. A client of the
     * user that is offline with a kept session (cleanSession=false) gets it when it comes back. A
     * stopped broker drops it.
     */
    public void publish(JSONObject user, JSONObject payload) {
        if (broker == null) {
            return;
        }
        byte[] body = JSON.toJSONString(payload).getBytes(StandardCharsets.UTF_8);
        int id = messageIds.updateAndGet(i -> i % 65535 + 1);
        broker.internalPublish(MqttMessageBuilders.publish()
                .topicName(channel(user))
                .retained(false)
                .qos(MqttQoS.AT_LEAST_ONCE)
                .messageId(id)
                .payload(Unpooled.copiedBuffer(body))
                .build(), "stand-in");
    }

    /** Whether the user's client (client id = account_id) is connected now. */
    public boolean isConnected(JSONObject user) {
        String clientId = user.getString("account_id");
        return broker.listConnectedClients().stream().anyMatch(c -> clientId.equals(c.getClientID()));
    }

    /**
     * Drops the connection of the user's client, as a broker restart or a network fault would, and
     * waits (up to a second) until the broker has let it go.
     */
    public boolean disconnect(JSONObject user) throws InterruptedException {
        try {
            if (!isConnected(user) || !broker.disconnectClient(user.getString("account_id"))) {
                return false;
            }
        } catch (NullPointerException e) {
            return false; // moquette: the session's connection went away meanwhile
        }
        for (int i = 0; i < 50 && isConnected(user); i++) {
            Thread.sleep(20);
        }
        return true;
    }

    /** User "mobile" with the mqtt_password of the seed user whose account_id is the client id. */
    private IAuthenticator authenticator() {
        return (clientId, username, password) -> {
            JSONObject user = store.userBy("account_id", clientId);
            return user != null && USER_NAME.equals(username) && password != null
                    && new String(password, StandardCharsets.UTF_8).equals(user.getString("mqtt_password"));
        };
    }

    /** A client reads its own user's channel only; nobody writes. */
    private IAuthorizatorPolicy authorizator() {
        return new IAuthorizatorPolicy() {
            @Override
            public boolean canWrite(Topic topic, String user, String client) {
                return false;
            }

            @Override
            public boolean canRead(Topic topic, String user, String client) {
                JSONObject owner = store.userBy("account_id", client);
                return owner != null && channel(owner).equals(topic.toString());
            }
        };
    }

    private SslContext sslContext() {
        try (InputStream in = PushBroker.class.getResourceAsStream(KEY_STORE)) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, KEY_STORE_PASSWORD);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, KEY_STORE_PASSWORD);
            return SslContextBuilder.forServer(kmf).sslProvider(SslProvider.JDK).build();
        } catch (Exception e) {
            throw new IllegalStateException("push broker key store " + KEY_STORE, e);
        }
    }
}
