package com.tmobile.portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the T-Mobile purchase portal (the carrier billing server that TMobileIAPActivityGame
 * reaches at its url_tmobile_3pg_* addresses), which can't be had here. An HTTP server on
 * 127.0.0.1 answers validate, validate_iap, price, price_iap and the purchase address it hands out,
 * from the game id, iids and MSISDN of each request. No game or price is known, nothing is owned and
 * every charge is declined until a caller records otherwise (offer, price, own, acceptCharge).
 */
public class PurchasePortal {
	static final String PATH = "/qpassportal_tmobile/client/";

	private final HttpServer server;
	private final Map<String, String> games = Collections.synchronizedMap(new HashMap<String, String>());
	private final Map<String, String> prices = Collections.synchronizedMap(new HashMap<String, String>());
	private final Set<String> owned = Collections.synchronizedSet(new HashSet<String>());
	private final Set<String> accepted = Collections.synchronizedSet(new HashSet<String>());

	public PurchasePortal(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext(PATH, this::answer);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/** The game's description on the portal. */
	public void offer(int gameId, String description) {
		games.put("" + gameId, description);
	}

	/** The price the portal asks for a product. */
	public void price(String iid, String price) {
		prices.put(iid, price);
	}

	/** The subscriber already holds this subscription or purchase. */
	public void own(String msisdn, String iid) {
		owned.add(msisdn + " " + iid);
	}

	/** The carrier accepts the next charge of this subscriber for this product. */
	public void acceptCharge(String msisdn, String iid) {
		accepted.add(msisdn + " " + iid);
	}

	private void answer(HttpExchange ex) throws IOException {
		String call = ex.getRequestURI().getPath().substring(PATH.length());
		List<String[]> q = new ArrayList<String[]>();
		String raw = ex.getRequestURI().getRawQuery();
		for (String p : raw == null ? new String[0] : raw.split("&")) {
			int eq = p.indexOf('=');
			q.add(new String[] { URLDecoder.decode(p.substring(0, eq < 0 ? p.length() : eq), "UTF-8"),
					eq < 0 ? "" : URLDecoder.decode(p.substring(eq + 1), "UTF-8") });
		}
		String msisdn = "", game = null, iid = null;
		List<String[]> iids = new ArrayList<String[]>();
		for (String[] p : q) {
			if (p[0].equals("MSISDN"))
				msisdn = p[1];
			else if (p[0].equals("game_id"))
				game = p[1];
			else if (p[0].equals("iid"))
				iid = p[1];
			if (p[0].startsWith("iid"))
				iids.add(new String[] { p[0].substring(3), p[1] });
		}
		StringBuilder out = new StringBuilder();
		if (call.startsWith("validate")) {
			// One line per product: status=valid<n> or status=invalid<n>, n being the suffix of iid<n>.
			for (String[] p : iids)
				out.append(owned.contains(msisdn + " " + p[1]) ? "status=valid" : "status=invalid").append(p[0]).append('\n');
		}
		else if (call.startsWith("purchase")) {
			if (game != null && games.containsKey(game) && accepted.remove(msisdn + " " + iid)) {
				owned.add(msisdn + " " + iid);
				out.append("Success");
			}
			else
				out.append("Failure:Charge declined");
		}
		else if (call.equals("price_iap.php") || call.equals("price.php")) {
			List<String> names = new ArrayList<String>(), values = new ArrayList<String>(), urls = new ArrayList<String>();
			String url = "http://" + ex.getRequestHeaders().getFirst("Host") + PATH + "purchase/";
			for (String[] p : iids) {
				String price = prices.get(p[1]);
				if (price == null || game == null || !games.containsKey(game)) {
					send(ex, 200, "Failure:Not offered: " + p[1]);
					return;
				}
				names.add("price" + p[0]);
				values.add(price);
				urls.add(url);
			}
			if (call.equals("price_iap.php")) {
				// price_<kind>=<price> and url_<kind>=<address> for each product, as asked.
				for (int i = 0; i < names.size(); i++)
					out.append(names.get(i)).append('=').append(values.get(i)).append("\nurl").append(names.get(i).substring(5))
							.append('=').append(urls.get(i)).append('\n');
			}
			else {
				// A row of names, then a row of values: the prices, the description, the addresses.
				StringBuilder head = new StringBuilder();
				for (String n : names)
					head.append(n).append('\t');
				head.append("description");
				for (String n : names)
					head.append("\turl").append(n.substring(5));
				out.append(head).append('\n');
				for (String v : values)
					out.append(v).append('\t');
				out.append(games.get(game));
				for (String u : urls)
					out.append('\t').append(u);
				out.append('\n');
			}
		}
		else {
			send(ex, 404, "");
			return;
		}
		send(ex, 200, out.toString());
	}

	private static void send(HttpExchange ex, int code, String body) throws IOException {
		byte[] b = body.getBytes("UTF-8");
		ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
		OutputStream os = ex.getResponseBody();
		os.write(b);
		os.close();
	}
}
