/*
 * Two tables that ResourceManager reads with the same resource ID. The same index in each list
 * must describe the same file, so both lists must keep the same order and length.
 */
package constants;

public interface ResourceConstants
{
	/**
	 * loadFileIntoByteArray allocates exactly this many bytes and fills them with readFully. A
	 * listed size larger than the file makes the load return null, and a smaller one reads only
	 * the start of the file.
	 */
	public static final int RESOURCE_FILESIZE_LIST[] =
	{
		5331, 5331, 3889, 3693, 3577, 90218, 300, 3868, 2695, 1297, 420, 1102, 770, 1999, 971, 798, 10320, 1586, 2909, 1658, 948, 9779, 25899, 15195, 6972, 841, 569, 311, 515, 617, 5815, 2570, 5584, 12897, 2247, 1200, 378, 304, 17901, 1285, 239, 1597, 2809, 1291, 727, 2860, 4111, 3914, 4093, 2958, 7191, 8833, 2616, 1677, 6886, 34, 1812, 2280, 70, 1645, 3249, 483, 1034, 1094, 477, 1723, 699, 8303, 3677, 1255, 7302, 329, 2267, 1920, 9634, 980, 15418, 861, 795, 1760, 688, 2974, 11111, 10328, 900, 16192, 459, 518, 1647, 656, 16420, 5647, 8186, 3012, 5593, 4015, 1267, 98, 812, 118, 2073, 615, 2268, 623, 3462, 5510, 2566, 2374, 5094, 6310, 8418, 806, 413, 230, 183, 806, 413, 230, 225, 2511,
	}
	;

	/**
	 * Paths with a leading slash, passed to Image.createImage and getResourceAsStream, so they
	 * resolve from the root of the class path.
	 */
	public static final String RESOURCE_FILENAMES_LIST[] =
	{
		"/a", "/b", "/c", "/d", "/e", "/f", "/g", "/h", "/i", "/j", "/k", "/l", "/m", "/n", "/o", "/p", "/q", "/r", "/s", "/t", "/u", "/v", "/w", "/x", "/y", "/z", "/aa", "/ab", "/ac", "/ad", "/ae", "/af", "/ag", "/ah", "/ai", "/aj", "/ak", "/al", "/am", "/an", "/ao", "/ap", "/aq", "/ar", "/as", "/at", "/au", "/av", "/aw", "/ax", "/ay", "/az", "/ba", "/bb", "/bc", "/bd", "/be", "/bf", "/bg", "/bh", "/bi", "/bj", "/bk", "/bl", "/bm", "/bn", "/bo", "/bp", "/bq", "/br", "/bs", "/bt", "/bu", "/bv", "/bw", "/bx", "/by", "/bz", "/ca", "/cb", "/cc", "/cd", "/ce", "/cf", "/cg", "/ch", "/ci", "/cj", "/ck", "/cl", "/cm", "/cn", "/co", "/cp", "/cq", "/cr", "/cs", "/ct", "/cu", "/cv", "/cw", "/cx", "/cy", "/cz", "/da", "/db", "/dc", "/dd", "/de", "/df", "/dg", "/dh", "/di", "/dj", "/dk", "/dl", "/dm", "/dn", "/do", "/dp",
	}
	;

}
