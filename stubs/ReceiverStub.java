/*
 * Stand-in for the screen receiver, the program on the other end of the Wi-Fi, which cannot be
 * had here. Run it with:  java stubs/ReceiverStub.java <id>   (id: four hex digits, e.g. ab12)
 *
 * UDP 35535  takes the discovery request 75 27 and answers 74 28 02 id id to the sender, port 36600.
 * TCP 36600  takes the config 75 29 and answers the echo 74 28 01; takes the status 75 28 03 and
 *            answers 74 25; takes the rotation 75 26 and the disconnect 75 24.
 * UDP 5454   counts the RTP packets of the stream.
 * Typed commands: "stop" sends 74 24 (the receiver stops), "silent" stops answering the echo and
 * the status, "quit" ends it.
 */
package stubs;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class ReceiverStub {
	public static final int DISCOVERY_PORT = 35535;
	public static final int PHONE_PORT = 36600;
	public static final int RTP_PORT = 5454;
	private static final int PACKET_SIZE = 24;

	private final byte[] id = new byte[2];
	private final DatagramSocket discovery;
	private final ServerSocket control;
	private final DatagramSocket rtp;
	private volatile Socket phone;

	public volatile boolean answerEcho = true;
	public volatile boolean answerStatus = true;
	private final List<byte[]> received = new ArrayList<>();
	private int rtpPackets = 0;
	private byte[] lastRtp;

	public ReceiverStub(String hexId) throws IOException {
		int value = Integer.parseInt(hexId, 16);
		id[0] = (byte) (value >> 8);
		id[1] = (byte) value;
		discovery = bindUdp(DISCOVERY_PORT);
		rtp = bindUdp(RTP_PORT);
		control = new ServerSocket();
		control.setReuseAddress(true);
		control.bind(new InetSocketAddress(PHONE_PORT));
		startThread(this::answerDiscovery);
		startThread(this::acceptPhones);
		startThread(this::countRtp);
	}

	private static DatagramSocket bindUdp(int port) throws IOException {
		DatagramSocket socket = new DatagramSocket(null);
		socket.setReuseAddress(true);
		socket.bind(new InetSocketAddress(port));
		return socket;
	}

	private static void startThread(Runnable loop) {
		Thread thread = new Thread(loop);
		thread.setDaemon(true);
		thread.start();
	}

	private static byte[] packet(int... head) {
		byte[] data = new byte[PACKET_SIZE];
		for (int i = 0; i < head.length; i++)
			data[i] = (byte) head[i];
		return data;
	}

	private void answerDiscovery() {
		byte[] buffer = new byte[128];
		while (!discovery.isClosed()) {
			DatagramPacket request = new DatagramPacket(buffer, buffer.length);
			try {
				discovery.receive(request);
				if (request.getLength() >= 2 && buffer[0] == 0x75 && buffer[1] == 0x27) {
					System.out.println("discovery request from " + request.getAddress().getHostAddress());
					byte[] reply = packet(0x74, 0x28, 0x02, id[0], id[1]);
					discovery.send(new DatagramPacket(reply, reply.length, request.getAddress(), PHONE_PORT));
				}
			} catch (IOException e) {
				return;
			}
		}
	}

	private void acceptPhones() {
		while (!control.isClosed()) {
			try {
				Socket socket = control.accept();
				phone = socket;
				System.out.println("phone connected from " + socket.getInetAddress().getHostAddress());
				startThread(() -> serve(socket));
			} catch (IOException e) {
				return;
			}
		}
	}

	private void serve(Socket socket) {
		try (DataInputStream in = new DataInputStream(socket.getInputStream())) {
			OutputStream out = socket.getOutputStream();
			while (true) {
				byte[] data = new byte[PACKET_SIZE];
				in.readFully(data);
				System.out.println(describe(data));
				if (data[1] == 0x29 && answerEcho)
					out.write(packet(0x74, 0x28, 0x01));
				else if (data[1] == 0x28 && data[2] == 0x03 && answerStatus)
					out.write(packet(0x74, 0x25));
				out.flush();
				synchronized (received) {
					received.add(data);
					received.notifyAll();
				}
			}
		} catch (IOException e) {
			System.out.println("phone disconnected");
		}
	}

	private static int littleEndian(byte[] data, int at) {
		return (data[at] & 0xff) | (data[at + 1] & 0xff) << 8 | (data[at + 2] & 0xff) << 16 | (data[at + 3] & 0xff) << 24;
	}

	private static String describe(byte[] data) {
		switch (data[1]) {
		case 0x29:
			return "config: " + littleEndian(data, 2) + "x" + littleEndian(data, 6) + ", rotated "
					+ littleEndian(data, 10) + "x" + littleEndian(data, 14) + ", rotation " + data[18];
		case 0x28:
			return "status request";
		case 0x26:
			return "rotation " + data[2] + ", count " + littleEndian(data, 3);
		case 0x24:
			return "disconnect";
		default:
			return String.format("packet %02x %02x", data[0], data[1]);
		}
	}

	private void countRtp() {
		byte[] buffer = new byte[2048];
		while (!rtp.isClosed()) {
			DatagramPacket frame = new DatagramPacket(buffer, buffer.length);
			try {
				rtp.receive(frame);
			} catch (IOException e) {
				return;
			}
			int count;
			synchronized (this) {
				count = ++rtpPackets;
				lastRtp = java.util.Arrays.copyOf(buffer, frame.getLength());
			}
			if (count % 25 == 1)
				System.out.println("RTP packets: " + count);
		}
	}

	/** The TCP packets received so far whose second byte is the given kind, oldest first. */
	public List<byte[]> packets(int kind) {
		List<byte[]> found = new ArrayList<>();
		synchronized (received) {
			for (byte[] data : received)
				if (data[1] == (byte) kind)
					found.add(data);
		}
		return found;
	}

	/** Waits up to the given time for a TCP packet of the given kind; returns the newest, or null. */
	public byte[] awaitPacket(int kind, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		synchronized (received) {
			while (packets(kind).isEmpty() && System.currentTimeMillis() < end)
				received.wait(Math.max(1, end - System.currentTimeMillis()));
			List<byte[]> found = packets(kind);
			return found.isEmpty() ? null : found.get(found.size() - 1);
		}
	}

	public synchronized int rtpPackets() {
		return rtpPackets;
	}

	public synchronized byte[] lastRtp() {
		return lastRtp;
	}

	/** The receiver itself stops: tells the phone with 74 24. */
	public void sendStop() throws IOException {
		Socket socket = phone;
		if (socket != null) {
			socket.getOutputStream().write(packet(0x74, 0x24));
			socket.getOutputStream().flush();
		}
	}

	public void close() throws IOException {
		discovery.close();
		rtp.close();
		control.close();
		Socket socket = phone;
		if (socket != null)
			socket.close();
	}

	public static void main(String[] args) throws IOException {
		ReceiverStub receiver = new ReceiverStub(args.length > 0 ? args[0] : "0001");
		System.out.println("receiver " + (args.length > 0 ? args[0] : "0001") + " listening");
		BufferedReader commands = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = commands.readLine()) != null && !line.trim().equals("quit");) {
			if (line.trim().equals("stop"))
				receiver.sendStop();
			else if (line.trim().equals("silent"))
				receiver.answerEcho = receiver.answerStatus = false;
		}
		receiver.close();
	}
}
