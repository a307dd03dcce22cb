/*
 * Checks that every resource field aapt generated under target/aapt-r has the same value in the
 * committed R.java, for both packages. fields() reads one file with a single regex into a map from
 * "Class.field" to its value, and the test compares the two maps.
 */
package cz.dorvezo.softphone;

import org.junit.Test;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The packaged resources keep the ids of the committed R classes: every field aapt writes for
 * res/ must equal the committed one, in both packages.
 */
public class ResourceIdsTest {
	/**
	 * Group 1 captures a nested class name; groups 3 and 4 capture a field name and either its hex
	 * value or a braced array initializer.
	 */
	private static final Pattern FIELD = Pattern.compile("class (\\w+) \\{|int(\\[\\])? (\\w+)\\s*=\\s*(\\{[^}]*\\}|0x\\w+)");

	private static Map<String, String> fields(String path) throws Exception {
		Map<String, String> res = new HashMap<String, String>();
		Matcher m = FIELD.matcher(new String(Files.readAllBytes(Paths.get(path)), "UTF-8"));
		String cls = "";
		while (m.find()) {
			if (m.group(1) != null) cls = m.group(1);
			else res.put(cls + "." + m.group(3), m.group(4).replaceAll("\\s", ""));
		}
		return res;
	}

	@Test
	public void packagedIdsEqualCommittedR() throws Exception {
		for (String pkg : new String[] { "cz/dorvezo/softphone", "cz/dorvezo/softphone/dorvezo" }) {
			Map<String, String> committed = fields("src/main/java/" + pkg + "/R.java");
			Map<String, String> packaged = fields("target/aapt-r/" + pkg + "/R.java");
			// Guards against a parse that finds almost nothing, which would make the comparison
			// loop pass trivially.
			assertTrue(packaged.size() > 500);
			for (Map.Entry<String, String> e : packaged.entrySet()) {
				// Only packaged keys are walked, so extra committed fields pass, while a missing
				// committed field reads null and fails.
				assertEquals(pkg + " " + e.getKey(), committed.get(e.getKey()), e.getValue());
			}
		}
	}
}
