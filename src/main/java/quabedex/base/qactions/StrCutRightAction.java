/*
 * Drops the last index characters of the source text and stores the rest in the destination
 * variable.
 */
package quabedex.base.qactions;

class StrCutRightAction extends StrCutAction {

   StrCutRightAction(String sdst, String ssrc, int index) {
      super(sdst, ssrc, index);
   }

   @Override
   public void perform() {
      String val = src.getText();
      int dstIndex = val.length() - this.index;
      // Example: abcdef with index 2 gives dstIndex 4 and abcd. When nothing would remain, the
      // destination is left unchanged.
      if (dstIndex > 0) {
         val = val.substring(0, dstIndex);
         dst.setStringValue(val);
      }
   }

}
