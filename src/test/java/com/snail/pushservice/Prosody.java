/*
 * Runs a local prosody XMPP server for the push tests. The constructor writes a config in a
 * temporary folder, start and stop can be repeated on that same folder, and close ends the server
 * and deletes the folder.
 */
package com.snail.pushservice;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

/** Test helper: Debian's prosody as the push server, on a free port of 127.0.0.1, VirtualHost "127.0.0.1". */
class Prosody {

	final int port;

	private final File dir;

	private Process process;

	Prosody() throws IOException {
		dir = Files.createTempDirectory("prosody").toFile();
		new File(dir, "certs").mkdir();
		new File(dir, "data").mkdir();
		// Binding port 0 lets the system pick a free port; the socket is closed again so prosody
		// can bind the same port.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			port = socket.getLocalPort();
		}
		// Only client connections are served, with registration and unencrypted plain login
		// allowed. This lets tests create accounts with no certificate set up.
		String config = "run_as_root = true\n"
				+ "pidfile = \"" + dir + "/prosody.pid\"\n"
				+ "data_path = \"" + dir + "/data\"\n"
				+ "certificates = \"" + dir + "/certs\"\n"
				+ "interfaces = { \"127.0.0.1\" }\nc2s_ports = { " + port + " }\ns2s_ports = { }\n"
				+ "modules_enabled = { \"roster\"; \"saslauth\"; \"disco\"; \"ping\"; \"register\"; \"posix\" }\n"
				+ "modules_disabled = { \"s2s\"; \"offline\" }\n"
				+ "authentication = \"internal_hashed\"\nstorage = \"internal\"\nallow_registration = true\n"
				+ "c2s_require_encryption = false\nallow_unencrypted_plain_auth = true\n"
				+ "VirtualHost \"127.0.0.1\"\n";
		Files.write(new File(dir, "prosody.cfg.lua").toPath(), config.getBytes(StandardCharsets.UTF_8));
	}

	/** Starts prosody (again, with the same accounts) and waits for its port. */
	void start() throws Exception {
		// Output goes to prosody.log in the folder. The loop returns on the first successful
		// connect and gives up after 200 tries of 50 ms, about 10 s.
		process = new ProcessBuilder("prosody", "-F", "--config", new File(dir, "prosody.cfg.lua").getPath())
				.redirectErrorStream(true).redirectOutput(new File(dir, "prosody.log")).start();
		for (int i = 0; i < 200; i++) {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				return;
			} catch (IOException e) {
				Thread.sleep(50);
			}
		}
		throw new IllegalStateException("prosody did not start");
	}

	void stop() throws InterruptedException {
		process.destroy();
		process.waitFor();
	}

	/** Stops prosody and removes its folder. */
	void close() throws Exception {
		stop();
		try (Stream<Path> files = Files.walk(dir.toPath())) {
			// Reverse path order deletes files before the folders that hold them.
			files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
		}
	}
}
