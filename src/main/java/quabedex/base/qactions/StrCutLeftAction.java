/*
 * Drops the first index characters of the source text and stores the rest in the destination
 * variable.
 */
package quabedex.base.qactions;

class StrCutLeftAction extends StrCutAction {

   StrCutLeftAction(String sdst, String ssrc, int index) {
      super(sdst, ssrc, index);
   }

   @Override
   public void perform() {
      String val = src.getText();
      // Example: abcdef with index 2 gives cdef, while an index of 6 or more leaves the
      // destination unchanged.
      if (val.length() > this.index) {
         val = val.substring(this.index);
         dst.setStringValue(val);
      }

   }

}
