/*
 * Holds a pair of values for sorting and orders pairs by the first value only, ascending or
 * descending.
 */
package quabedex.base.qactions;

import quabedex.base.ValueHolder;

/**
 * Diese Klasse wird für ein Wertepaar beim Sortieren benutzt.
 */
class TwoValueHolder implements Comparable<TwoValueHolder> {

   public ValueHolder a, b;
   private final boolean ascending;

   TwoValueHolder(ValueHolder vh1, ValueHolder vh2, boolean ascending) {
      super();
      this.a = new ValueHolder(vh1);
      this.b = new ValueHolder(vh2);
      this.ascending = ascending;
   }

   @Override
   public int compareTo(TwoValueHolder o) {
      if (ascending) {  // Normal (aufsteigend)...
         return a.compareTo(o.a);
      } else { // absteigend
         // Descending order negates the result. The second value never takes part, so pairs with
         // equal first values compare as equal.
         return a.compareTo(o.a) * -1;
      }
   }

   @Override
   public String toString() {
      return String.format("(%s|%s)", a, b);
   }
}
