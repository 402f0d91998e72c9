package unnamed;

public final class LevelData {

	public static int[] values;
}
