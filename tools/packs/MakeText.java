// Run from the project root: javac -d /tmp/packs tools/packs/*.java && java -cp /tmp/packs MakeText

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

/**
 * The language packs "/EN" ... "/23": entry p = text part p (0 to 12), its strings in UTF-8
 * separated by '\0'. Every pack holds the same plain labels (Texts); no translations.
 */
public class MakeText {
	static final String[] PACKS = { "EN", "DE", "FR", "IT", "ES", "BR", "RU", "TR", "21", "22", "23" };

	public static void main(String[] args) throws Exception {
		Pack p = new Pack();
		TreeMap<Integer, String> labels = Texts.labels();
		for (int part = 0; part < 13; part++) {
			p.add(part < 2 ? part(labels, part) : join(stageLines(part - 2)));
		}
		for (String name : PACKS) {
			p.write(new File("src/main/assets/" + name));
		}
	}

	/** The strings of a part from the labels; ids without a label are empty strings. */
	static byte[] part(TreeMap<Integer, String> labels, int part) {
		int first = part << 10;
		int last = labels.floorKey(first + 1023);
		String[] s = new String[last - first + 1];
		for (int i = 0; i < s.length; i++) {
			s[i] = "";
		}
		for (Map.Entry<Integer, String> e : labels.subMap(first, first + 1024).entrySet()) {
			s[e.getKey() - first] = e.getValue();
		}
		return join(s);
	}

	/**
	 * Part stage + 2: dialogue lines "KS text" (K = box position 0 top left / 1 top right, S = speaker
	 * picture, a frame of sheet 18 from 1); lines 0 to 2
	 * are the stage's intro (script 0 of the level pack). The tutorial's "hold" and "release"
	 * labels (ids 2087/2088, 3123/3124, 5160/5161) and the challenge wave label (index 7) are
	 * plain text.
	 */
	static String[] stageLines(int stage) {
		String name = stage < 8 ? "Chapter " + (stage + 1) : "Challenge " + (stage - 7);
		int count = stage == 0 ? 41 : stage == 1 ? 53 : stage == 3 ? 42 : 8;
		String[] s = new String[count];
		for (int i = 0; i < count; i++) {
			s[i] = (i % 2) + "" + (1 + i % 2) + name + " line " + i;
		}
		s[0] = "01" + name + " intro, line 1";
		s[1] = "12" + name + " intro, line 2";
		s[2] = "01" + name + " intro, line 3";
		if (stage == 0) {
			for (int i = 3; i < 39; i++) {
				s[i] = "01Tutorial hint " + (i - 2);
			}
			// the texts of the tutorial's points (MakeLevels.LESSONS)
			String[] lessons = { "touch the stick to move", "tap the lower part of the screen", "tap ACTION",
					"tap CHARGE to strike", "tap CHARGE again", "tap POWER", "hold POWER and swipe right" };
			for (int i = 0; i < lessons.length; i++) {
				s[3 + i] = "01Tutorial: " + lessons[i];
			}
			s[39] = "Hold";
			s[40] = "Release";
		} else if (stage == 1) {
			s[51] = "Hold";
			s[52] = "Release";
		} else if (stage == 3) {
			s[40] = "Hold";
			s[41] = "Release";
		} else if (stage >= 8) {
			s[7] = "Wave";
		}
		return s;
	}

	static byte[] join(String[] s) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int i = 0; i < s.length; i++) {
			if (i > 0) {
				b.write(0);
			}
			byte[] t = s[i].getBytes(StandardCharsets.UTF_8);
			b.write(t, 0, t.length);
		}
		return b.toByteArray();
	}
}
