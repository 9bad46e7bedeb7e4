// Stand-in for novoda's sqliteprovider library (novoda.lib.sqliteprovider.migration.Migrations),
// which no package registry serves. Written from its caller, DatabaseManager.onCreate.
package novoda.lib.sqliteprovider.migration;

import android.content.res.AssetManager;
import android.database.sqlite.SQLiteDatabase;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs the SQL scripts named &lt;number&gt;_&lt;anything&gt;.sql in an assets folder whose number is
 * above the database version, in numeric order, each in its own transaction. A statement may span
 * lines and ends with a ';' at the end of a line; lines starting with "--" are comments.
 */
public class Migrations {

	private static final Pattern SCRIPT = Pattern.compile("^(\\d+)_.*\\.sql$");

	public static void migrate(SQLiteDatabase db, AssetManager assets, String folder) throws IOException {
		List<String> scripts = new ArrayList<String>();
		for (String name : assets.list(folder)) {
			Matcher m = SCRIPT.matcher(name);
			if (m.matches() && Long.parseLong(m.group(1)) > db.getVersion()) {
				scripts.add(name);
			}
		}
		Collections.sort(scripts, new Comparator<String>() {
			@Override
			public int compare(String a, String b) {
				return Long.valueOf(number(a)).compareTo(number(b));
			}
		});
		for (String script : scripts) {
			List<String> statements = read(assets, folder + "/" + script);
			db.beginTransaction();
			try {
				for (String statement : statements) {
					db.execSQL(statement);
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
	}

	private static long number(String script) {
		Matcher m = SCRIPT.matcher(script);
		m.matches();
		return Long.parseLong(m.group(1));
	}

	private static List<String> read(AssetManager assets, String path) throws IOException {
		List<String> statements = new ArrayList<String>();
		BufferedReader reader = new BufferedReader(new InputStreamReader(assets.open(path), "UTF-8"));
		try {
			StringBuilder statement = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				String trimmed = line.trim();
				if (trimmed.length() == 0 || trimmed.startsWith("--")) {
					continue;
				}
				statement.append(line).append('\n');
				if (trimmed.endsWith(";")) {
					statements.add(statement.toString());
					statement.setLength(0);
				}
			}
			if (statement.toString().trim().length() > 0) {
				statements.add(statement.toString());
			}
		} finally {
			reader.close();
		}
		return statements;
	}
}
