/*
 * Holds a constant table of 39 short ids that implementing classes can read.
 */
package unnamed;

public interface AnimIndexTable {
   short[] ids = new short[]{11, 4, 5, 15, 14, 16, 21, 22, 20, 19, 6, 7, 10, 8, 9, 34, 36, 37, 38, 39, 35, 32, 41, 43, 44, 45, 46, 42, 48, 49, 47, 50, 12, 52, 24, 51, 18, 33, 40};
}
