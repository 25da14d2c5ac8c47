// Stands in for the We2 backend's web front (the URL entries people, business, maps, ads, net, insights, accesscontroller, files) on 127.0.0.1:18080.
package com.we2.stubs;

import fi.iki.elonen.NanoHTTPD;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Reads each request into one map of parameters (query, url-encoded body or multipart parts, the
 * uploaded files stored and replaced by their FILES url) and hands it to {@link Actions} by the
 * entry the path names. Success is {"action": ...} or {"code":200}, errors {"code":n,"cause":name}.
 * Usage: java com.we2.stubs.Backend DATA_FOLDER (seed.json, foursquare.json and the ISP logo).
 */
public class Backend extends NanoHTTPD {

	static final int PORT = 18080;
	static final String FILES_URL = "http://localhost:" + PORT + "/files/";
	/** The parts We2Connection sends as files when their value is a local path. */
	private static final List<String> FILE_FIELDS = Arrays.asList("image", "shop_custom_photo",
			"merchant_custom_photo", "picture_url", "picture_path", "custom_photo");
	/** A stored file and its size variants (Utils.getSmall/Medium/LargeImage). */
	private static final Pattern FILE_NAME = Pattern.compile(
			"([0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12})(_small|_medium|_large)?\\.png");

	private final Actions actions;
	private final Path files;

	Backend(Actions actions, Path files) {
		super("127.0.0.1", PORT);
		this.actions = actions;
		this.files = files;
	}

	public static void main(String[] args) throws Exception {
		Path data = Paths.get(args.length > 0 ? args[0] : "stubs/backend");
		final Path files = Files.createTempDirectory("we2-files");
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			for (java.io.File f : files.toFile().listFiles()) {
				f.delete();
			}
			files.toFile().delete();
		}));
		JSONObject seed = new JSONObject(read(data.resolve("seed.json")));
		// the ISP logo is served as an uploaded file under its own (UUID) name
		String logo = seed.getJSONObject("isp").getString("logo");
		Files.copy(data.resolve(logo), files.resolve(logo));

		// Foursquare first: once the backend's port answers, both are ready
		new Foursquare(new JSONObject(read(data.resolve("foursquare.json")))).start(SOCKET_READ_TIMEOUT, false);
		new Backend(new Actions(seed, new ChatAccounts()), files).start(SOCKET_READ_TIMEOUT, false);
		System.out.println("We2 backend on http://127.0.0.1:" + PORT + ", Foursquare on http://127.0.0.1:" + Foursquare.PORT);
	}

	@Override
	public Response serve(IHTTPSession session) {
		String path = session.getUri();
		try {
			if (path.startsWith("/files/")) {
				return file(path.substring("/files/".length()));
			}
			Map<String, String> params = params(session);
			if (path.equals("/accesscontroller")) {
				String body = actions.accessController(session.getRemoteIpAddress(), params);
				return newFixedLengthResponse(Response.Status.OK,
						body.startsWith("{") ? "application/json; charset=UTF-8" : "text/html; charset=UTF-8", body);
			}
			return json(actions.handle(path.substring(1), params));
		} catch (Actions.Fail f) {
			return json(f.toJson());
		} catch (Exception e) {
			e.printStackTrace();
			return json(new Actions.Fail(500, "error_api").toJson());
		}
	}

	private static Response json(JSONObject answer) {
		// the app reads the body whatever the status, so answers and errors all go out as 200
		return newFixedLengthResponse(Response.Status.OK, "application/json; charset=UTF-8", answer.toString());
	}

	/**
	 * All parameters by name. NanoHTTPD keeps every multipart part that has a content type in a
	 * temporary file: a file field with a file name is an upload (stored, its value becomes its
	 * FILES url); any other part is text read back from that file. (NanoHTTPD 2.3.1 appends a
	 * counter to the names of the second and later uploads: "picture_url1", ...)
	 */
	private Map<String, String> params(IHTTPSession session) throws IOException, ResponseException {
		Map<String, String> parts = new HashMap<String, String>();
		if (session.getMethod() == Method.POST) {
			// text parts without a type of their own (curl -F, browsers) are UTF-8, not NanoHTTPD's ASCII
			String type = session.getHeaders().get("content-type");
			if (type != null && type.startsWith("multipart/") && !type.contains("charset")) {
				session.getHeaders().put("content-type", type + "; charset=UTF-8");
			}
			session.parseBody(parts);
		}
		Map<String, String> params = new HashMap<String, String>();
		for (Map.Entry<String, List<String>> e : session.getParameters().entrySet()) {
			params.put(e.getKey(), e.getValue().isEmpty() ? "" : e.getValue().get(0));
		}
		for (Map.Entry<String, String> part : parts.entrySet()) {
			String name = part.getKey(), field = name.replaceFirst("\\d+$", "");
			Path tmp = Paths.get(part.getValue());
			String fileName = params.remove(name);
			if (FILE_FIELDS.contains(field) && fileName != null && !fileName.isEmpty()) {
				String stored = UUID.randomUUID() + ".png";
				Files.copy(tmp, files.resolve(stored));
				params.put(field, FILES_URL + stored);
			} else {
				// an empty text part has no temp file
				params.put(name, part.getValue().isEmpty() ? "" : new String(Files.readAllBytes(tmp), StandardCharsets.UTF_8));
			}
		}
		return params;
	}

	private Response file(String name) throws IOException {
		Matcher m = FILE_NAME.matcher(name);
		Path path = m.matches() ? files.resolve(m.group(1) + ".png") : null;
		if (path == null || !Files.exists(path)) {
			return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "not found");
		}
		byte[] bytes = Files.readAllBytes(path);
		return newFixedLengthResponse(Response.Status.OK, "image/png",
				new java.io.ByteArrayInputStream(bytes), bytes.length);
	}

	static String read(Path path) throws IOException {
		return new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
	}
}
