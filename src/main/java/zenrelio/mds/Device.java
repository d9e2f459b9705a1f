package zenrelio.mds;

import com.ibm.esup.pseries.utility.PushBackBuffRdr;
import com.ibm.esup.pseries.utility.Strings;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.StringTokenizer;

/**
    This class encapsulates the Device element within the MicroSurvey.mds file.
    This class is also responsible for analyzing the update action
    and generating the HTML table rows for the device.
*/

public class Device {
    public static final int STAT_ERR = 1;   // analysis determined an error
    public static final int STAT_OK = 0;    // analysis is within expectations


    public int status = STAT_OK;           // int, analysis status
    /* Survey Data */
    private LineData devData = null;       // LineData, device data from survey
    private Microcode microcode = null;     // Microcode device data IF any
    private Host installHost = null;       // Host object of host containing this adapter
    public String deviceId;                // String, device ID
    private String pkgName;                 // String, PKGNAME

    /* Calculated Fields */
    private int updateAction = 0;           // int, update action
    private String hardwarePrereq = null;   // String, hardware prerequisite
    private boolean oldSurvey = false;      // boolean, received a OLD-style Adap item instead of a LineData
    /* working fields */
    private boolean trace = false;          // boolean, trace
    private String errorMsg = null;         // String, error message


    public String prereqs = null;           // String, prerequisites, "++" separated

    public Device() {
    }

    /**
     * REC must be present in lineData, because it is dereferenced without a null check. A missing
     * PKGNAME is written back as "unknown" into the same LineData the caller passed. A record
     * Microcode cannot parse is only logged, which leaves microcode null and later blanks the
     * access column.
     */
    public Device(LineData lineData, Host aHost) throws ParseException {
        trace = (InvUtil.getProperty("trace.report") != null);
        installHost = aHost;
        devData = lineData;
        if (devData.get("REC").equalsIgnoreCase("ERR")) {
            status = STAT_ERR;
        }

        // system records are identified by their component type
        if ((devData.get("REC")).equalsIgnoreCase("SYS")) {
            deviceId = Version.getCmpType(devData);
        } else {
            deviceId = devData.get("DEVNM", "unknown");
        }

        pkgName = devData.get("PKGNAME");
        if (pkgName == null) {
            devData.put("PKGNAME", "unknown");
            pkgName = "unknown";
        }

        try {
            microcode = new Microcode(devData);
        } catch (ParseException ex) {
            System.err.println("Device init: " + ex.getMessage());
            microcode = null;
        }
    }

    // construct from OLD-style adapter string in ACS report
    public Device(String devStr) throws ParseException {
        trace = (InvUtil.getProperty("trace.report") != null);
        oldSurvey = true;
        StringTokenizer tok = new StringTokenizer(devStr, ":");
        if (tok.countTokens() < 3) {
            throw new ParseException("invalid device line: '" + devStr + "'");
        }
        deviceId = tok.nextToken();
        pkgName = tok.nextToken();
        String linkLvl = tok.nextToken();
        if (tok.hasMoreElements()) {
            hardwarePrereq = tok.nextToken();
        }
        devData = Version.toVdata(deviceId, pkgName, linkLvl);

        // look up the microcode in the current catalog
        Catalog currCatalog = Catalog.getCurrCatalog();
        if (currCatalog != null) {
            try {
                microcode = currCatalog.getByPkgname(pkgName);
            } catch (IOException ex) {
                throw new ParseException("Invalid microcode catalog:\n" + ex.toString());
            }
        }
        if (microcode != null) {
            devData.add( microcode.getData() );
        }
    }

    /**
     * installHost is assigned only after construction, so the old-style constructor must not use
     * the host.
     */
    public static Device parse(PushBackBuffRdr rdr, Host aHost) throws ParseException, IOException {
        Device aDevice = new Device(rdr.readLine());
        aDevice.installHost = aHost;
        return(aDevice);
    }

    /**
    * determines the update action of this device
    * (and the prerequisites for OLD-style survey data).
    */
    public void analyze() {
        // installHost must already be set when tracing, since its hostname is read before anything
        // else. Error paths force action 4, which getUpdateActionHTML shows in red with a help
        // link.
        if (trace) {
            System.err.println("\nanalyze " + installHost.getHostname());
        }

        if (status == STAT_ERR) {
            updateAction = 4;
            return;
        }

        try {
            updateAction = Version.getUpdateAction(devData);
        } catch (MdsException ex) {
            status = STAT_ERR;
            updateAction = 4;
            errorMsg = ex.getMessage();
            dumpError();
            return;
        }

        // For old-style data, analyze0 can replace the action Version computed above.
        if (oldSurvey) {
            analyze0();
        }

        if (trace) {
            System.err.println("analyze (" + deviceId + ") done: " +
                        " update=" + Version.updNameArr[updateAction]);
        }
    }

    /**
     * Without catalog microcode the action becomes 0 regardless of what Version computed. Software
     * APARs are added before the hardware prerequisite, and entries are joined by "++".
     */
    private void analyze0() {
        if (microcode == null) {
            updateAction = 0;
            return;
        }

        getSoftPrereqHC( installHost.getOsLvl() );

        if (hardwarePrereq != null) {
            if (prereqs == null) {
            prereqs = escapeHtml(hardwarePrereq);
            } else {
                prereqs = prereqs + "++" + escapeHtml(hardwarePrereq);
            }
        }
    }

    private String getAccess() {
        if (microcode == null) {
            return("");
        }
        if (status == STAT_ERR) {
            return( "" );
        }
        return( (microcode.isDownloadable())? "Yes" : "No" );
    }

    public boolean usesLDB() {
        String tmpStr = devData.get("LDB");
        return( tmpStr != null && tmpStr.equalsIgnoreCase("Y"));
    }

    public LineData getData() {
        return( devData );
    }

    /**
    * Hard-coded software prereqs for problem devices; adds the first
    * missing APAR to the prereqs.
    */
    private void getSoftPrereqHC(String aosLvl) {

        /* Scallop microcode requires diag filesets */
        if (pkgName.equals("Scallop Enclosure")) {
            // Each branch stops at the first fileset that fails its check, so at most one APAR
            // link is added per call. An OS level not listed here adds nothing.
            if (aosLvl.equals("4.3.3")) {
                if (checkPrereq("IY13429", "bos.diag.com", "4.3.3.26")) {
                    return;
                }
                if (checkPrereq("IY13429", "bos.diag.rte", "4.3.3.26")) {
                    return;
                }
                if (checkPrereq("IY13429", "bos.diag.util", "4.3.3.27")) {
                    return;
                }
                if (checkPrereq("IY13429", "devices.scsi.ses.diag", "4.3.3.26")) {
                    return;
                }
            }
            if (aosLvl.equals("4.2.1")) {
                if (checkPrereq("IY13946", "bos.diag.util", "4.2.1.13")) {
                    return;
                }
                if (checkPrereq("IY13946", "devices.scsi.ses.diag", "4.2.1.5")) {
                    return;
                }
            }
        }

        /* Trombone microcode requires pci.14102e00.rte/diag filesets */
        if (pkgName.equals("Trombone")) {
            if (aosLvl.equals("4.3.3")) {
                if (checkPrereq("IY12054", "devices.pci.14102e00.diag", "4.3.3.25")) {
                    return;
                }
                if (checkPrereq("IY12054", "devices.pci.14102e00.rte", "4.3.3.25")) {
                    return;
                }
            }
        }
    }

    /**
     * Returns true, after appending an APAR link, when filesetChk rejects the fileset at reqLvl.
     * The link target is the url.apar property with the APAR number appended.
     */
    private boolean checkPrereq(String aparNbr, String fName, String reqLvl) {
        if (!installHost.filesetChk(fName, reqLvl)) {
            String url = InvUtil.getProperty("url.apar");
            aparNbr = "<a href='" + url + aparNbr + "' target=_blank>" +
                          aparNbr + "</a>";
            if (prereqs == null) {
            prereqs = aparNbr;
            } else {
                prereqs = prereqs + "++" + aparNbr;
            }
            return(true);
        }
        return(false);
    }

    /**
    * adds a new device via a comma delimiter (as expected by HView displays).
    */
    public void addDevice(Device newDevice) {
        // Only the ID list grows; the other device's data and prereqs are not merged.
        // getDisplayIds later splits on these commas.
        deviceId = deviceId + "," + newDevice.deviceId;
    }

    /**
     * This takes a Device, so it overloads rather than overrides equals(Object). It is only chosen
     * when the argument's static type is Device. Devices match on DEVTYPE (or PKGNAME when DEVTYPE
     * is absent), then on ID root, then on install level.
     */
    public boolean equals(Device aDevice) {
        if (aDevice == null) {
            return( false );
        }

        if ( devData.get("DEVTYPE") != null) {
            if ( !this.get("DEVTYPE").equals( aDevice.get("DEVTYPE") ) ) {
                return( false );
            }
        } else {
            String tmpStr = this.get("PKGNAME");    // can't equate 2 null DEVTYPEs
            // A null PKGNAME on this side skips the check, so the ID root and install level alone
            // decide.
            if (tmpStr != null && !tmpStr.equals( aDevice.get("PKGNAME") ) ) {
                return( false );
            }
        }

        // Device types equal OK -- now the alphabetic roots of the device IDs must match

        String idRoot = this.getDeviceIdRoot();
        String otherIdRoot = aDevice.getDeviceIdRoot();
        if ( !idRoot.equals(otherIdRoot) ) {
            return( false );
        }

        return( Version.sameInstallLvl(devData, aDevice.devData) );   // gotta match as well
    }

    /**
     * Devices equal by DEVTYPE share a hash. Every device without a DEVTYPE hashes to 1.
     */
    public int hashCode() {
        String devType = this.get("DEVTYPE");
        return( (devType == null)? 1 : devType.hashCode() );
    }

    public Microcode getMicrocode() {
        return( microcode );
    }

    public Host getHost() {
        return( installHost );
    }

    public boolean isFirmware() {
        String recStr = devData.get("REC", "");
        return( recStr.equalsIgnoreCase("SYS") );      // true if server firmware
    }

    public int getUpdateAction() {
        return( updateAction );
    }

    public String get(String key) {
        if (devData == null) {
            return( null );
        } else {
            return( devData.get(key) );
        }
    }

    public String getUpdateActionHTML() {
        // updateAction indexes Version.updNameArr, and analyze uses 4 for errors, so the array
        // must cover that index. Values above 1 are shown in red, and values above 2 also link to
        // help.
        String retStr = Version.updNameArr[updateAction];
        if (retStr.length() <= 0) {
            retStr = "&nbsp;";
        }
        if (updateAction > 1) {
            retStr = "<font color=red>" + retStr + "</font>";
        }
        if (updateAction > 2) {
            retStr = InvUtil.getHelpHref("need") + retStr + "</a>";
        }
        return(retStr);
    }

    public void displayHView(PrintWriter outStr, boolean showPrereqs) {
        outStr.print("<tr align=left>\n");
        String tmpStr = devData.get("DESC", "");
        String env = InvUtil.getProperty("environment");
        if (tmpStr.length() <= 0) {
            outStr.print( this.td("Unknown") );
        } else {
            // The description is escaped first and only then are ";" separators turned into line
            // breaks, so the inserted markup survives.
            String descHtml = Strings.replace(escapeHtml(tmpStr), ";", "<br>");
            // In the web environment no in-page anchor is emitted; otherwise the cell links to the
            // description's anchor.
            if ((env != null) && env.equals("web")) {
                outStr.print( "<td>" + descHtml + "</td>\n");
            } else {
                tmpStr = Microcode.descrToLink( devData.get("DESC", "") );   // protect stuff that breaks anchor
                outStr.print( "<td><a href='#" + escapeHtml(tmpStr) + "'>" + descHtml + "</a></td>\n" );
            }
        }
        outStr.print( this.td( Strings.replace(escapeHtml(this.getDisplayIds()), ",", "<br>") ) );
        outStr.print( this.td( this.getUpdateActionHTML() ) );
        outStr.print( this.td( Version.toHtml(Version.getInLvl(devData)) ) );
        outStr.print( this.td( Version.toHtml(Version.getLtLvl(devData)) ) );
        if (showPrereqs) {
            // prereqs is printed unescaped because it holds the anchor markup built by
            // checkPrereq.
            outStr.print( this.td( Strings.replace( (prereqs == null)? "None" : prereqs, "++", "<br>") ) );
        }
        outStr.print( this.td( this.getAccess() ) );
        outStr.print("</tr>\n");
    }

    /**
     * Returns "" when the ID starts with a non-letter.
     */
    private static String getLdevRootName(String aDeviceRec) {
        // leading letters of the device name, e.g. "scsi" in "scsi0"

        if (aDeviceRec == null) {
            return(null);
        }

        for (int i=0; i<aDeviceRec.length(); i++) {
            if (!Character.isLetter( aDeviceRec.charAt(i) )) {
                return( aDeviceRec.substring(0, i) );
            }
        }
        return( aDeviceRec );   // all letters
    }

    /**
     * Example: "scsi5,scsi0,scsi2,scsi1" sorts to 0,1,2,5 and is shown as "scsi0-2,scsi5". If any
     * token's suffix after the root is not an integer, the raw comma list is returned unchanged.
     */
    public String getDisplayIds() {
        if (deviceId.indexOf(",") < 0) {
            return( deviceId );     // no need to calculate display ID's
        }

        // there may be many of these; collapse sequential numbers into ranges
        String idRoot = getDeviceIdRoot();

        if (idRoot.equals(deviceId)) {
            return( deviceId );
        }

        StringTokenizer tok = new StringTokenizer(deviceId, ",");
        int num = tok.countTokens();
        int[] nums = new int[num];
        String tmpStr;

        // ASSUMPTION: tokens are all the alphabetic root followed by a number
        int idLen = idRoot.length();
        try {
            for (int i=0; i<num; i++) {
                tmpStr = tok.nextToken();
                nums[i] = Integer.parseInt( tmpStr.substring(idLen) );
            }
        } catch (NumberFormatException ex) {
            return( deviceId );      // numbers not strictly numbers, just return devName(s)
        }
        InvUtil.bubbleSort(nums, num);

        String retStr = null;
        int rangeStart = nums[0];
        int j;
        for (j=0; j<nums.length - 1; j++) {
            // A gap between neighbouring numbers closes the current range. A range of one number
            // is printed without a dash.
            if (nums[j] != nums[j+1]-1) {
                // range ended
                if (rangeStart == nums[j]) {
                    tmpStr = idRoot + rangeStart;
                } else {
                    tmpStr = idRoot + rangeStart + "-" + nums[j];
                }
                if (retStr == null) {
                    retStr = tmpStr;
                } else {
                    retStr += "," + tmpStr;
                }
                rangeStart = nums[j+1];     // start using the next array/token
            }
        }

        // finish off the last range
        if (retStr == null) {
            tmpStr = idRoot + rangeStart + "-" + nums[j];
        } else if (rangeStart == nums[j]) {
            tmpStr = retStr + "," + idRoot + nums[j];
        } else {
            tmpStr = retStr + "," + idRoot + rangeStart + "-" + nums[j];
        }

        return( tmpStr );
    }

    public void displayMView(PrintWriter outStr, String hostname) {
        outStr.print("<tr>\n");
        outStr.print( this.td( escapeHtml(hostname) ) );
        outStr.print( this.td( Strings.replace(escapeHtml(this.getDisplayIds()), ",", "<br>") ) );
        outStr.print( this.td( Version.toHtml(Version.getInLvl(devData)) ) );
        outStr.print( this.td( this.getUpdateActionHTML() ) );
        outStr.print( this.td( Strings.replace( (prereqs == null)? "None" : prereqs, "++", "<br>") ) );
        outStr.print("</tr>\n");
    }

    /**
     * Apostrophes are escaped too, because the href attributes built here are quoted with single
     * quotes.
     */
    private static String escapeHtml(String astr) {
        if (astr == null) {
            return(null);
        }
        StringBuffer buf = new StringBuffer(astr.length());
        for (int i=0; i<astr.length(); i++) {
            char c = astr.charAt(i);
            switch (c) {
                case '&':  buf.append("&amp;");  break;
                case '<':  buf.append("&lt;");   break;
                case '>':  buf.append("&gt;");   break;
                case '"':  buf.append("&quot;"); break;
                case '\'': buf.append("&#39;");  break;
                default:   buf.append(c);
            }
        }
        return(buf.toString());
    }

    /**
     * The value is trimmed first. Cells starting with "<b>A:" are right aligned; all others are
     * centred.
     */
    private static String td(String astr) {
    // null or blank values give an empty cell
        if (astr == null) {
            return("<td>&nbsp;</td>");
        }
        astr = astr.trim();
        if (astr.length() <= 0) {
            return("<td>&nbsp;</td>");
        }
        String align = "center";
        if (astr.startsWith("<b>A:")) {
            align = "right";
        }
        return( "<td align=" + align + ">" + InvUtil.nbsp(astr) + "</td>\n");
    }

    public String getDeviceId() {
        return( deviceId );
    }

     /**
    * returns the leading alphabetic part of a device's ID.
    *
    * usage is to determine if a "ssa0" device should update "ssa0/1/3/etc.",
    * if a scsi0 device should update all "scsi*" devices, etc.
    */
    public String getDeviceIdRoot() {
        return( Device.getLdevRootName( this.getDeviceId() ) );
    }

    public void dumpError() {
        if (errorMsg != null) {
            System.err.println("error, host=" + installHost.getHostname()
                        + " device=" + deviceId + " : " + errorMsg);
        }
    }
}
