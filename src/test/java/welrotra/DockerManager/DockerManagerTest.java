/*
 * Exercises DockerManager against a local DockerDaemon over HTTP. One daemon is started on a free
 * loopback port before any test and registered under the name "local". Its client is then shared
 * by every test through the static dm and dc fields. Containers stay in the daemon for the whole
 * class, so tests must use distinct container names, since a reused name is rejected.
 */
package welrotra.DockerManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.spotify.docker.client.ContainerNotFoundException;
import com.spotify.docker.client.DockerClient;
import com.spotify.docker.client.DockerException;
import com.spotify.docker.client.messages.ContainerInfo;
import com.spotify.docker.client.messages.HostConfig;
import com.spotify.docker.client.messages.PortBinding;

import docker.DockerDaemon;

import java.io.File;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// Runs every job through DockerManager against the Docker daemon stand-in in stubs/.
public class DockerManagerTest {

	private static DockerDaemon daemon;
	/**
	 * Built at class load, so the daemon that startDaemon registers here is the one every test
	 * reaches through dc.
	 */
	private static DockerManager dm = new DockerManager();
	private static DockerClient dc;

	@BeforeClass
	public static void startDaemon() throws Exception {
		// Port 0 lets the system choose a free port, and url() reports the port actually bound.
		daemon = new DockerDaemon(0);
		dm.ConnectDockerDaemon("local", daemon.url());
		dc = dm.GetDockerClient("local");
	}

	@AfterClass
	public static void stopDaemon() {
		daemon.stop();
	}

	/**
	 * Of CreateContainer's sixteen option arguments, only the name varies here; the rest are empty
	 * or false, with image ubuntu:14.04.
	 */
	private static ContainerInfo create(String name) throws Exception {
		return dm.CreateContainer("", "", "", false, false, "", name, "ubuntu:14.04", false, false, "", "", "", "", "", "", dc);
	}

	@Test
	public void mainCreatesAndStartsTheTestContainer() throws Exception {
		// main gets only the daemon URL and is expected to create and start a container named
		// mycontainer with fixed options, which the assertions below pin down.
		DockerManager.main(new String[] { daemon.url() });

		ContainerInfo info = dm.InspectContainer("mycontainer", dc);
		assertTrue(info.state().running());
		// The exposed ports are sorted so the comparison does not depend on the order they come
		// back in.
		assertEquals(Arrays.asList("80/tcp", "81/tcp", "82/tcp"), info.config().exposedPorts().stream().sorted().toList());
		Map<String, List<PortBinding>> ports = info.hostConfig().portBindings();
		assertEquals("11111", ports.get("80/tcp").get(0).hostPort());
		assertEquals("", ports.get("81/tcp").get(0).hostPort());
		assertEquals("12345", ports.get("82/tcp").get(0).hostPort());
		assertEquals(Long.valueOf(30000000), info.hostConfig().memory());
		assertEquals(Long.valueOf(2048), info.hostConfig().cpuShares());
		assertEquals("mycon", info.config().hostname());
		assertEquals(Arrays.asList("bin/bash"), info.config().cmd());
	}

	@Test
	public void daemonsAreRegisteredByNameAndAnUnreachableOneIsNot() throws Exception {
		DockerManager manager = new DockerManager();
		manager.ConnectDockerDaemon("a", daemon.url());
		// A trailing slash is kept as given, and it gets its own client rather than sharing the
		// one registered as "a".
		manager.ConnectDockerDaemon("b", daemon.url() + "/");
		assertEquals(daemon.url(), manager.GetDockerIp("a"));
		assertEquals(daemon.url() + "/", manager.GetDockerIp("b"));
		assertNotSame(manager.GetDockerClient("a"), manager.GetDockerClient("b"));

		int closedPort;
		// The socket closes when the try block ends, leaving a port that normally has no listener,
		// so connecting to it fails.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		assertThrows(DockerException.class, () -> manager.ConnectDockerDaemon("down", "http://127.0.0.1:" + closedPort));
		// A daemon that could not be reached is not registered, so looking up its address throws
		// NullPointerException.
		assertThrows(NullPointerException.class, () -> manager.GetDockerIp("down"));
	}

	@Test
	public void createContainerCarriesItsOptionsAndFailsOnBadInput() throws Exception {
		// Space-separated option strings are expected to be split into lists: two DNS servers, an
		// entrypoint of /bin/sh and -c, and two env entries.
		ContainerInfo info = dm.CreateContainer("8080", "8.8.8.8 8.8.4.4", "db:db", true, true, "data", "full", "ubuntu:14.04",
				false, true, "", "/bin/sh -c", "A=1 B=2", "", "", "", dc);
		assertTrue(info.state().running());
		assertEquals("/full", info.name());
		HostConfig host = info.hostConfig();
		assertEquals(Arrays.asList("8.8.8.8", "8.8.4.4"), host.dns());
		assertEquals(Arrays.asList("db:db"), host.links());
		assertEquals(Arrays.asList("data"), host.volumesFrom());
		assertTrue(host.privileged() && host.publishAllPorts());
		// A port given without a host port is bound as 8080/tcp with an empty host port.
		assertEquals("", host.portBindings().get("8080/tcp").get(0).hostPort());
		// An empty memory string leaves memory at 0.
		assertEquals(Long.valueOf(0), host.memory());
		assertEquals(Arrays.asList("/bin/sh", "-c"), info.config().entrypoint());
		assertEquals(Arrays.asList("A=1", "B=2"), info.config().env());
		assertTrue(info.config().tty());

		// An empty name still yields a generated one, and a length above one rules out a bare "/".
		assertTrue(create("").name().length() > 1);

		// "lots" is not a number, so the call fails before the container exists, which the next
		// line confirms.
		assertThrows(NumberFormatException.class, () -> dm.CreateContainer("", "", "", false, false, "", "badmem", "ubuntu:14.04",
				false, false, "", "", "", "lots", "", "", dc));
		assertThrows(ContainerNotFoundException.class, () -> dm.InspectContainer("badmem", dc));

		create("taken");
		// The daemon rejects the second use of a name with 409, which surfaces as DockerException.
		assertThrows(DockerException.class, () -> create("taken"));
	}

	@Test
	public void inspectingAnUnknownContainerThrows() {
		assertThrows(ContainerNotFoundException.class, () -> dm.InspectContainer("nosuchcontainer", dc));
	}

	@Test
	public void executeCmdReturnsStdoutAndStderr() throws Exception {
		String id = create("exec").id();
		assertEquals("hello world\n", dm.ExecuteCmd("echo hello world", id, dc));
		// Error output is returned too, and ls names the missing path in its message.
		assertTrue(dm.ExecuteCmd("ls /no-such-file", id, dc).contains("/no-such-file"));
	}

	@Test
	public void executeCmdNonSyncRunsTheCommand() throws Exception {
		// The nanoTime suffix keeps the file name unique across runs. The daemon runs exec
		// commands as local processes, so the file appears in this machine's temp directory.
		File made = new File(System.getProperty("java.io.tmpdir"), "nonsync-" + System.nanoTime());
		dm.ExecuteCmd_NonSync("touch " + made.getPath(), create("nonsync").id(), dc);
		assertTrue(made.delete());
	}
}
