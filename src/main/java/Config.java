/**
 * Game constants: language image suffixes, play modes, result rows and the effect kinds and
 * images of each play mode.
 */
public final class Config
{

	/**
	 * Appended to the language-specific image names, by languageIndex.
	 */
	public static final String[] languageSuffix = {"_en", "_fr", "_de", "_it", "_es"};
	public static final byte freeMode = 0;
	public static final byte careerMode = 1;
	/**
	 * Strings.resultLabels rows of the result screen, by modeId - 30: accuracy (hits for tap
	 * mode), nice, perfect, miss, best streak, score.
	 */
	public static final byte[][] resultRows = {
		{0, 1, 2, 3, 4, 5},
		null,
		{0, 1, 2, 3, 4, 5},
		null,
		null,
		{6, 1, 2, 3, 4, 5}
	};
	/**
	 * Effect kinds: [0] the judgement, [1] the hold.
	 */
	public static final byte[] laneEffects = {0, 1};
	public static final byte[] trackEffects = {0};
	public static final byte[] tapEffects = {0, 1};
	/**
	 * Effect images by kind for modes 30, 32 and 35.
	 */
	public static final String[] firstModeSprites = {"effect0", "hold0"};
	public static final String[] secondModeSprites = {"effect1"};
	public static final String[] thirdModeSprites = {"effect2", "hold2"};
}
