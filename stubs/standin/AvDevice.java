/*
 * Stand-in for the AV devices that can't be had here, all on 127.0.0.1: a receiver that takes
 * TCP lines and answers each, the UDP gateways (Wake-on-LAN, Kira, GeekLink, a UDP device, and
 * the Orvibo packets, which loop back into the phone's own port 10000 socket), a Sony TV's
 * accessControl, a Samsung TV's pairing, startService, socket.io and websocket, a DLNA renderer's
 * AVTransport, and logo images. It prints and keeps all that it gets.
 */
package standin;

import com.ixveren.myav.StringsAndThings;
import com.samsung.smartview.service.pairing.api.ShadowSecurePairingApi;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class AvDevice {

	public static final String HOST = "127.0.0.1";
	public static final int TCP_PORT = 8102;
	public static final int UDP_PORT = 8899;
	public static final int WEBSOCKET_PORT = 8002;
	/** Wake-on-LAN, GeekLink, Kira and the UDP device. */
	public static final int[] UDP_PORTS = { 7, 9001, 65432, UDP_PORT };
	/** The Samsung TV's ports; 8080 also serves Sony, the renderer and the logos. */
	public static final int[] HTTP_PORTS = { 8080, 8000, 8001 };

	private static AvDevice shared;

	/** What the device got, in order: "TCP ...", "UDP :port ...", "HTTP ...", "WS ...". */
	public final List<String> received = Collections.synchronizedList(new ArrayList<String>());
	/** The PIN the TVs show. */
	public volatile String pin = "1234";
	/** Whether the Sony TV asks for the PIN before it hands out its cookie. */
	public volatile boolean sonyAsksPin = true;
	public volatile String sonyCookie = null;
	public volatile String rendererState = "STOPPED";
	public volatile String sessionKey = null;
	/** How long the Samsung TV takes to answer pairing step 1, in ms. */
	public volatile int pairingStep1Delay = 0;
	private volatile boolean running = true;
	private int cookies = 0;

	/** The one device of this process, started on first use. */
	public static synchronized AvDevice shared() throws IOException {
		if (shared == null) {
			shared = new AvDevice();
			shared.start();
		}
		return shared;
	}

	public static void main(String[] args) throws IOException {
		shared();
		System.out.println("[device] on " + HOST + ": TCP " + TCP_PORT + ", UDP 7 9001 65432 " + UDP_PORT
				+ ", HTTP 8080 8000 8001, websocket " + WEBSOCKET_PORT + "; Ctrl-C ends it");
	}

	private void record(String what) {
		System.out.println("[device] " + what);
		received.add(what);
	}

	/** The lines received that start with prefix. */
	public List<String> received(String prefix) {
		List<String> found = new ArrayList<String>();
		synchronized (received) {
			for (String line : received)
				if (line.startsWith(prefix))
					found.add(line);
		}
		return found;
	}

	public void start() throws IOException {
		final ServerSocket tcp = new ServerSocket(TCP_PORT, 10, InetAddress.getByName(HOST));
		daemon(new Runnable() {
			public void run() {
				while (running) {
					try {
						final Socket client = tcp.accept();
						daemon(new Runnable() {
							public void run() {
								serveLines(client);
							}
						});
					} catch (IOException e) {
						return;
					}
				}
			}
		});
		for (final int port : UDP_PORTS) {
			try {
				final DatagramSocket udp = new DatagramSocket(new InetSocketAddress(HOST, port));
				daemon(new Runnable() {
					public void run() {
						while (running) {
							try {
								DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
								udp.receive(packet);
								record("UDP :" + port + " " + printable(packet.getData(), packet.getLength()));
							} catch (IOException e) {
								return;
							}
						}
					}
				});
			} catch (IOException e) {
				System.out.println("[device] UDP " + port + " not open: " + e.getMessage());
			}
		}
		daemon(new Runnable() {
			public void run() {
				watchOrvibo();
			}
		});
		for (int port : HTTP_PORTS) {
			HttpServer http = HttpServer.create(new InetSocketAddress(HOST, port), 10);
			http.setExecutor(Executors.newCachedThreadPool());
			http.createContext("/", exchange -> {
				try {
					serveHttp(exchange);
				} catch (Exception e) {
					e.printStackTrace();
					reply(exchange, 500, "text/plain", e.toString().getBytes());
				}
			});
			http.start();
		}
		WebSocketServer websocket = new WebSocketServer(new InetSocketAddress(HOST, WEBSOCKET_PORT)) {
			public void onOpen(WebSocket conn, ClientHandshake handshake) {
				record("WS open " + handshake.getResourceDescriptor());
			}

			public void onMessage(WebSocket conn, String message) {
				record("WS " + message);
				if (sessionKey != null) {
					byte[] plain = ("TV got " + message).getBytes(StandardCharsets.UTF_8);
					byte[] sealed = ShadowSecurePairingApi.xor(sessionKey.getBytes(), plain, plain.length);
					StringBuilder args = new StringBuilder("[");
					for (int i = 0; i < sealed.length; i++)
						args.append(i > 0 ? "," : "").append(sealed[i] & 0xFF);
					conn.send("5::/com.samsung.companion:{\"name\":\"receiveCommon\",\"args\":\"" + args + "]\"}");
				}
			}

			public void onClose(WebSocket conn, int code, String reason, boolean remote) {
				record("WS closed");
			}

			public void onError(WebSocket conn, Exception ex) {
			}

			public void onStart() {
			}
		};
		websocket.setReuseAddr(true);
		websocket.start();
	}

	private static void daemon(Runnable work) {
		Thread thread = new Thread(work);
		thread.setDaemon(true);
		thread.start();
	}

	/** A receiver: each line (ended by CR or LF) is answered with itself, as state. */
	private void serveLines(Socket client) {
		try {
			InputStream in = client.getInputStream();
			OutputStream out = client.getOutputStream();
			StringBuilder line = new StringBuilder();
			int c;
			while ((c = in.read()) != -1) {
				if (c == '\r' || c == '\n') {
					if (line.length() > 0) {
						record("TCP " + line);
						out.write((line + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
						out.flush();
						line.setLength(0);
					}
				} else {
					line.append((char) c);
				}
			}
		} catch (IOException e) {
			// the phone closed the connection
		}
	}

	/**
	 * OrvSend sends from its own port 10000 to port 10000, so on one host its packets come back
	 * to its own socket: read them there while it is open.
	 */
	private void watchOrvibo() {
		while (running) {
			DatagramSocket socket = StringsAndThings.orvibodgram;
			if (socket == null || socket.isClosed()) {
				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
					return;
				}
				continue;
			}
			try {
				DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
				socket.receive(packet);
				record("UDP :10000 " + printable(packet.getData(), packet.getLength()));
			} catch (IOException e) {
				// closed by OrvSend after its last repeat
			}
		}
	}

	static String printable(byte[] data, int length) {
		boolean text = true;
		for (int i = 0; i < length; i++)
			if ((data[i] < 0x20 || data[i] > 0x7e) && data[i] != '\r' && data[i] != '\n')
				text = false;
		if (text)
			return new String(data, 0, length, StandardCharsets.ISO_8859_1).trim();
		StringBuilder hex = new StringBuilder("hex ");
		for (int i = 0; i < length; i++)
			hex.append(String.format("%02x", data[i] & 0xFF));
		return hex.toString();
	}

	private void serveHttp(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String soap = exchange.getRequestHeaders().getFirst("SOAPACTION");
		record("HTTP " + exchange.getRequestMethod() + " :" + exchange.getLocalAddress().getPort() + path + (query != null ? "?" + query : "")
				+ (soap != null ? " " + soap : "") + (body.length() > 0 ? " " + body : ""));
		if (path.equals("/sony/accessControl")) {
			String auth = exchange.getRequestHeaders().getFirst("Authorization");
			String expected = "Basic " + Base64.getEncoder().encodeToString((":" + pin).getBytes());
			if (sonyAsksPin && !expected.equals(auth)) {
				reply(exchange, 401, "application/json", "{\"error\":[401,\"Unauthorized\"],\"id\":18}".getBytes());
				return;
			}
			synchronized (this) {
				sonyCookie = "sony" + (++cookies) + Integer.toHexString(pin.hashCode());
			}
			exchange.getResponseHeaders().add("Set-Cookie", "auth=" + sonyCookie + "; Path=/sony/; Max-Age=1209600");
			reply(exchange, 200, "application/json", "{\"result\":[],\"id\":18}".getBytes());
		} else if (path.startsWith("/ws/apps/CloudPINPage")) {
			if (exchange.getRequestMethod().equals("POST"))
				reply(exchange, 201, "text/plain", ("http://" + HOST + ":8080/ws/apps/CloudPINPage/run").getBytes());
			else
				reply(exchange, 200, "text/xml", "<service><name>CloudPINPage</name><state>stopped</state></service>".getBytes());
		} else if (path.equals("/ws/pairing")) {
			servePairing(exchange, query, body);
		} else if (path.startsWith("/common/1.0.0/service/startService")) {
			reply(exchange, 200, "text/plain", "ok".getBytes());
		} else if (path.startsWith("/socket.io/1")) {
			reply(exchange, 200, "text/plain", "standinsession:60:60:websocket,xhr-polling".getBytes());
		} else if (path.startsWith("/api/v2")) {
			reply(exchange, 200, "application/json", "{\"id\":\"uuid:0a1b2c3d-stand-in-tv\",\"name\":\"Stand-in TV\"}".getBytes());
		} else if (soap != null) {
			serveRenderer(exchange, soap, body);
		} else if (path.startsWith("/logo/")) {
			Matcher size = Pattern.compile("(\\d+)x(\\d+)").matcher(path);
			if (!size.find()) {
				reply(exchange, 404, "text/plain", "no such logo".getBytes());
				return;
			}
			reply(exchange, 200, "image/png", logo(Integer.parseInt(size.group(1)), Integer.parseInt(size.group(2))));
		} else {
			reply(exchange, 200, "text/plain", "ok".getBytes());
		}
	}

	/** Steps 1 and 2 of the Samsung PIN pairing (step 0 only opens it). */
	private void servePairing(HttpExchange exchange, String query, String body) throws IOException {
		if (query != null && query.startsWith("step=1")) {
			try {
				Thread.sleep(pairingStep1Delay);
			} catch (InterruptedException e) {
			}
			reply(exchange, 200, "application/json", ("{\"auth_data\":{\"auth_type\":\"SPC\",\"request_id\":\"0\",\"GeneratorServerHello\":\""
					+ ShadowSecurePairingApi.proof(pin, "server") + "\"}}").getBytes());
		} else if (query != null && query.startsWith("step=2")) {
			if (!body.contains(ShadowSecurePairingApi.proof(pin, "ack"))) {
				reply(exchange, 401, "application/json", "{\"auth_data\":\"rejected\"}".getBytes());
				return;
			}
			sessionKey = "key" + Integer.toHexString((int) (System.nanoTime() & 0xFFFFFF));
			byte[] masked = ShadowSecurePairingApi.xor(pin.getBytes(), sessionKey.getBytes(), sessionKey.length());
			StringBuilder hex = new StringBuilder();
			for (byte b : masked)
				hex.append(String.format("%02x", b & 0xFF));
			exchange.getResponseHeaders().add("Secure-Mode", "true");
			reply(exchange, 200, "application/json", ("{\"auth_data\":{\"auth_type\":\"SPC\",\"request_id\":\"0\",\"ClientAckMsg\":\"" + hex
					+ "\",\"session_id\":\"1\"}}").getBytes());
		} else {
			reply(exchange, 200, "application/json", "{}".getBytes());
		}
	}

	/** A renderer's AVTransport: its state follows the last action. */
	private void serveRenderer(HttpExchange exchange, String soap, String body) throws IOException {
		String action = soap.replaceAll(".*#", "").replace("\"", "");
		if (action.equals("Play"))
			rendererState = "PLAYING";
		else if (action.equals("Stop") || action.equals("SetAVTransportURI"))
			rendererState = "STOPPED";
		else if (action.equals("Pause"))
			rendererState = "PAUSED_PLAYBACK";
		String out = action.equals("GetTransportInfo")
				? "<CurrentTransportState>" + rendererState + "</CurrentTransportState><CurrentTransportStatus>OK</CurrentTransportStatus><CurrentSpeed>1</CurrentSpeed>"
				: "";
		reply(exchange, 200, "text/xml; charset=\"utf-8\"", ("<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><u:" + action
				+ "Response xmlns:u=\"urn:schemas-upnp-org:service:AVTransport:1\">" + out + "</u:" + action + "Response></s:Body></s:Envelope>").getBytes());
	}

	/** A logo of the given size: blue, with a white bar across its middle. */
	static byte[] logo(int width, int height) throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(30, 90, 200));
		g.fillRect(0, 0, width, height);
		g.setColor(Color.WHITE);
		g.fillRect(width / 4, height * 2 / 5, width / 2, height / 5);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().add("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}
}
