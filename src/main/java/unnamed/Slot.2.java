package unnamed;

/**
 * One command stack entry: type code, optional int data (copied on push) and optional Rect (held
 * by reference).
 */
class Slot {

   Slot() {
   }

   public byte type;
   public int[] data;
   public Rect bounds;
}
