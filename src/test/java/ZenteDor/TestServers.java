package ZenteDor;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Starts the Debian servers that the tests run against, each on a free loopback port with a
 * temporary folder, and stops them.
 */
class TestServers
{
	final Process process;
	final int port;
	final Path folder;

	private TestServers(Path folder, int port, String... command) throws Exception
	{
		this.folder = folder;
		this.port = port;
		this.process = new ProcessBuilder(command).redirectErrorStream(true)
				.redirectOutput(folder.resolve("server.log").toFile()).start();
		// Tries a connection every 100 ms; the first success means the server is listening, so the
		// probe socket is closed and the constructor returns.
		for (long end = System.currentTimeMillis() + 30000; ; Thread.sleep(100))
		{
			try (Socket probe = new Socket("127.0.0.1", port))
			{
				return;
			}
			catch (IOException notYet)
			{
				// A dead process fails at once instead of waiting out the 30 seconds, and the
				// exception carries the log text.
				if (!this.process.isAlive() || System.currentTimeMillis() > end)
				{
					throw new IllegalStateException(command[0] + " did not start: "
							+ Files.readString(folder.resolve("server.log")));
				}
			}
		}
	}

	static int freePort() throws IOException
	{
		// Binding port 0 makes the OS choose an unused port; closing the socket frees it for the
		// server.
		try (ServerSocket socket = new ServerSocket(0))
		{
			return socket.getLocalPort();
		}
	}

	/**
	 * xandikos, serving a calendar at /user/calendars/calendar/.
	 */
	static TestServers xandikos() throws Exception
	{
		Path folder = Files.createTempDirectory("xandikos");
		int port = freePort();
		return new TestServers(folder, port, "xandikos", "-d", folder.resolve("data").toString(),
				"--defaults", "-l", "127.0.0.1", "-p", String.valueOf(port));
	}

	/**
	 * radicale, with one user "user" whose password is "secret".
	 */
	static TestServers radicale() throws Exception
	{
		Path folder = Files.createTempDirectory("radicale");
		int port = freePort();
		Files.writeString(folder.resolve("users"), "user:secret\n");
		// The auth section points at the users file just written, and plain encryption matches its
		// unhashed password.
		Files.writeString(folder.resolve("config"), "[server]\nhosts = 127.0.0.1:" + port
				+ "\n[auth]\ntype = htpasswd\nhtpasswd_filename = " + folder.resolve("users")
				+ "\nhtpasswd_encryption = plain\n[storage]\nfilesystem_folder = "
				+ folder.resolve("collections") + "\n");
		return new TestServers(folder, port, "radicale", "--config", folder.resolve("config").toString());
	}

	/**
	 * tinyproxy, asking for the user "user" with the password "password".
	 */
	static TestServers tinyproxy() throws Exception
	{
		Path folder = Files.createTempDirectory("tinyproxy");
		int port = freePort();
		Files.writeString(folder.resolve("config"), "Port " + port
				+ "\nListen 127.0.0.1\nBasicAuth user password\n");
		return new TestServers(folder, port, "tinyproxy", "-d", "-c", folder.resolve("config").toString());
	}

	String url(String path)
	{
		return "http://127.0.0.1:" + this.port + path;
	}

	void stop() throws Exception
	{
		this.process.destroy();
		// Waiting for exit before deleting keeps the process from writing into the folder as it is
		// removed.
		this.process.waitFor();
		try (var files = Files.walk(this.folder))
		{
			// Reverse order lists each file before its parent directory, so each directory is
			// empty when deleted.
			files.sorted(java.util.Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		}
	}
}
