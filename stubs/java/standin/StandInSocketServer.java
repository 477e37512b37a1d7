/*
 * Stand-in for the cloud control plane's API Gateway websocket, used by CloudControlPlaneStandIn.
 * Not part of the gateway: it only lets the gateway run and be tested on one machine.
 */
package standin;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Gives every socket a connection id (sent on open), records each handshake's headers and every
 * message received.
 */
class StandInSocketServer extends WebSocketServer {

	private final CountDownLatch started = new CountDownLatch(1);
	private final Map<String, WebSocket> sockets = new LinkedHashMap<>();
	private final Map<String, JSONObject> headers = new LinkedHashMap<>();
	private final List<Object> received = new ArrayList<>();
	private volatile Exception startError;

	StandInSocketServer(int port) {
		super(new InetSocketAddress("127.0.0.1", port));
		setReuseAddr(true);
	}

	void startAndWait() throws Exception {
		start();
		if (!started.await(10, TimeUnit.SECONDS) || startError != null) {
			throw new IllegalStateException("websocket stand-in did not start", startError);
		}
	}

	@Override
	public void onStart() {
		started.countDown();
	}

	@Override
	@SuppressWarnings("unchecked")
	public void onOpen(WebSocket conn, ClientHandshake handshake) {
		// Connections stay open until the client or /admin/drop closes them, whereas API Gateway
		// closes a websocket after ten idle minutes and after two hours in any case.
		String id = UUID.randomUUID().toString();
		conn.setAttachment(id);
		JSONObject handshakeHeaders = new JSONObject();
		for (Iterator<String> names = handshake.iterateHttpFields(); names.hasNext();) {
			String name = names.next();
			handshakeHeaders.put(name, handshake.getFieldValue(name));
		}
		synchronized (this) {
			sockets.put(id, conn);
			headers.put(id, handshakeHeaders);
		}
		JSONObject hello = new JSONObject();
		hello.put("context", "connection-id");
		hello.put("connection_id", id);
		conn.send(hello.toJSONString());
		System.out.println("[stand-in] websocket opened: " + id);
	}

	@Override
	public void onClose(WebSocket conn, int code, String reason, boolean remote) {
		System.out.println("[stand-in] websocket closed: " + conn.getAttachment() + " " + code + " " + reason);
	}

	@Override
	public void onMessage(WebSocket conn, String message) {
		// Messages of any size are recorded, whereas API Gateway rejects websocket messages over
		// 128 KB.
		Object parsed;
		try {
			parsed = new JSONParser().parse(message);
		} catch (Exception notJson) {
			parsed = message;
		}
		synchronized (this) {
			received.add(parsed);
		}
	}

	@Override
	public void onError(WebSocket conn, Exception ex) {
		if (conn == null) {
			startError = ex;
			started.countDown();
		}
		System.out.println("[stand-in] websocket error: " + ex);
	}

	/** false when no open socket has that connection id. */
	synchronized boolean sendTo(String connectionId, String text) {
		WebSocket conn = sockets.get(connectionId);
		if (conn == null || !conn.isOpen()) {
			return false;
		}
		conn.send(text);
		return true;
	}

	int sendToAll(String text) {
		int open = getConnections().size();
		broadcast(text);
		return open;
	}

	int dropAll() {
		int open = 0;
		for (WebSocket conn : getConnections()) {
			conn.close(1001, "dropped by the stand-in");
			open++;
		}
		return open;
	}

	@SuppressWarnings("unchecked")
	synchronized JSONArray receivedMessages() {
		JSONArray all = new JSONArray();
		all.addAll(received);
		return all;
	}

	@SuppressWarnings("unchecked")
	synchronized JSONArray connections() {
		JSONArray all = new JSONArray();
		for (Map.Entry<String, WebSocket> socket : sockets.entrySet()) {
			JSONObject one = new JSONObject();
			one.put("connection_id", socket.getKey());
			one.put("headers", headers.get(socket.getKey()));
			one.put("open", socket.getValue().isOpen());
			all.add(one);
		}
		return all;
	}
}
