// Stands in for the image host the app uploads shared pictures to: an HTTP server on 127.0.0.1 that stores the
// "upload" file of a multipart/form-data POST, answers {"status_code":200,"data":{"img_url":URL}} and serves URL.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ImageHost implements HttpHandler {
	private static final Pattern FILE_NAME = Pattern.compile("filename=\"([^\"]*)\"");
	private final HttpServer mServer;
	private final File mDir;
	private final String mBase;
	private String mLastImageUrl;

	public ImageHost() throws IOException {
		mDir = Files.createTempDirectory("imagehost").toFile();
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/", this);
		mServer.start();
		mBase = "http://127.0.0.1:" + mServer.getAddress().getPort();
	}

	/** Where the app posts. */
	public String getUploadUrl() {
		return mBase + "/api";
	}

	/** The img_url of the last stored upload, or null. */
	public String getLastImageUrl() {
		return mLastImageUrl;
	}

	@Override
	public void handle(HttpExchange pExchange) throws IOException {
		int _status = 200;
		byte[] _answer;
		if (pExchange.getRequestMethod().equals("POST")) {
			// ISO-8859-1 maps each byte to one char, so the file's bytes survive the split.
			String _type = pExchange.getRequestHeaders().getFirst("Content-Type");
			String _boundary = "--" + _type.substring(_type.indexOf("boundary=") + 9);
			String _body = new String(pExchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
			String _json = "{\"status_code\":400,\"status_txt\":\"no upload\"}";
			for (String _part : _body.split(Pattern.quote(_boundary))) {
				int _end = _part.indexOf("\r\n\r\n");
				if (_end < 0 || !_part.substring(0, _end).contains("name=\"upload\""))
					continue;
				Matcher m = FILE_NAME.matcher(_part.substring(0, _end));
				String _name = System.currentTimeMillis() + "-" + (m.find() ? new File(m.group(1)).getName() : "upload")
						.replaceAll("[^\\w.-]", "_");
				Files.write(new File(mDir, _name).toPath(),
						_part.substring(_end + 4, _part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
				mLastImageUrl = mBase + "/i/" + _name;
				_json = "{\"status_code\":200,\"status_txt\":\"OK\",\"data\":{\"img_url\":\"" + mLastImageUrl + "\"}}";
			}
			_answer = _json.getBytes(StandardCharsets.UTF_8);
			pExchange.getResponseHeaders().set("Content-Type", "application/json");
		} else {
			// GET takes only the path's last segment, so any prefix, not just /i/, reaches the
			// same stored file; a missing file gives 404 with no body.
			File _file = new File(mDir, new File(pExchange.getRequestURI().getPath()).getName());
			_status = _file.isFile() ? 200 : 404;
			_answer = _status == 200 ? Files.readAllBytes(_file.toPath()) : new byte[0];
		}
		pExchange.sendResponseHeaders(_status, _answer.length == 0 ? -1 : _answer.length);
		OutputStream _out = pExchange.getResponseBody();
		_out.write(_answer);
		_out.close();
	}
}
