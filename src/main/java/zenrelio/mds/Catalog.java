/*
 * Parses a microcode catalog, given as a string, a file or a vector of lines, into one header
 * record and a list of SYS, DEV and OS records. Every constructor funnels into Catalog(Vector,
 * String). The parsed records then back the other methods: date comparison, lookup by package name
 * and re-validation. getByPkgname merges every record for a package into a single Microcode. A
 * static current catalog lets other classes share one instance without passing it around.
 */
package zenrelio.mds;

import com.ibm.esup.pseries.utility.Files;
import com.ibm.esup.pseries.utility.IBMCal;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/**
    The Catalog object encapsulates all the microcode specified in an ACS/Survey's
    microcode catalog, and the Microcode's within.
    Changes to the microcode catalog file can be checked with the verify() method.
*/

public class Catalog {
    /**
     * Renames old package names before lookup; getByPkgname applies only one step, so an alias
     * whose target is itself an alias is not followed.
     */
    private static Hashtable aliasTbl;      // key=old name, data=new name
    static {
        aliasTbl = new Hashtable();
        aliasTbl.put("Regatta-H", "7040-681-system");
        aliasTbl.put("ssa_ultrastar_LP", "ssa_DGHC");
        aliasTbl.put("ssa_ultrastar_XP_DRHC", "ssa_DRHC");
        aliasTbl.put("ssa_ultrastar_ZX_DRVC", "ssa_DRVC");
        aliasTbl.put("Ultrastar 36LZX - SB0A", "Ultrastar 36LZX");
        aliasTbl.put("7024-E20-Service", "7024-Service");
    }

    public static final String catalogName = "catalog.mic";

    private boolean trace = false;          // boolean, debug
    private String catFileNm = null;        // String, catalog file name
    private LineData headerData = null;     // LineData, HDR record
    private Vector dataVec = new Vector();  // Vector of LineData's (SYS, DEV and OS recs)

    /**
     * Process-wide, so every caller of getCurrCatalog sees whatever was last set, including null.
     */
    private static Catalog currCatalog = null;      // Catalog, current microcode catalog

    public Catalog() {
    }

    public Catalog(String catDataStr) throws IOException {
        // No file name is passed, so error messages from this path show the name as 'null'.
        this( Files.fileToVec( new BufferedReader( new StringReader(catDataStr) ) ) );
    }

    public Catalog(File catFile) throws IOException {
        this( Files.fileToVec(catFile.getPath()), catFile.getPath() );
    }

    public Catalog(Vector data) throws IOException {
        this(data, null);
    }

    public Catalog(Vector data, String fname) throws IOException {
        catFileNm = fname;
        trace = (InvUtil.getProperty("trace.report") != null);
        // A null vector yields an empty catalog with no header, skipping the header check; getDate
        // then returns null and sameDate returns false.
        if (data == null)  {
            return;
        }

        String msg = "Invalid line(s) in catalog file '" + catFileNm + "':\n";
        String badLines = "";
        for (int i=0; i<data.size(); i++) {
            String tmpLine = (String)data.elementAt(i);
            LineData lineData = null;
                try {
                // Line numbers passed to LineData are 1-based.
                lineData = new LineData(tmpLine, i+1);
            } catch (ParseException ex) {
                // Unparseable lines are gathered so all of them are reported in one exception,
                // whereas a missing or unknown REC aborts at once.
                badLines = badLines + "\n" + tmpLine + "\n";
                continue;
            }
            String recStr = lineData.get("REC");
            if (recStr == null) {
                throw new IOException(msg + "\n" +
                            "No 'REC' keyword.");
            }
            // Only exact uppercase REC values pass this check, so the case-insensitive tests below
            // only ever see these five.
            if (!recStr.equals("SYS") && !recStr.equals("DEV") &&
                        !recStr.equals("OS") && !recStr.equals("HDR") &&
                        !recStr.equals("BPA")) {
                throw new IOException (msg + "\n" +
                        "invalid 'REC' keyword");
            }
            recStr = lineData.get("REC");
            // BPA records are accepted but discarded; for HDR, a later header replaces an earlier
            // one.
            if (recStr != null && !recStr.equalsIgnoreCase("BPA")) {
                if (recStr.equalsIgnoreCase("HDR")) {
                    headerData = lineData;
                } else {
                    dataVec.addElement(lineData);
                }
            }
        }
        // Bad lines are reported before the missing-header error, so a file with both problems
        // gives only this message.
        if (badLines.length() > 0) {
            throw new IOException(msg + badLines);
        }
        if (headerData == null) {
            throw new IOException("no header record in microcode catalog");
        }
    }

    public boolean sameDate(Catalog aCatalog) {
        if (aCatalog == null) {
            return(false);
        }

        if (this.headerData == null || aCatalog.headerData == null) {
            return(false);
        }
        String thisDate = headerData.get("CATDATE");
        String oldDate = aCatalog.headerData.get("CATDATE");
        if (thisDate == null) {
            return(false);
        }
        // Compares CATDATE as raw strings, so the same date written two ways counts as different.
        return( thisDate.equals( oldDate ) );
    }

    public Microcode getByPkgname( String pkgName ) throws IOException {
        if (trace) {
            System.err.println("getByPkgname (" + pkgName + ") begin.");
        }

        //
        // Convert the package name if necessary
        //

        String convName = pkgName;
        // Looks up convName, which still equals pkgName here, so the alias is applied once.
        if (aliasTbl.get(convName) != null) {
            convName = (String)aliasTbl.get(pkgName);
        }

        //
        // Merge all lines with this package name.
        //

        Microcode micro = null;
        LineData next_lineData;

        for (int i=0; i < dataVec.size(); i++) {
            next_lineData = (LineData)dataVec.elementAt(i);
            // Matching is case-insensitive, and records without PKGNAME compare as "", so a
            // non-empty name never matches them; null is returned when nothing matches.
            if (convName.equalsIgnoreCase(next_lineData.get("PKGNAME", ""))) {
                if (micro == null) {
                    micro = toMicro(next_lineData);
                } else {
                    // Later records are merged into the first match, following catalog line order.
                    micro.add( toMicro(next_lineData) );
                }
            }
        }
        return micro;
    }

// private method to consolidate error handling

    private Microcode toMicro(LineData data) throws IOException {
        try {
            return( new Microcode(data) );
        } catch (ParseException ex) {
            // Wraps the parse failure with the raw line so callers see which record failed.
            throw new IOException("Invalid line in Catalog file:\n" +
                        data.getLine() + "\n" + ex.getMessage());
        }
    }

    public Date getDate() throws IOException {
        if (headerData == null) {
            return( null );
        }

        String dateStr = headerData.get("CATDATE");
        if (dateStr == null) {
            return( null );
        }

        // The CATDATE text is converted to a Date through IBMCal.
        IBMCal c = new IBMCal(dateStr, "");
        return( c.getTime() );
    }

    public String verify() {
        String msgs = "";
        // Re-parses each data record as a Microcode; an empty result means every record parsed,
        // and the header is not checked.
        for (int i=0; i < this.dataVec.size(); i++) {
            LineData next_lineData = (LineData)dataVec.elementAt(i);
            try {
                this.toMicro(next_lineData);
            } catch (IOException ex) {
                msgs += ex.getMessage() + "\n\n";
            }
        }
        return(msgs);
    }

     public String toString() {
        // Header first, then each kept record, each followed by a blank line; BPA records are not
        // reproduced.
        StringBuffer buf = new StringBuffer();
        if (headerData != null) {
            buf.append( headerData.toString() );
            buf.append( "\n\n" );
        }
        for (int i=0; i<dataVec.size(); i++) {
            buf.append( ((LineData)dataVec.elementAt(i)).toString() );
            buf.append( "\n\n" );
        }
        return(buf.toString());
    }

    public int size() {
        // Counts only data records, not the header.
        return( dataVec.size() );
    }

    public static void setCurrCatalog(Catalog aCatalog) {
        currCatalog = aCatalog;
    }

    public static Catalog getCurrCatalog() {
        return(currCatalog);
    }
}
