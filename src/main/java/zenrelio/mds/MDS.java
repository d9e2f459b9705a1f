package zenrelio.mds;

import com.ibm.esup.pseries.utility.PushBackBuffRdr;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * Holds the physical systems and hosts read from invscout
 * survey data and writes the Microcode Discovery Service
 * HTML report for them.
 */


public class MDS {

    private PrintWriter out = null;
    private Vector physVec;
    private Vector badLines;
    private int unknownRecs = 0;



    public MDS() {
        physVec = new Vector();
        badLines = new Vector();
    }


    /**
     * MDS <properties file> <catalog file> <survey file>... writes the report on standard output,
     * or the error page and exit status 1.
     */
    public static void main(String[] args) {
        if (args.length < 3) {
            System.err.println("usage: MDS <properties file> <catalog file> <survey file>...");
            System.exit(2);
        }
        PrintWriter out = new PrintWriter(System.out);
        try {
            Properties props = InvUtil.readPropertiesNoExit(args[0]);
            InvUtil.setProperties(props);
            new IsVersion(props);
            Catalog.setCurrCatalog(new Catalog(new File(args[1])));

            MDS mds = new MDS();
            for (int i = 2; i < args.length; i++) {
                // a file that gives no host is not a survey either, e.g. plain text
                int nHosts = mds.getHosts().size();
                PushBackBuffRdr sysIn = new PushBackBuffRdr(new FileReader(args[i]));
                boolean isSurvey = mds.parse(sysIn) && mds.getHosts().size() > nHosts;
                sysIn.close();
                if (!isSurvey) {
                    throw new ParseException("'" + args[i] + "' is not a survey file");
                }
            }
            mds.analyze();
            mds.display(out);
        } catch (Exception e) {
            InvUtil.printErrorHead(out);
            out.println("<p>" + escapeHtml(e.getMessage()) + "<p>");
            InvUtil.prnFeedback(out);
            InvUtil.prnHtmlTail(out);
            out.flush();
            System.exit(1);
        }
        out.flush();
    }





    /**
     * converts the data from the file to an internal representation
     * @throws ParseException
     */

    public boolean parse_1(PushBackBuffRdr sysIn, String surveyHostname)
            throws IOException, ParseException {


        // get count of physical systems

        String line;
        String fileCountStr = "";
        String totalHostCountStr = "";
        int nPhysSys, nReportedHosts;
        if ((line = sysIn.readLine()) == null) {
            return false;
        }


        try {
            fileCountStr = line;
            nPhysSys = Integer.parseInt(fileCountStr);
            // A missing second line gives null, which Integer.parseInt also rejects, so it is
            // reported through the same ParseException.
            totalHostCountStr = sysIn.readLine();
            nReportedHosts = Integer.parseInt(totalHostCountStr);
        } catch (NumberFormatException nfe) {
            throw new ParseException("invalid file count ("
                    + fileCountStr + ") or total host count ("
                    + totalHostCountStr + ")");
        }

        // Hosts are counted as a difference, so hosts held from an earlier parse call do not count
        // against this file. Hosts with status 3 are never counted. For example, 2 hosts before
        // and 5 after means the file must report 3.
        int startHostCount = getHostCount();
        // One LineData, holding only the survey host name, is shared by every physical system
        // parsed from this file.
        LineData newData = new LineData();
        if (surveyHostname != null) {
            newData.put("SURVEYHOSTNAME", surveyHostname);
        }
        for (int i = 0; i < nPhysSys; i++) {

            // create internal structure for physical system

            physVec.addElement(PhysSys.parse(sysIn, this, newData));
        }

        int currHostCount = getHostCount();
        if ((currHostCount - startHostCount) != nReportedHosts) {
            throw new ParseException("Expecting "
                    + nReportedHosts
                    + " hosts in file, found "
                    + (currHostCount - startHostCount));
        }

        // add dummy physical systems for inaccessible hosts

        line = sysIn.readLine();
        int nFailed = 0;
        try {
            // A missing fail-count line is null and fails here as well.
            nFailed = Integer.parseInt(line);
        } catch (NumberFormatException e) {
            throw new ParseException(
                    "Expecting phys sys fail count, got: '"
                    + line + "'.");
        }
        for (int i = 0; i < nFailed; i++) {
            line = sysIn.readLine();
            physVec.addElement(PhysSys.parseFailed(line));
        }

        return true;
    }




    private PhysSys getPhysSys(LineData newData)
            throws ParseException {


        String mtms = newData
                .get("MTMS");
        if (mtms == null) {
            throw new ParseException(
                    "missing 'MTMS' parameter, "
                    + newData.getLine());
        }

        PhysSys physSys;
        // Linear search by MTMS. The first record with an unseen MTMS creates the physical system
        // and appends it, so physVec keeps first-seen order.
        for (int i = 0; i < physVec.size(); i++) {
            physSys = (PhysSys)physVec.elementAt(i);
            if (mtms.equals(physSys.getMTMS())) {
                return physSys;
            }
        }


        physSys = new PhysSys(newData, this);
        physVec.addElement(physSys);
        return physSys;
    }

    private static String[] hdrKwds = {
        "WEBPATH",
        "CDPATH",
        "CATDATE",
        "AIXDEST",
        "WEBDEVDIR",
        "CDDEVDIR",
        "VPDKW"
    };


    /**
     * Copies only the listed keywords present in this header into the shared table from
     * InvUtil.getProperties. Keywords absent here keep their earlier values. The record must carry
     * a REC value, which parseLine checks before calling.
     */
    public static void parseHeader(LineData newData) {
        // gather properties we need from the header

        if (!newData.get("REC").equals("HDR")) return;

        String value;
        Hashtable props = InvUtil.getProperties();
        for (int i = 0; i < hdrKwds.length; i++) {
            if ((value = newData.get(hdrKwds[i])) != null) {
                props.put(hdrKwds[i], value);
            }
        }
    }


    private LineData parseLine(LineData newData, LineData prevData)
            throws ParseException {


        PhysSys physSys;
        Host host;

        String rtyp = newData.get("REC");
        if (rtyp == null) { // bad line
            System.err.println("no 'REC' keyword: "
                    + newData.getLine());
            unknownRecs++;
            // Only HDR lines replace prevData, so after the loop in parse_2 it holds the last
            // header line, or null if there was none.
            return prevData;
        }

        if (rtyp.equals("HDR")) {
            parseHeader(newData);
            return newData;
        }

        // A missing MTMS throws a ParseException, and parse_2 then records the line in badLines.
        // Lines with no REC are only counted in unknownRecs and never reach badLines.
        physSys = getPhysSys(newData);
        host = physSys.getHost(newData);

        // Every record whose REC is not HDR creates or updates its physical system and host before
        // its type is checked. Even an unknown record type can add a host.
        host.update(newData);

        if (rtyp.equals("OS")) {
            // ihost keywords such as PSN, MCI, AIX are updated in Host.update
            return prevData;
        } else if (rtyp.equals("DEV")
                || rtyp.equals("SYS")
                || rtyp.equals("ERR")) {

            host.addDevice(new Device(newData, host));
            return prevData;
        }

        unknownRecs++;
        System.err.println("unknown rec type: "
                + newData.getLine());
        return prevData;
    }



    public boolean parse_2(PushBackBuffRdr sysIn, String surveyHostname)
            throws IOException, ParseException {


        String line;
        String lineTrimmed;
        boolean sawContents = false;

        int line_no = 0;
        LineData newData, prevData = null;

        try {
            while ((line = sysIn.readLine()) != null) {
                lineTrimmed = line.trim();
                // Blank lines are counted too, but the blank lines parse skipped before the
                // pushback are not. The number is relative to the first non-blank line.
                line_no++;

                if (lineTrimmed.length() <= 0)
                    continue;

                if (lineTrimmed.startsWith("----------")) {
                    // A dashed line before any content means this is not a survey file. After
                    // content it means the footer was missing; that ParseException is thrown
                    // outside the per-line catch, so it ends parsing.
                    if (!sawContents) {
                        return false;
                    } else {
                        throw new ParseException("missing file footer");
                    }
                } else if (lineTrimmed.startsWith("==========")) {
                    // The equals-sign line ends the data. Reaching end of input without it still
                    // returns true.
                    break;
                }

                sawContents = true;
                // A bad line is recorded and skipped, prevData is kept, and parsing continues with
                // the next line.
                try {
                    newData = new LineData(lineTrimmed, line_no);
                    if (surveyHostname != null) {
                        newData.put("SURVEYHOSTNAME", surveyHostname);
                    }
                    prevData = parseLine(newData, prevData);
                } catch (ParseException e) {
                    badLines.addElement(lineTrimmed);
                    System.err.println(e.getMessage());
                }
            }
        } catch (IOException e) {
            throw e;
        }

        return true;
    }


    /**
     * if there is something to read other than white space,
     * this method will get it and call parse_1 or parse_2
     * depending on what it sees. otherwise, it will return false
     * so that MDS knows this is not a survey file.
     * @throws ParseException
     */
    public boolean parse(PushBackBuffRdr surveyIn, String surveyHostname)
            throws IOException, ParseException {

        String line = surveyIn.readLine();  // read first line
        if (line == null) {
            return false; // return false so MDS knows this is not a survey file
        }
        String lineTrimmed = line.trim();

        // check for something besides white space.
        while (lineTrimmed.length() <= 0) {
            line = surveyIn.readLine(); //keep reading until we get something we want
            if (line == null) {
                return false; // reach eof and can't find anything we want
            }
            lineTrimmed = line.trim();
        }
        // The trimmed line is pushed back, so parse_1 and parse_2 both begin by rereading this
        // first non-blank line. parse_1 reads it as the physical system count.
        surveyIn.unreadLine(lineTrimmed); // push the first line back to the buffer for later
        // use

        try {
            // is this a 1.0 format survey file?
            Integer.parseInt(lineTrimmed); // if yes, lineTrimmed would be the number of
            // sys files in the first line of the 1.0 format survey file
            // if we can turn it into a int here, we know we hit a 1.0 format file
            return parse_1(surveyIn, surveyHostname);
        } catch (NumberFormatException nfe) {
            // must not be a 1.0 format file, try to parse it as a 2.0 format file
            return parse_2(surveyIn, surveyHostname);
        }
    }

   public boolean parse(PushBackBuffRdr surveyIn)
            throws IOException, ParseException {
       return parse(surveyIn, null);
   }


    public Vector getAllPhysSys() {

        return physVec;
    }

    /**
     * Hosts without an invscout instance are left out, which is also what the per-file host check
     * in parse_1 relies on.
     */
    public int getHostCount() {
        int totalValidHosts = 0;
        Vector allHosts = getHosts();
        for (int i = 0; i < allHosts.size(); i++) {
            // status 3: no invscout instance for this host
            if (((Host)allHosts.elementAt(i)).getStatus() != Host.RC_FAILED) {
                totalValidHosts++;
            }
        }
        return totalValidHosts;
    }


    public Vector getHosts() {
        Vector hosts = new Vector();
        for (int i = 0; i < physVec.size(); i++) {
            Vector v = ((PhysSys)physVec.elementAt(i)).getHosts();
            for (int j = 0; j < v.size(); j++) {
                hosts.addElement(v.elementAt(j));
            }
        }
        return hosts;
    }


    public Vector getDevices() {
        Vector devices = new Vector();
        Vector hosts = getHosts();
        for (int i = 0; i < hosts.size(); i++) {
            Host host = (Host)hosts.elementAt(i);
            // status 0: host data is usable
            if (host.getStatus() == Host.RC_OK) {
                // Only hosts with usable data contribute devices, so analysis and both report
                // views skip every other host.
                Vector v = host.getDevices();
                for (int j = 0; j < v.size(); j++) {
                    devices.addElement(v.elementAt(j));
                }
            }
        }
        return devices;
    }

    public Vector getMicrocodes() {
        Vector microcodes = new Vector();
        Vector devices = getDevices();
        for (int i = 0; i < devices.size(); i++) {

            Microcode microcode = ((Device)devices.elementAt(i)).getMicrocode();

            // Duplicates are dropped by contains, which uses equals, so packages keep the order of
            // their first device.
            if (microcode != null && !microcodes.contains(microcode)) {
                microcodes.addElement(microcode);
            }
        }
        return microcodes;
    }


    public void analyze() throws IOException {
        Vector devices = getDevices();
        for (int i = 0; i < devices.size(); i++) {
            ((Device)devices.elementAt(i)).analyze();
        }
    }

    public void display(PrintWriter out) {
        int totalValidHosts = 0;
        // The private report helpers write to this field rather than a parameter, so they must run
        // only after it is set here.
        this.out = out;

        InvUtil.printHtmlHead(out, "Microcode Discovery Service - Results", true);
        out.print("<TABLE border=0 width='100%'>");
        out.print("<TR>");
        out.print("<TH><font size='+2' color=white>");
        out.print("<b>Microcode Discovery Service - Report</b></font></th>");
        out.print("</TR></TABLE><br>\n");
        Vector hosts = getHosts();
        displayGenInfo(out, hosts);
        out.println("<hr>");

        disLvlTooLowHosts(hosts);


        // list hosts whose uploaded data is corrupted
        displayBadHosts(hosts);

        // displays physical systems and hosts
        // that could not be accessed.
        disUnaccessedHosts();

        // output bad lines if needed
        disBadLines();

        Vector microcodes = getMicrocodes();
        // The returned count of hosts with status 0 is valid even when no index is printed. It
        // decides below whether the views appear and which package layout is used.
        totalValidHosts = genIndexTable(hosts, microcodes);

        // don't generate reports when there is no usable host data
        if (totalValidHosts > 0) {
            displayHostView(out, totalValidHosts);
            displayPkgView(out, totalValidHosts, microcodes);
        }

        InvUtil.prnHtmlTail(out);
    }


    private void displayHostView(PrintWriter out, int totalValidHosts) {

        out.print("<h2>Host View</h2>\n");
        for (int i = 0; i < physVec.size(); i++) {
            ((PhysSys)physVec.elementAt(i)).display(out, totalValidHosts);
        }
    }


    public void displayGenInfo (PrintWriter out, Vector hosts) {

        // The plural is chosen from all hosts, whatever their status.
        String suffix = hosts.size() > 1 ? "s" : "";

        out.println("<p>This report contains all the microcode packages "
                +"found by Microcode Discovery Service on the system"
                +suffix + " you specified.");

	if (Host.hasIsV1(hosts)) {
                out.print("Some older microcode packages cannot be detected "
			+ "by the Microcode Discovery Service.  "
			+ "Here is a <a href='"
                        + InvUtil.getProperty("url.mdsfiles")
                        + "y_packages.html");
                out.println("' target=new><b>list</b></a> of  such packages. "
			+ "Please check to see if one or more of these "
			+ "packages are installed on your system"
			+ suffix + ".");
	}

        out.println("<p>The report indicates if installed packages are at "
            +"the latest level.  If the installed package is downlevel "
            +"from what is available the suggested action will be "
            +"\"Update\".   In some cases it may not be possible to "
            +"determine the installed level or detect if the installed "
            +"level is the latest; in this scenario the suggested actions "
            +"will be \"Inspect\" or \"Research\" respectively.");

        out.println("<p>");
        out.println("Before installing any microcode, be sure"
        + " to review its README file.");
    }

    private void disLvlTooLowHosts(Vector hosts) {

        Vector dataLvlTooLow = new Vector();
        for (int i = 0; i < hosts.size(); i++) {
            Host host = (Host)hosts.elementAt(i);
            // status 2: invscout data level too low
            if (host.getStatus() == Host.RC_ERR_LVL) {
                dataLvlTooLow.addElement(host);
            }
        }
        if (dataLvlTooLow.size() <= 0) {
            return;
        }
        String idURL = InvUtil.getIsDownloadUrl();
        String suffix = dataLvlTooLow.size() > 1 ? "s" : "";

        out.print("<h3><a name=lvlTooLow></a>Error: </h3>\n");
        out.print("The Inventory Scout program or its logic database "
            +"installed on the following AIX image" + suffix
            +" is downlevel from the lowest supported level.\n");
        out.print("<p>Please <A href='" + idURL + "'>download</A> "
            +"and install the latest version of Inventory Scout "
            +"and its logic database, rerun the program "
            +"and then upload the new data for analysis.\n");
        out.print("<ul>\n");
        for (int i = 0; i < dataLvlTooLow.size(); i++) {
            Host host = (Host)dataLvlTooLow.elementAt(i);
            out.print("<li>" + escapeHtml(host.getHostname()) + "\n");
        }

        out.print("</ul><hr>\n");
    }

    private int genIndexTable(Vector hosts, Vector microcodes) {

        int k = 0;
        // generate index table

        // sort host, microcode names alphabetically

        String[] hostnames = new String[hosts.size()];
        // The array is sized for all hosts, but only the first k slots are filled. bubbleSort is
        // given k, so the empty tail is left out.
        for (int i = 0; i < hosts.size(); i++) {
            Host host = (Host)hosts.elementAt(i);

            // we only want to include hosts we were able to collect data for when
            // we generate the index table
            if (host.getStatus() == Host.RC_OK) {
                hostnames[k++] = host.getHostname();
            }

        }

        // With zero or one usable host no index is printed, but the count is still returned.
        if (k <= 1) {
            // we don't need a index table when we had only one host or we don't have
            // any data to display in the index table
            return k;
        }

        String[] microcodenames = new String[microcodes.size()];
        int j = 0;
        // Packages are listed only when countValidDevices finds them among the usable devices. j
        // counts them the way k counts hosts.
        for (int i = 0; i < microcodes.size(); i++) {

            // we only want to show microcode packages for those hosts
            // we were able to collect data from when we generate the
            // index table.
            if (((Microcode)microcodes.elementAt(i)).countValidDevices(getDevices()) > 0) {
                microcodenames[j++] = ((Microcode)
                microcodes.elementAt(i)).getHtmlDescr();
            }

        }


        InvUtil.bubbleSort(microcodenames, j);
        InvUtil.bubbleSort(hostnames, k);

        // gen table elements for hosts and microcode names
        out.println("<a name=hIndex></a>");
        out.println("<a name=pIndex></a>");
        out.println("<table cellspacing=30>");
        out.println("<tr valign=top align=left>");

        // generate (invisible) first child cell
        out.println("<td style='background-color: white'>");
        genIndexElements("system", hostnames, k);
        out.println("</td>");

        out.println("<td style='background-color: white'>");
        genIndexElements("packages", microcodenames, j);
        out.println("</td></tr></table>");
        out.println("<hr>");

        return k;
    }

    private void genIndexElements(String cat, String[] elements, int i) {

        out.print("<table>\n");
        out.print("<tr><td><b>");
        if (cat.equals("system")) {
            out.print("View Results by AIX Image for:</b>");
        } else {
            out.print("View Results by Microcode Package for:</b>");
        }
        out.print("</td></tr>\n");
        for (int j = 0; j < i; j++) {
            String element = elements[j];
            String title = element;
            // The anchor is the text before the first "<br>", with spaces made underscores: "Disk
            // Adapter<br>Level 2" links to "#Disk_Adapter". A "<br>" at index 0 is ignored and the
            // whole text is used.
            int k = element.indexOf("<br>");
            if (k > 0)
                title = element.substring(0, k);

            title = title.replace(' ', '_');
            // Package descriptions are HTML and are written as they are. Only host names are
            // escaped.
            if (cat.equals("system")) {
                // host names are plain text
                title = escapeHtml(title);
                element = escapeHtml(element);
            }
            out.print("<tr><td style='text-align: left'><a href='#"
                    + title + "'>"
                    + element
                    + "</a></td></tr>\n");
        }
        out.print("</table>");
    }

    /**
     * Null in gives null out. Single quotes are escaped because the links here quote href with
     * them: "a'b" becomes "a&#39;b".
     */
    static String escapeHtml(String s) {
        if (s == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }


    public void displayPkgView(PrintWriter out,
                                int totalValidHosts,
                                Vector microcodes) {

        // With no packages, nothing is printed, not even the heading.
        if (microcodes.size() == 0) {
            return;
        }
        out.print("<h2>Microcode View</h2>\n");
        Vector devices = getDevices();

        // A single usable host gets one combined layout for all packages.
        if (totalValidHosts == 1) {
            Microcode.displaySingle(out, devices, microcodes);
        } else {
            for (int i = 0; i < microcodes.size(); i++) {
                Microcode microcode = (Microcode)microcodes.elementAt(i);
                // Each package's index is its position in the microcodes vector, set before it is
                // displayed.
                microcode.index = i;
                microcode.displayMultiple(out, devices);
            }
        }
    }


    private void disBadLines() {

        if (badLines.size() <= 0) {
            return;
        }
        String s = badLines.size() == 1 ? " was" : "s were";
        out.println("<b>Warning:</b> The following invalid line" + s
                + " found in the invscout survey data:<br>");
        out.println("<font size='1'>");
        for (int i = 0; i < badLines.size(); i++) {
            out.println("<br>" + escapeHtml((String)badLines.elementAt(i)) + "<br>");
        }
        out.println("</font><br>");
        out.println("Any or all of the following actions may be appropriate:");
        out.println("<ul>");
        out.println("<li> Check that the microcode catalog is the latest version");
        out.println("<li> Re-install Invscout on the affected host(s)");
        out.println("<li> Re-run MDS");
        out.println("<li> Contact IBM by sending feedback");
        out.println("</ul>");
        out.println("<hr>");
    }

    private void disUnaccessedHosts() {
        PhysSys physSys;

        boolean writeminfo = false;
        // The section is printed if any physical system is inaccessible or has at least one failed
        // host.
        for (int i = 0; i < physVec.size(); i++) {
            physSys = (PhysSys)physVec.elementAt(i);
            // status 1: the managed system itself could not be accessed
            if (physSys.status == 1) {
                writeminfo = true;
                break;
            } else if (physSys.getFailedHostCount() != 0) {
                writeminfo = true;
                break;
            }
        }
        if (writeminfo == false) // we are fine if we can access all hosts on all managed systems
                return;
        // we are at this point so we know we have hosts we
        // cannot access
        out.print("<h3><a name=unaccessed></a>Inventory Scout "
            +"could not access the following AIX image(s)</h3>\n");
        out.print("<table><tr>");

        // check to see whether we have to
        // output the CEC model/serial column.
        boolean outhmc = false;
        // The model/serial column appears only when an inaccessible physical system has a
        // non-empty model/serial. The same flag goes to both passes so every row matches the
        // header.
        for (int i = 0; i < physVec.size(); i++) {
            physSys = (PhysSys)physVec.elementAt(i);

            if ((physSys.status == 1)
                && (physSys.getModSerial().length() > 0)) {
                outhmc = true;
                break;
            }
        }

        if (outhmc == true) {
            out.print("<th>Model/serial of CEC</th>");
        }
        out.print("<th>Host Name or IP</th><th>Reason</th></tr>\n");


        // first pass for inaccessible physical systems
        for (int i = 0; i < physVec.size(); i++) {
            ((PhysSys)physVec.elementAt(i)).displayFailed(
                    out, outhmc);
        }

        // second pass for inaccessible hosts
        for (int i = 0; i < physVec.size(); i++) {
            ((PhysSys)physVec.elementAt(i)).displayFailedHosts(
                    out, outhmc);
        }
        out.println("</table>");
        out.println("<hr>");
    }




    private void displayBadHosts(Vector hosts) {
        int corrCount = 0;
        for (int i = 0; i < hosts.size(); i++) {
            // status 1: corrupted host data
            if (((Host)hosts.elementAt(i)).getStatus() == Host.RC_CORRUPTED) {
                corrCount++;
            }
        }
        if (corrCount == 0) {
            return;
        }
        out.print("<p>");
        out.print("<h3><a name=corrupted></a>The uploaded data for "
               + "the following AIX image(s) are  Corrupted:</h3>\n");
        out.print("<ul>\n");
        for (int i = 0; i < hosts.size(); i++) {
            Host host = (Host)hosts.elementAt(i);
            if (host.getStatus() == Host.RC_CORRUPTED) {
                out.print("<li>" + escapeHtml(host.getHostname()) + "</li>\n");
            }
        }
        out.print("</ul>\n");
        InvUtil.prnCorruptedMsg(out, true);
        out.println("<hr>");

    }
}
