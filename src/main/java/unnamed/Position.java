/*
 * Holds a mutable x, y point for a GameCanvas owner; both constructors set kind to 2.
 */
package unnamed;

final class Position {
   int x = 0;
   int y = 0;
   byte kind;
   final GameCanvas owner;

   private Position(GameCanvas owner, int x, int y, byte flags) {
      this.owner = owner;
      this.kind = 2;
      this.x = x;
      this.y = y;
   }

   Position(GameCanvas owner, int x, int y) {
      this(owner, x, y, (byte)0);
   }
}
