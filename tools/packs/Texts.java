// The text ids the game uses and their labels; shared by MakeText (the language packs) and MakeLayouts.

import java.util.TreeMap;

/**
 * Text id = part << 10 | index. Part 0: the menus and notices; part 1: the language names (loaded
 * from "/EN" before a language is chosen); parts 2 to 12: the texts of stage part - 2 (dialogue
 * lines start with two digits: kind = box position, style = portrait frame of sheet 18).
 */
public class Texts {
	/**
	 * Part 0 ids run from 0 to 65 with no gaps, in the same order as the words array in labels(),
	 * because labels() uses each array index as the id. A new id here needs its word inserted at
	 * the same position there.
	 */
	public static final int NONE = 0, NEW_GAME = 1, CHAPTERS = 2, CHALLENGES = 3, OPTIONS = 4, SHOP = 5,
			HOME = 6, BACK = 7, YES = 8, NO = 9, OK = 10, RESUME = 11, RESTART = 12, QUIT = 13, HELP = 14, NEXT = 15,
			PREVIOUS = 16, PLAY = 17, CONTINUE = 18, REPLAY = 19, TO_MENU = 20, LANGUAGE = 21, SOUND_SETTINGS = 22,
			HELP_ABOUT = 23, ERASE_PROGRESS = 24, POLICY = 25, SUPPORT = 26, CREDITS = 27, SCROLL_UP = 28, SOUND = 29,
			MUSIC = 30, EFFECTS = 31, NEXT_LEVEL = 32, FROM_CHECKPOINT = 33, ON = 34, OFF = 35, MORE_GAMES = 36,
			ASK_QUIT_GAME = 37, TAP_TO_START = 38, ASK_NEW_GAME = 39, ASK_ERASE = 40, ERASED = 41, ASK_QUIT_TO_MENU = 42,
			ASK_QUIT_RUN = 43, ASK_BACK_TO_MENU = 44, ASK_REPLAY = 45, DEFEATED = 46, PAUSE = 47, LEVEL_COMPLETE = 48,
			CHALLENGE_RESULTS = 49, SCORE = 50, COUNT = 51, TIME = 52, RESTART_LEVEL = 53, RESTART_CHECKPOINT = 54,
			RESTART_CHALLENGE = 55, COINS = 56, INFO = 57, LOCKED = 58, UNLOCKED = 59, CANCEL = 60, ERASE = 61,
			DEBUG = 62, TAP_TO_PLAY = 63, LEFT = 64, RIGHT = 65;
	/**
	 * Each of these ids is the first of a run that labels() fills, such as CHAPTER_NAME 70 to 77
	 * and RESULT_ROW 87 to 91. The runs must not overlap: CHALLENGE_NAME takes 78 to 80, which
	 * ends just before UNLOCK_HINT at 81.
	 */
	public static final int CHAPTER_NAME = 70, CHALLENGE_NAME = 78, UNLOCK_HINT = 81, UNLOCKED_HINT = 84,
			RESULT_ROW = 87, RECORD = 92, HELP_TITLE = 140, HELP_BODY = 150, TIP = 160, WEAPON = 170, ARMOR = 174,
			POTION = 178, SPELL = 180, SHIELD = 182, BONUS = 184;
	// Ids the code names itself.
	public static final int CREDITS_TEXT = 110, THE_END = 137, BOUGHT = 227, CHALLENGE_WON = 271,
			ASK_REPLAY_CHALLENGE = 272, NOT_HERE = 283, TOAST_BOUGHT = 293, TOAST_NO_COINS = 294, TOAST_295 = 295,
			LOADING_INTRO = 296, CHALLENGE_LOST = 302, BONUS_INFO = 312, ASK_RESTART_LEVEL = 343,
			ASK_RESTART_CHECKPOINT = 344;
	/** Part 1: language names, index = the button order of the language screen. */
	public static final int LANGUAGE_NAME = 1 << 10;
	/**
	 * There are eleven names. labels() stores name i at LANGUAGE_NAME + i, so "French" gets id
	 * 1024 + 2 = 1026.
	 */
	public static final String[] LANGUAGES = { "English", "German", "French", "Italian", "Spanish",
			"Portuguese", "Russian", "Turkish", "Language 16", "Thai", "Arabic" };

	/** Labels by id, for parts 0 and 1. */
	public static TreeMap<Integer, String> labels() {
		// TreeMap keeps the ids in ascending order for anyone walking the map. A later put for the
		// same id replaces the earlier label.
		TreeMap<Integer, String> t = new TreeMap<>();
		// Id 0 stays empty: the soft-key labels (labelTop, labelBottom) are never set and draw text 0.
		String[] words = { "", "New game", "Chapters", "Challenges", "Options", "Shop", "Home", "Back", "Yes",
				"No", "OK", "Resume", "Restart", "Quit", "Help", "Next", "Previous", "Play", "Continue", "Replay",
				"Main menu", "Language", "Sound settings", "Help & About", "Erase progress", "Privacy policy", "Support",
				"Credits", "Scroll up", "Sound", "Music", "Effects", "Next level", "From checkpoint", "On", "Off",
				"More games", "Quit the game?", "Tap to start", "Start a new game? Saved progress is lost.",
				"Erase all progress?", "Progress erased", "Quit to the main menu?", "Quit this run?",
				"Back to the main menu?", "Replay this level?", "Defeated", "Pause", "Level complete",
				"Challenge results", "Score", "Count", "Time", "Restart the level", "Restart from the checkpoint",
				"Restart the challenge", "Coins", "Info", "Locked", "Unlocked", "Cancel", "Erase", "Debug menu",
				"Tap to play", "<", ">" };
		// The index is the id itself, so words[11], "Resume", lands on RESUME.
		for (int i = 0; i < words.length; i++) {
			t.put(i, words[i]);
		}
		// Eight chapter names fill ids 70 to 77, and the numbers shown start at 1.
		for (int i = 0; i < 8; i++) {
			t.put(CHAPTER_NAME + i, "Chapter " + (i + 1));
		}
		for (int i = 0; i < 3; i++) {
			t.put(CHALLENGE_NAME + i, "Challenge " + (i + 1));
			// The hint for challenge i names chapter 2i + 2, so challenge 1 needs chapter 2 and
			// challenge 3 needs chapter 6.
			t.put(UNLOCK_HINT + i, "Finish chapter " + (2 * i + 2) + " to unlock");
			t.put(UNLOCKED_HINT + i, "Challenge " + (i + 1) + " unlocked");
			t.put(BONUS + i, "Bonus " + (i + 1));
			// BONUS_INFO is 312, so these labels fill ids 312 to 314, while BONUS fills 184 to
			// 186.
			t.put(BONUS_INFO + i, "Bonus " + (i + 1) + ": win challenge " + (i + 1) + " to earn it");
		}
		// Both arrays hold five entries to match the five-step loop below, so any extra entries
		// would be left out.
		String[] rows = { "Enemies defeated x10", "Time bonus", "Best combo x10", "Continues bonus", "Total" };
		String[] records = { "Best score", "Best time", "Pickups", "Damage", "Defeated" };
		for (int i = 0; i < 5; i++) {
			t.put(RESULT_ROW + i, rows[i]);
			t.put(RECORD + i, records[i]);
		}
		// The nine topics fill HELP_TITLE 140 to 148 and HELP_BODY 150 to 158. The loop bound of 9
		// must equal this array's length.
		String[] help = { "Moving", "Attacking", "Charged attack", "Special power", "Switching powers", "Coins",
				"Shop", "Checkpoints", "Challenges" };
		for (int i = 0; i < 9; i++) {
			t.put(HELP_TITLE + i, "Help " + (i + 1) + ": " + help[i]);
			// The body reuses the topic in lower case, giving for example "Help page 2 text:
			// attacking.".
			t.put(HELP_BODY + i, "Help page " + (i + 1) + " text: " + help[i].toLowerCase() + ".");
		}
		// Tips, weapon tiers and armor tiers take four ids each: 160 to 163, 170 to 173 and 174 to
		// 177.
		for (int i = 0; i < 4; i++) {
			t.put(TIP + i, "Loading tip " + (i + 1));
			t.put(WEAPON + i, "Weapon tier " + (i + 1));
			t.put(ARMOR + i, "Armor tier " + (i + 1));
		}
		// Potion, spell and shield levels take two ids each, 178 to 183, so SHIELD ends right
		// before BONUS at 184.
		for (int i = 0; i < 2; i++) {
			t.put(POTION + i, "Potion level " + (i + 1));
			t.put(SPELL + i, "Spell level " + (i + 1));
			t.put(SHIELD + i, "Shield level " + (i + 1));
		}
		// The %s stays in the stored text as it is, because nothing in this method fills it.
		t.put(CREDITS_TEXT, "Credits\nGloftTR2M version %s\nPlaceholder data");
		t.put(THE_END, "The end: all chapters finished");
		t.put(BOUGHT, "Bought");
		t.put(CHALLENGE_WON, "Challenge won");
		t.put(ASK_REPLAY_CHALLENGE, "Replay this challenge?");
		t.put(NOT_HERE, "Notice: the back key does nothing here");
		t.put(TOAST_BOUGHT, "Bought!");
		t.put(TOAST_NO_COINS, "Not enough coins");
		t.put(TOAST_295, "Notice 295");
		t.put(LOADING_INTRO, "Loading text of chapter 1");
		t.put(CHALLENGE_LOST, "Challenge lost");
		t.put(ASK_RESTART_LEVEL, "Restart the level?");
		t.put(ASK_RESTART_CHECKPOINT, "Restart from the last checkpoint?");
		// The language names go into part 1, ids 1024 and up, which is above every part 0 id.
		for (int i = 0; i < LANGUAGES.length; i++) {
			t.put(LANGUAGE_NAME + i, LANGUAGES[i]);
		}
		return t;
	}
}
