/*
 * Stand-in for the extension server that the ExtServer setting names: a small HTTP server that serves the
 * bundles of one folder. GET extensions.php lists each bundle from its own __info__.json, keyed by Name
 * (Version, Description, id); GET <id>.bundle and GET get?name=<Name> send the bundle file.
 * Start: java -cp target/classes extserver.ExtensionServer <folder> <port>
 */
package extserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import melvavik.json.JSONObject;

public class ExtensionServer implements HttpHandler
{
	private final File _folder;
	private HttpServer _server;

	public ExtensionServer(File folder)
	{
		_folder = folder;
	}

	public int start(int port) throws IOException
	{
		_server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		_server.createContext("/", this);
		_server.start();
		return _server.getAddress().getPort();
	}

	public void stop()
	{
		_server.stop(0);
	}

	private static JSONObject info(File bundle) throws IOException
	{
		try (ZipFile zip = new ZipFile(bundle))
		{
			ZipEntry entry = zip.getEntry("__info__.json");
			if (entry == null)
				return null;
			try (InputStream is = zip.getInputStream(entry))
			{
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				is.transferTo(bos);
				return new JSONObject(bos.toString("UTF-8"));
			}
		}
	}

	private File[] bundles()
	{
		File[] files = _folder.listFiles((dir, name) -> name.endsWith(".bundle"));
		return files == null ? new File[0] : files;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		byte[] body = null;

		if (path.endsWith("/extensions.php"))
		{
			JSONObject list = new JSONObject();
			for (File bundle : bundles())
			{
				JSONObject info = info(bundle);
				if (info == null || !info.has("Name"))
					continue;
				JSONObject item = new JSONObject();
				item.put("Version", info.getInt("Version"));
				item.put("Description", info.has("Description") ? info.getString("Description") : "");
				item.put("id", bundle.getName().substring(0, bundle.getName().length() - ".bundle".length()));
				list.put(info.getString("Name"), item);
			}
			body = list.toString().getBytes("UTF-8");
		}
		else if (path.endsWith("/get") && query != null && query.startsWith("name="))
		{
			String name = URLDecoder.decode(query.substring(5), "UTF-8");
			for (File bundle : bundles())
			{
				JSONObject info = info(bundle);
				if (info != null && info.has("Name") && name.equals(info.getString("Name")))
					body = Files.readAllBytes(bundle.toPath());
			}
		}
		else if (path.endsWith(".bundle"))
		{
			File bundle = new File(_folder, path.substring(path.lastIndexOf('/') + 1));
			if (bundle.isFile())
				body = Files.readAllBytes(bundle.toPath());
		}

		if (body == null)
		{
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream os = exchange.getResponseBody())
		{
			os.write(body);
		}
	}

	public static void main(String[] args) throws IOException
	{
		int port = new ExtensionServer(new File(args[0])).start(Integer.parseInt(args[1]));
		System.out.println("Serving " + args[0] + " on http://127.0.0.1:" + port);
	}
}
