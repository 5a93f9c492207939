/*
 * Holds game data read from a packed config file (car and track tables, AI skill factors) together
 * with the player's progress and settings, and turns that progress into a '~'-separated string and
 * back. getInstance reads the version tag once, builds an instance, runs loadConfig, and applies a
 * stored save only when the save starts with the current tag. serialize and deserialize walk the
 * same field order. deserialize uses parseIndex as a shared cursor that parseInts advances, and
 * sets it back to 0 at the end. packSlots and trimSlots convert between the variable-length
 * ownedCars and the fixed 20-slot playerSlots that appears in the string.
 */
package unnamed;

public final class GameConfig {
	/**
	 * Read once from the VERSION key of /VERSION.cfg and written as the first token of every saved
	 * string; it becomes "UNKNOWN" when the file or the key is missing.
	 */
	private static String versionTag;
	public int carCount;
	public int[][] carProps;
	public String[] carNames;
	public int trackCount;
	public int aiCarCount;
	public String[] trackNames;
	public int[] trackAiDis;
	public int[] trackPolice;
	public int[] trackGotCarId;
	public int[] trackTime;
	/**
	 * loadConfig calls resetDefaults, which replaces this array, so these nine ones only hold
	 * before loading.
	 */
	public int[] trackUnlocked = { 1, 1, 1, 1, 1, 1, 1, 1, 1 };
	public int[] trackCycleNum;
	public int[] trackMode;
	public static int[][] aiCarIds;
	public int[][] quickRallySkills;
	public int[] ownedCars;
	public int startMessageSeen;
	/**
	 * Thirteen static flags shared by every instance; serialize and deserialize move all 13 of
	 * them.
	 */
	public static int[] unlocked = new int[13];
	public int totalScore;
	public int lastWonTrack = 0;
	public int raceCount = 0;
	public int trackIndex = 0;
	public int crashAwarded = 0;
	public int volume = 100;
	public int speedUnit = 0;
	public int language;
	public int musicOff = 1;
	private static GameConfig instance = null;
	public int[] playerSlots = { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
	/**
	 * Cursor into the token array during deserialize; each parsed token advances it by one.
	 */
	private int parseIndex = 0;

	private GameConfig() {
	}

	public static final GameConfig getInstance() {
		if (versionTag == null) {
			try {
				PackedConfig versionConfig;
				versionTag = (versionConfig = new PackedConfig("/VERSION.cfg")).getString("VERSION");
				if (versionTag == null) {
					versionTag = "UNKNOWN";
				}
			} catch (Exception e) {
				versionTag = "UNKNOWN";
			}
		}

		// Each call builds and returns a fresh instance, and loadConfig overwrites the static
		// tables it fills each time.
		instance = new GameConfig();
		instance.loadConfig("/gameconfig1.cfg");
		String saved;
		// A save written under a different version tag is ignored, which leaves the defaults set
		// by loadConfig.
		if ((saved = ResourceLoader.readStringOrDefault("FF6_DATA", (String) null)) != null && instance.matchesVersion(saved)) {
			instance.deserialize(saved);
		}

		return instance;
	}

	public final boolean matchesVersion(String data) {
		// True only when the tag sits at position 0, meaning the data starts with it; a tag that
		// appears later in the string does not count.
		if (data.indexOf(versionTag) == 0) {
			return true;
		} else {
			return false;
		}
	}
	
	private void allocCars() {
		carNames = new String[carCount];
		// Rows stay null until loadConfig fills them from each car's property array.
		carProps = new int[carCount][];
	}
	
	private void allocTracks() {
		trackNames = new String[trackCount];
		trackAiDis = new int[trackCount];
		trackPolice = new int[trackCount];
		trackGotCarId = new int[trackCount];
		trackTime = new int[trackCount];
		trackCycleNum = new int[trackCount];
		trackMode = new int[trackCount];
		// loadConfig replaces these inner arrays with the arrays it reads.
		aiCarIds = new int[trackCount][aiCarCount];
		quickRallySkills = new int[trackCount][];
	}

	/**
	 * Reset to default values
	 */
	private void resetDefaults() {
		// trackUnlocked must have 9 entries here, because deserialize reads exactly that many
		// tokens into it.
		ownedCars = new int[] { 0 };
		startMessageSeen = 0;
		trackUnlocked = new int[] { 1, 0, 0, 0, 0, 0, 0, 0, 0 };
		totalScore = 0;
		raceCount = 0;
		trackIndex = 0;
		crashAwarded = 0;
		volume = 100;
		speedUnit = 0;
		language = -1;
		musicOff = 1;
	}
	
	public final void appendInts(StringBuffer buffer, int[] values) {
		if (values != null) {
			for (int i = 0; i < values.length; ++i) {
				// Each value is followed by '~', so {1, 0} appends "1~0~", and a null array
				// appends nothing.
				buffer.append("" + values[i] + '~');
			}
		}

	}

	/**
	 * Pads ownedCars with -1 up to 20 entries. With 20 or more, the same array is shared rather
	 * than copied.
	 */
	public final void packSlots() {
		// For example, ownedCars {0, 3} gives playerSlots {0, 3, -1, ..., -1} with 20 entries.
		this.playerSlots = new int[] { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
		if (this.ownedCars.length < 20) {
			for (int i = 0; i < this.ownedCars.length; ++i) {
				this.playerSlots[i] = this.ownedCars[i];
			}

		} else {
			this.playerSlots = this.ownedCars;
		}
	}

	/**
	 * The field order must match deserialize exactly. That is 1 tag + 20 slots + 9 options + 8
	 * values + 13 unlocked + totalScore + level = 53 tokens.
	 */
	public final String serialize() {
		StringBuffer buffer;
		(buffer = new StringBuffer()).append(GameConfig.versionTag + '~');
		// Must run before playerSlots is appended so that the string reflects the current
		// ownedCars.
		this.packSlots();
		this.appendInts(buffer, this.playerSlots);
		this.appendInts(buffer, this.trackUnlocked);
		buffer.append("" + GameConfig.this.startMessageSeen + '~');
		buffer.append("" + GameConfig.this.raceCount + '~');
		buffer.append("" + GameConfig.this.trackIndex + '~');
		buffer.append("" + GameConfig.this.volume + '~');
		buffer.append("" + GameConfig.this.speedUnit + '~');
		buffer.append("" + GameConfig.this.crashAwarded + '~');
		buffer.append("" + GameConfig.this.language + '~');
		buffer.append("" + GameConfig.this.musicOff + '~');
		this.appendInts(buffer, unlocked);
		buffer.append("" + GameConfig.this.totalScore + '~');
		buffer.append("" + GameConfig.this.lastWonTrack + '~');
		return buffer.toString();
	}

	public final void parseInts(int[] values, String[] tokens) {
		if (values != null) {
			for (int i = 0; i < values.length; ++i) {
				// Reads exactly values.length tokens starting at parseIndex. A non-numeric token
				// throws NumberFormatException, and too few tokens throw an index exception.
				values[i] = Integer.parseInt(tokens[GameConfig.this.parseIndex++]);
			}
		}

	}

	/**
	 * Keeps the first `used` entries, so the used slots are assumed to sit before any -1. With no
	 * used slots, ownedCars keeps its previous value.
	 */
	public final void trimSlots() {
		if (this.playerSlots == null) {
			this.playerSlots = new int[] { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
		} else if (this.playerSlots.length == 0) {
			this.playerSlots = new int[] { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
		} else {
			// Example: playerSlots {0, 3, -1, ...} counts 2 used entries and sets ownedCars to {0,
			// 3}.
			int used = 0;

			for (int i = 0; i < this.playerSlots.length; ++i) {
				if (this.playerSlots[i] != -1) {
					++used;
				}
			}

			if (used > 0) {
				int[] trimmed = new int[used];
				for (int i = 0; i < trimmed.length; ++i) {
					trimmed[i] = this.playerSlots[i];
				}

				this.ownedCars = trimmed;
			}

		}
	}

	public final void deserialize(String data) {
		// The tokens arrive in serialize's order, starting with the version tag.
		String[] tokens = NumberParser.split(data, '~');
		// skip the version tag
		++GameConfig.this.parseIndex;
		// This runs before parsing so that trackUnlocked and ownedCars start from their defaults;
		// the parsed values then overwrite them.
		this.resetDefaults();
		// Reads as many tokens as playerSlots has entries, which is 20 for the field's initial
		// array.
		this.parseInts(this.playerSlots, tokens);
		this.trimSlots();
		this.parseInts(this.trackUnlocked, tokens);
		this.startMessageSeen = Integer.parseInt(tokens[GameConfig.this.parseIndex++]);
		this.raceCount = Integer.parseInt(tokens[GameConfig.this.parseIndex++]);
		this.trackIndex = Integer.parseInt(tokens[GameConfig.this.parseIndex++]);
		this.volume = Integer.parseInt(tokens[GameConfig.this.parseIndex++]);
		this.speedUnit = Integer.parseInt(tokens[GameConfig.this.parseIndex++]);
		this.crashAwarded = Integer.parseInt(tokens[GameConfig.this.parseIndex++]);
		this.language = Integer.parseInt(tokens[GameConfig.this.parseIndex++]);
		this.musicOff = Integer.parseInt(tokens[GameConfig.this.parseIndex++]);
		this.parseInts(unlocked, tokens);
		this.totalScore = Integer.parseInt(tokens[GameConfig.this.parseIndex++]);
		this.lastWonTrack = Integer.parseInt(tokens[GameConfig.this.parseIndex++]);
		// Resetting the cursor lets a later call start again at the first token.
		this.parseIndex = 0;
	}

	public final void loadConfig(String path) {
		PackedConfig config;
		// The AI skill table goes into Racer's static field, not into this instance.
		Racer.skillFactors = (config = new PackedConfig(path)).getIntArray("AIskill");
		if (Racer.skillFactors == null) {
			int[] defaults;
			// Eleven default factors, used when the config has no AIskill entry.
			Racer.skillFactors = defaults = new int[]{72, 76, 80, 84, 88, 92, 94, 95, 96, 97, 98};
		}

		// The counts must be read before allocating, because allocCars and allocTracks size their
		// arrays from them.
		this.carCount = config.getInt("car.number");
		this.trackCount = config.getInt("track.number");
		this.aiCarCount = config.getInt("track.aiCarNum");
		this.allocCars();
		this.allocTracks();
		this.resetDefaults();
		String carPrefix = "car.";

		for(int i = 0; i < this.carCount; ++i) {
			// Keys are built as "car.car" + index + suffix, so the name of car 2 is read from
			// "car.car2.name".
			this.carNames[i] = config.getString(carPrefix + "car" + i + ".name");
			this.carProps[i] = config.getIntArray(carPrefix + "car" + i + ".property");
		}

		String trackPrefix = "track.";

		for(int i = 0; i < this.trackCount; ++i) {
			// Track keys follow the same pattern, so track 0's aidis value comes from
			// "track.track0.aidis".
			this.trackNames[i] = config.getString(trackPrefix + "track" + i + ".name");
			this.trackAiDis[i] = config.getInt(trackPrefix + "track" + i + ".aidis");
			this.trackPolice[i] = config.getInt(trackPrefix + "track" + i + ".police");
			this.trackGotCarId[i] = config.getInt(trackPrefix + "track" + i + ".gotCarID");
			this.trackTime[i] = config.getInt(trackPrefix + "track" + i + ".time");
			this.trackCycleNum[i] = config.getInt(trackPrefix + "track" + i + ".cyclenum");
			this.trackMode[i] = config.getInt(trackPrefix + "track" + i + ".mode");
			aiCarIds[i] = config.getIntArray(trackPrefix + "track" + i + ".ai_car_id");
			this.quickRallySkills[i] = config.getIntArray(trackPrefix + "track" + i + ".quick_rally_car_skill");
		}

	}
}
