package rxspstub;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.arnx.jsonic.JSON;

/**
 * Stand-in for the panel's SOP app, which can't be had here. It answers the servlet's broadcasts:
 * req.LOCK takes an exclusive lock (RESULT false while it is held), req.UNLOCK frees it, and
 * req.GET / req.POST read or write SPs in a table seeded from stubs/sp-table.txt, answering
 * {"spInfo":[{"number","value","datatype"}]} with RESULT true, or RESULT false with a REASON.
 */
public class SopAppStandIn extends BroadcastReceiver {

	private static final String PREFIX = "com.velralio.rxop.app.rxspServletSop.";

	/** SP number to {value, datatype}. */
	private final Map<String, String[]> table = new HashMap<String, String[]>();

	private boolean locked;

	public SopAppStandIn() throws IOException {
		for (String line : Files.readAllLines(Paths.get("stubs/sp-table.txt"))) {
			if (!line.startsWith("#")) {
				String[] field = line.split(" ");
				put(field[0], field[2], field[1]);
			}
		}
	}

	public void register(Context context) {
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] { "LOCK", "UNLOCK", "GET", "POST" }) {
			filter.addAction(PREFIX + "req." + action);
		}
		context.registerReceiver(this, filter);
	}

	public synchronized void put(String number, String value, String datatype) {
		table.put(number, new String[] { value, datatype });
	}

	/** Takes the lock as a request does; false while it is held. */
	public synchronized boolean lock() {
		boolean free = !locked;
		locked = true;
		return free;
	}

	public synchronized boolean isLocked() {
		return locked;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction().substring((PREFIX + "req.").length());
		Intent answer = new Intent(PREFIX + "res." + action);
		if ("UNLOCK".equals(action)) {
			synchronized (this) {
				locked = false;
			}
			return;
		} else if ("LOCK".equals(action)) {
			answer.putExtra("RESULT", lock());
		} else {
			try {
				answer.putExtra("sp", answer(intent.getStringExtra("sp")));
				answer.putExtra("RESULT", true);
			} catch (RuntimeException e) {
				answer.putExtra("RESULT", false);
				answer.putExtra("REASON", "SOP request refused: " + e.getMessage());
			}
		}
		context.sendBroadcast(answer);
	}

	private synchronized String answer(String request) {
		Map<?, ?> json = JSON.decode(request);
		boolean write = "write".equals(json.get("function"));
		List<Map<String, String>> spInfo = new ArrayList<Map<String, String>>();
		for (Object item : (List<?>) json.get("sps")) {
			Map<?, ?> sp = (Map<?, ?>) item;
			String number = String.valueOf(sp.get("number"));
			String[] entry = table.get(number);
			if (entry == null) {
				throw new IllegalArgumentException("unknown SP " + number);
			}
			if (write) {
				entry[0] = String.valueOf(sp.get("value"));
			}
			Map<String, String> info = new LinkedHashMap<String, String>();
			info.put("number", number);
			info.put("value", entry[0]);
			info.put("datatype", entry[1]);
			spInfo.add(info);
		}
		return JSON.encode(Collections.singletonMap("spInfo", spInfo));
	}

}
