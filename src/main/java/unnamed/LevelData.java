package unnamed;

public final class LevelData {

	/**
	 * Nine consecutive image ids, 13312 to 13320, read at index 0 to 8.
	 */
	public static int[] unitImageIds = {13312, 13313, 13314, 13315, 13316, 13317, 13318, 13319, 13320};

	// tile image of levels 0 to 3 (levels 4 and 5 use 4096)
	public static int[] tileImageIds = {3072, 3073, 3074, 3075};

	// load mode used when a level is chosen: 2 plays the story first, 0 loads the level
	public static int[] loadModes = {2, 0, 0, 0, 0, 0};
}
