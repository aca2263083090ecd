/*
 * Stand-in for the PC backup server that the phone's BluetoothRequester talks to: the real one can't
 * be had. It starts BlueCove's emulated Bluetooth device manager on loopback (EmuServer), publishes a
 * btspp service with BluetoothRequester.serviceUuid, and keeps each key's backup rows in memory while
 * it runs. Protocol, one request and one reply per connection: "CMD|KEY|DATA|FLAG<EOM>".
 *   BKP: a FLAG of T starts a new backup for KEY; each DATA row is kept in order; <EOF> ends it.
 *   RST: DATA n asks for the n-th row kept (0 is the header); <EOF> is added to the last one.
 * A failure answers ERROR as DATA.
 *
 * Start (after the build): java -cp "target/lib/*" stubs/BackupServer.java
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

public class BackupServer {
	static final String SERVICE_UUID = "F1E2D3C4B5A670609080200504030010";
	static final String EOM = "<EOM>";
	static final String EOF = "<EOF>";

	private final Map<String, List<String>> backups = new HashMap<>();

	public static void main(String[] args) throws Exception {
		System.setProperty("bluecove.stack", "emulator");
		System.setProperty("bluecove.emu.rmiRegistryHost", "localhost");
		com.intel.bluetooth.emu.EmuServer.main(new String[0]);
		LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
		StreamConnectionNotifier notifier = (StreamConnectionNotifier) Connector
				.open("btspp://localhost:" + SERVICE_UUID + ";name=BackupServer");
		System.out.println("Backup server ready on " + LocalDevice.getLocalDevice().getBluetoothAddress());
		BackupServer server = new BackupServer();
		while (true) {
			StreamConnection connection = notifier.acceptAndOpen();
			try {
				server.serve(connection);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				connection.close();
			}
		}
	}

	void serve(StreamConnection connection) throws Exception {
		InputStream in = connection.openInputStream();
		ByteArrayOutputStream request = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int n;
		while (request.toString("ISO-8859-1").indexOf(EOM) < 0 && (n = in.read(buffer)) != -1) {
			request.write(buffer, 0, n);
		}
		String text = request.toString("ISO-8859-1");
		String reply = answer(text.substring(0, Math.max(0, text.indexOf(EOM))));
		OutputStream out = connection.openOutputStream();
		out.write((reply + EOM).getBytes("ISO-8859-1"));
		out.flush();
		out.close();
		in.close();
	}

	/** Answers one request "CMD|KEY|DATA|FLAG" with "CMD|KEY|DATA|FLAG". */
	synchronized String answer(String request) {
		String[] parts = request.split("\\|", -1);
		if (parts.length != 4) {
			return "ERR|-|ERROR|F";
		}
		String cmd = parts[0];
		// The client reads an empty key back as "null" and sends that on: both are one key.
		String key = parts[1].isEmpty() ? "null" : parts[1];
		String data = parts[2];
		List<String> rows = backups.get(key);
		String result;
		if (cmd.equals("BKP")) {
			if (parts[3].equals("T") || rows == null) {
				rows = new ArrayList<>();
				backups.put(key, rows);
			}
			String row = data.replace(EOF, "");
			if (row.length() > 0 && !row.equals("null")) {
				rows.add(row);
			}
			result = "OK";
		} else if (cmd.equals("RST") && rows != null && data.matches("\\d+")) {
			int index = Integer.parseInt(data);
			result = index < rows.size() ? rows.get(index) : "";
			if (index >= rows.size() - 1) {
				result += EOF;
			}
		} else {
			result = "ERROR";
		}
		return cmd + "|" + key + "|" + result + "|F";
	}
}
