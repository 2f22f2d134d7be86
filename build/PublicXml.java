/*
 * Turns the ids in a generated R.java into a public.xml that fixes each resource's id. It first
 * reads R.java line by line: a "class X {" line sets the current type, and each "int name=0x…;"
 * line under it is stored as "X/name" mapped to its hex id. It then walks the res tree and records
 * every resource it defines under the same "type/name" key: files outside values by their folder,
 * new ids from "@+id/", and named entries inside values files. Last, it writes a public entry for
 * each defined key that R.java also holds, plus an id item for every id. The output is in TreeMap
 * key order.
 */
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Build step: pins every resource that res/ defines to the id that the given R.java holds, so
 * that aapt's table and the compiled R agree. Usage: PublicXml R.java resDir. Writes
 * resDir/values/public.xml and resDir/values/public_ids.xml (the ids that public.xml names).
 */
public class PublicXml {
	public static void main(String[] args) throws IOException {
		Map<String, String> ids = new LinkedHashMap<>();
		String type = null;
		Matcher m;
		for (String line : Files.readAllLines(Path.of(args[0]))) {
			// The type is taken from the nearest class line above. An int line that comes before
			// any class line is stored under the key "null/name".
			if ((m = Pattern.compile("class (\\w+) \\{").matcher(line)).find()) {
				type = m.group(1);
			} else if ((m = Pattern.compile("int (\\w+)=(0x[0-9a-f]+);").matcher(line)).find()) {
				ids.put(type + "/" + m.group(1), m.group(2));
			}
		}
		Path res = Path.of(args[1]);
		TreeMap<String, String> defined = new TreeMap<>();
		Pattern value = Pattern.compile("<(string|color|dimen|style|string-array|integer-array|array|attr|item)\\s[^>]*?name=\"([^\"]+)\"([^>]*)>");
		Pattern itemType = Pattern.compile("type=\"(\\w+)\"");
		Pattern newId = Pattern.compile("@\\+id/(\\w+)");
		try (Stream<Path> files = Files.walk(res)) {
			for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
				// The qualifier after the first '-' is dropped, so "drawable-hdpi" gives
				// "drawable" and "values-v21" gives "values". Every qualified values folder is
				// therefore scanned too.
				String dir = f.getParent().getFileName().toString().split("-")[0];
				// Strips ".9.png" in one piece, so "btn.9.png" becomes "btn" and "main.xml"
				// becomes "main".
				String name = f.getFileName().toString().replaceFirst("(\\.9)?\\.\\w+$", "");
				if (!dir.equals("values")) {
					// A file that exists in several density folders maps to one key, and each copy
					// just writes it again.
					defined.put(dir + "/" + name, name);
				}
				if (!f.toString().endsWith(".xml")) {
					continue;
				}
				String text = Files.readString(f);
				m = newId.matcher(text);
				while (m.find()) {
					defined.put("id/" + m.group(1), m.group(1));
				}
				if (dir.equals("values")) {
					m = value.matcher(text);
					while (m.find()) {
						String t = m.group(1);
						// Style items such as <item name="android:textColor"> have a name but no
						// type attribute, so they are skipped. Only items with a type become
						// resources.
						if (t.equals("item")) {
							Matcher it = itemType.matcher(m.group(0));
							if (!it.find()) {
								continue;
							}
							t = it.group(1);
						} else if (t.endsWith("array")) {
							t = "array";
						}
						// The key uses R's field form while the value keeps the written name. For
						// example, "Theme.App" is keyed "style/Theme_App" but is written out as
						// "Theme.App".
						defined.put(t + "/" + m.group(2).replace('.', '_'), m.group(2));
					}
				}
			}
		}
		StringBuilder pub = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
		StringBuilder idXml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
		for (Map.Entry<String, String> entry : defined.entrySet()) {
			String id = ids.get(entry.getKey());
			// Any defined resource that R.java does not list gets no public entry.
			if (id == null) {
				continue;
			}
			// Holds the type taken from the key and the name as written in res.
			String[] parts = {entry.getKey().split("/")[0], entry.getValue()};
			pub.append("  <public type=\"").append(parts[0]).append("\" name=\"").append(parts[1])
					.append("\" id=\"").append(id).append("\"/>\n");
			if (parts[0].equals("id")) {
				idXml.append("  <item type=\"id\" name=\"").append(parts[1]).append("\"/>\n");
			}
		}
		// The values folder is created if it is missing, before both files are written.
		Files.createDirectories(res.resolve("values"));
		Files.writeString(res.resolve("values/public.xml"), pub + "</resources>\n");
		Files.writeString(res.resolve("values/public_ids.xml"), idXml + "</resources>\n");
	}
}
