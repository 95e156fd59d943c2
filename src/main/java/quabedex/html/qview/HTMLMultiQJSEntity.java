/*
 * Collects the checkbox ids of one multiple-choice question, split into exclusive and ordinary
 * options, and writes the browser script that keeps the two groups apart. createJS2 writes two
 * click handlers that untick conflicting boxes. createJS writes statements, used inside
 * __checkSingle_, that disable conflicting boxes instead. addJS chains several entities so that
 * the script variable numbers they declare do not clash.
 */
package quabedex.html.qview;

import java.util.LinkedList;

import quabedex.base.StringList;

public class HTMLMultiQJSEntity {
    /**
     * Ids of ordinary and exclusive boxes, in the order added. Each list is walked with reset,
     * hasNext and next, so every pass starts with reset.
     */
    private StringList normal, single;
    /**
     * Next free numbers for the s_ and n_ script variables; set only by createJS and read back
     * through the getters.
     */
    private int n_start, s_start;
    
    // fuer checkBox -- multiQ
    public HTMLMultiQJSEntity() {
        normal=new StringList();
        single=new StringList();
    }
    
    public void addSingle(String e) {
        single.add(e);
    }
    
    public void addNormal(String e) {
        normal.add(e);
    }
    
    public void createJS2(StringList jsZeilen, String namen) {
        String s;
        
        // Handler for an exclusive box: unticks every box, ordinary and exclusive, then sets the
        // clicked one to the opposite of the state read on entry.
        jsZeilen.add("function checks_"+namen+"(buttonId)");
        jsZeilen.add("{");
        jsZeilen.add("   b=document.getElementById(buttonId).checked;");
        normal.reset();
        while(normal.hasNext()) {
            s=normal.next();
            jsZeilen.add("   document.getElementById(\""+s+"\").checked=false;");
        }
        single.reset();
        while(single.hasNext()) {
            s=single.next();
            jsZeilen.add("   document.getElementById(\""+s+"\").checked=false;");
        }
        jsZeilen.add("   document.getElementById(buttonId).checked=!b;");
        jsZeilen.add("}");

        // Handler for an ordinary box: unticks only the exclusive boxes and leaves other ordinary
        // ticks in place.
        jsZeilen.add("function checkn_"+namen+"(buttonId)");
        jsZeilen.add("{");
        jsZeilen.add("   b=document.getElementById(buttonId).checked;");
        single.reset();
        while(single.hasNext()) {
            s=single.next();
            jsZeilen.add("   document.getElementById(\""+s+"\").checked=false;");
        }
        jsZeilen.add("   document.getElementById(buttonId).checked=!b;");
        jsZeilen.add("}");
    } 
    
    public void createJS(StringList jsZeilen,int single_start, int normal_start) {
        String s;
        
        s_start=single_start;
        n_start=normal_start;
        int snum=single.size();
        int nnum=normal.size();
        // Writes nothing when either group is empty, since there is then no conflict; the counters
        // still end at the passed start values.
        if(snum>0 && nnum>0) {
            String[] sids=new String[snum];
            String[] nids=new String[nnum];
            
            single.reset();
            for(int i=0;i<snum;i++) {
                // Numbers continue from the given starts. For example, two exclusive and three
                // ordinary boxes starting at 1 give s_1, s_2 and n_1 to n_3, after which the
                // getters return 3 and 4.
                s="s_"+s_start;
                sids[i]=s;
                s_start++;
                s="   "+s+"=document.getElementById(\""+single.next()+"\");";
                jsZeilen.add(s);
            }
            normal.reset();
            for(int i=0;i<nnum;i++) {
                s="n_"+n_start;
                nids[i]=s;
                n_start++;
                s="   "+s+"=document.getElementById(\""+normal.next()+"\");";
                jsZeilen.add(s);
            }
            
            String sv;
            // If any exclusive box is ticked, every box is disabled and then only the ticked
            // exclusive ones are re-enabled, so they can still be unticked.
            sv="if(";
            for(int i=0;i<snum;i++) {
                s=sids[i];
                sv+=s+".checked";
                if(i<snum-1) sv+=" || ";
            }
            sv+=")";
            jsZeilen.add("   "+sv);
            jsZeilen.add("   {");
            for(int i=0;i<nnum;i++)
                jsZeilen.add("      "+nids[i]+".disabled=true;");
            for(int i=0;i<snum;i++)
                jsZeilen.add("      "+sids[i]+".disabled=true;");
            for(int i=0;i<snum;i++) {
                jsZeilen.add("      if("+sids[i]+".checked)");
                jsZeilen.add("         {   "+sids[i]+".disabled=false;   };");
            }
            jsZeilen.add("   }");
            jsZeilen.add("   else");
            jsZeilen.add("   {");
            
            for(int i=0;i<nnum;i++)
                jsZeilen.add("      "+nids[i]+".disabled=false;");
            for(int i=0;i<snum;i++)
                jsZeilen.add("      "+sids[i]+".disabled=false;");
            jsZeilen.add("   };");
            sv="";
            // Any ticked ordinary box disables all exclusive ones.
            for(int i=0;i<nnum;i++) {
                s=nids[i]+".checked";
                sv+=s;
                if(i<nnum-1) sv+=" || ";
            }
            jsZeilen.add("   if("+sv+")");
            jsZeilen.add("   {");            
            for(int i=0;i<snum;i++)
                jsZeilen.add("         "+sids[i]+".disabled=true;");
            jsZeilen.add("   }");            
        }
    }
    
    public static void addJS(StringList jsZeilen, LinkedList<HTMLMultiQJSEntity> zahlen) {
        // Numbering starts at 1, and each entity continues where the previous one ended.
        int n_start=1;
        int s_start=1;
        for(HTMLMultiQJSEntity mm: zahlen) {
            mm.createJS(jsZeilen, s_start, n_start);
            s_start=mm.getSingleStart();
            n_start=mm.getNormalStart();
        }
    }
    
    public int getSingleStart() {
        return s_start;
    }
    
    public int getNormalStart() {
        return n_start;
    }
}
