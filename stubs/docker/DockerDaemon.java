/*
 * A stand-in for Docker's daemon, not Docker: it serves on 127.0.0.1 the few remote API calls
 * that DockerManager makes through docker-client, keeps containers in memory, and runs an exec's
 * command as a process on this machine. Start it alone with the port as its argument (0: any free
 * port).
 */
package docker;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class DockerDaemon {

	private static final ObjectMapper JSON = new ObjectMapper();
	// Each container is kept under its id and under its name.
	private final Map<String, ObjectNode> containers = new HashMap<String, ObjectNode>();
	private final Map<String, JsonNode> execs = new HashMap<String, JsonNode>();
	private final HttpServer server;

	public DockerDaemon(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public static void main(String args[]) throws IOException {
		System.out.println("Docker daemon stand-in at " + new DockerDaemon(Integer.parseInt(args[0])).url());
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			byte[] in = ex.getRequestBody().readAllBytes();
			JsonNode body = in.length == 0 ? null : JSON.readTree(in);
			String[] path = ex.getRequestURI().getPath().split("/"); // "", kind, id, action
			String call = ex.getRequestMethod() + " " + path[1] + (path.length > 3 ? " " + path[3] : "");
			// Containers are found only by full id or exact name in this stub, while Docker also
			// accepts a unique id prefix.
			ObjectNode c = path.length > 3 ? containers.get(path[2]) : null;
			if (call.equals("GET _ping")) {
				send(ex, 200, "OK");
			} else if (call.equals("POST containers") && path[2].equals("create")) {
				create(ex, body);
			} else if (call.equals("POST exec start") && execs.containsKey(path[2])) {
				execStart(ex, execs.get(path[2]));
			} else if (c != null && call.equals("POST containers start")) {
				// Start answers 204 here even for a container already running, where Docker
				// answers 304.
				c.with("State").put("Running", true);
				send(ex, 204, null);
			} else if (c != null && call.equals("GET containers json")) {
				send(ex, 200, c.toString());
			} else if (c != null && call.equals("POST containers exec")) {
				String id = UUID.randomUUID().toString().replace("-", "");
				execs.put(id, body);
				send(ex, 201, "{\"Id\":\"" + id + "\"}");
			} else {
				send(ex, 404, "No such container, exec or call: " + call + " " + ex.getRequestURI());
			}
		} catch (Exception e) {
			send(ex, 500, e.toString());
		}
	}

	private void create(HttpExchange ex, JsonNode config) throws IOException {
		String id = UUID.randomUUID().toString().replace("-", "");
		String query = ex.getRequestURI().getQuery();
		// With no name, this stub uses container_ plus the first twelve id characters, whereas
		// Docker generates a random name.
		String name = query != null && query.startsWith("name=") ? query.substring(5) : "container_" + id.substring(0, 12);
		if (containers.containsKey(name)) {
			send(ex, 409, "Conflict: the name " + name + " is already in use");
			return;
		}
		// Any image is accepted here, whereas Docker answers 404 for an image it does not have.
		ObjectNode c = JSON.createObjectNode().put("Id", id).put("Name", "/" + name).put("Image", config.path("Image").asText());
		c.set("Config", config);
		c.set("HostConfig", config.get("HostConfig"));
		c.putObject("State").put("Running", false);
		containers.put(id, c);
		containers.put(name, c);
		send(ex, 201, "{\"Id\":\"" + id + "\"}");
	}

	// Runs the command to its end, then answers with the attached streams in Docker's framing.
	private void execStart(HttpExchange ex, JsonNode exec) throws Exception {
		List<String> cmd = new ArrayList<String>();
		exec.get("Cmd").forEach(arg -> cmd.add(arg.asText()));
		File out = File.createTempFile("exec", ".out"), err = File.createTempFile("exec", ".err");
		new ProcessBuilder(cmd).redirectOutput(out).redirectError(err).start().waitFor();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream frames = new DataOutputStream(bytes);
		// Stdout is sent whole before stderr, whereas Docker interleaves frames as output arrives.
		frame(frames, 1, exec.path("AttachStdout").asBoolean(), out);
		frame(frames, 2, exec.path("AttachStderr").asBoolean(), err);
		reply(ex, 200, "application/vnd.docker.raw-stream", bytes.toByteArray());
	}

	private static void frame(DataOutputStream frames, int stream, boolean attached, File output) throws IOException {
		byte[] payload = Files.readAllBytes(output.toPath());
		output.delete();
		if (attached && payload.length > 0) {
			frames.writeInt(stream << 24);
			frames.writeInt(payload.length);
			frames.write(payload);
		}
	}

	private static void send(HttpExchange ex, int status, String body) throws IOException {
		reply(ex, status, body != null && body.startsWith("{") ? "application/json" : "text/plain",
				body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8));
	}

	private static void reply(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		ex.getResponseBody().write(bytes);
		ex.close();
	}
}
