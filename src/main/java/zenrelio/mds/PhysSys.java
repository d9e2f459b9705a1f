/*
 * Groups the hosts of one physical system under its model/serial. The system is built either from
 * a version 1 survey section by parse and parseFailed, or record by record from a version 2 survey
 * through the LineData constructor and getHost. Both ways fill the same hosts vector, in the order
 * hosts are first read. The display methods later walk that vector to write HTML rows.
 */
package zenrelio.mds;

import com.ibm.esup.pseries.utility.PushBackBuffRdr;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Vector;

/**
 * A physical system (model/serial or MTMS) and its hosts, its partitions.
 */
public class PhysSys {

    public int status = 0;              // 1: the physical system itself could not be accessed
    private String modSerial = "";      // model/serial, e.g. 7040-681*0123456
    private Vector hosts = new Vector();
    private String name = "";           // failed physical system only
    private String failCode = "";       // failed physical system only

    /**
     * A null model/serial, such as readLine at end of input or a record without MTMS, becomes "",
     * so getModel, display and displayFailed can call indexOf and length without checks.
     */
    private PhysSys(String modSerial) {
        this.modSerial = (modSerial == null) ? "" : modSerial;
    }

    /**
     * Version 2: made from the first record with a new MTMS.
     */
    public PhysSys(LineData data, MDS mds) {
        this(data.get("MTMS"));
    }

    /**
     * Version 1: one physical system section, ending with its failed hosts.
     */
    public static PhysSys parse(PushBackBuffRdr rdr, MDS mds, LineData hdr)
            throws IOException, ParseException {

        // A section is the model/serial line, a count, that many host sections, a second count,
        // then that many one-line failed hosts; each step reads on where the last stopped, so
        // Host.parse must consume exactly its own section.
        PhysSys physSys = new PhysSys(rdr.readLine());
        int nHosts = parseCount(rdr.readLine(), "host section count");
        for (int i = 0; i < nHosts; i++) {
            physSys.hosts.addElement(Host.parse(rdr, physSys, hdr));
        }
        int nFailed = parseCount(rdr.readLine(), "failed host count");
        for (int i = 0; i < nFailed; i++) {
            physSys.hosts.addElement(Host.parseFailed(rdr.readLine(), hdr));
        }
        return physSys;
    }

    /**
     * Integer.parseInt also throws for null, so a count missing at end of input gives "got:
     * 'null'"; blanks around the digits fail as well.
     */
    private static int parseCount(String line, String what) throws ParseException {
        try {
            return Integer.parseInt(line);
        } catch (NumberFormatException e) {
            throw new ParseException("Expecting " + what + ", got: '" + line + "'.");
        }
    }

    /**
     * A physical system that could not be accessed: "model/serial:name:code", the model/serial
     * may be empty.
     */
    public static PhysSys parseFailed(String line) throws ParseException {
        // Needs two colons: ":cec4:X" gives an empty model/serial, name "cec4" and code "X". With
        // one colon, as in "name:E1", m stays -1 and the line is refused, and colons after the
        // second stay in the code.
        int n = (line == null) ? -1 : line.indexOf(':');
        int m = (n < 0) ? -1 : line.indexOf(':', n + 1);
        if (m < 0) {
            throw new ParseException("Invalid 'failed physical system' line: " + line);
        }
        PhysSys physSys = new PhysSys(line.substring(0, n));
        physSys.status = 1;
        physSys.name = line.substring(n + 1, m);
        physSys.failCode = line.substring(m + 1);
        return physSys;
    }

    public String getMTMS() {
        return modSerial;
    }

    public String getModSerial() {
        return modSerial;
    }

    public String getModel() {
        int n = modSerial.indexOf('*');
        return (n < 0) ? modSerial : modSerial.substring(0, n);
    }

    /**
     * Version 2: the host of this record's PARID, added when it is new.
     */
    public Host getHost(LineData data) throws ParseException {
        // The first host with an equal PARID wins, and records with no PARID all share the host
        // whose PARID is null.
        String parId = data.get("PARID");
        for (int i = 0; i < hosts.size(); i++) {
            Host host = (Host)hosts.elementAt(i);
            String hostParId = host.getParId();
            if ((parId == null) ? hostParId == null : parId.equals(hostParId)) {
                return host;
            }
        }
        // The first record of a new PARID builds the host, so hosts keep the order in which
        // partitions first appear.
        Host host = new Host(data, this);
        hosts.addElement(host);
        return host;
    }

    public Vector getHosts() {
        return hosts;
    }

    public int getFailedHostCount() {
        int count = 0;
        for (int i = 0; i < hosts.size(); i++) {
            if (((Host)hosts.elementAt(i)).getStatus() == Host.RC_FAILED) {
                count++;
            }
        }
        return count;
    }

    public boolean foundServicePartition() {
        for (int i = 0; i < hosts.size(); i++) {
            Host host = (Host)hosts.elementAt(i);
            if (host.getStatus() == Host.RC_OK && host.getIsService()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The system firmware table appears once: in the service partition's own table, or else with
     * the first host shown.
     */
    public void display(PrintWriter out, int totalValidHosts) {
        int n = modSerial.indexOf('*');
        // For "9111-520*10ABCDE" serialNm is "10ABCDE"; without '*' it is null.
        String serialNm = (n < 0) ? null : modSerial.substring(n + 1);
        // The flag starts true when a reachable service partition exists and becomes true after
        // the first host that display reports as shown, keeping the firmware table to one place
        // per system.
        boolean disFirmware = foundServicePartition();
        for (int i = 0; i < hosts.size(); i++) {
            Host host = (Host)hosts.elementAt(i);
            if (host.display(out, serialNm, disFirmware, hosts.size() > 1)) {
                disFirmware = true;
                // The link and rule depend on valid hosts across the whole report, so a report
                // with a single host gets none.
                if (totalValidHosts > 1) {
                    out.print("<p><a href='#hIndex'><b>Back to Top</b></a>\n");
                    out.print("<br><hr>\n");
                }
            }
        }
    }

    public void displayFailed(PrintWriter out, boolean outhmc) {
        if (status != 1) {
            return;
        }
        out.print("<tr>");
        if (outhmc) {
            // The extra first column is written only when outhmc is set; an empty model/serial
            // shows "data not available".
            String cell = (modSerial.length() > 0) ? MDS.escapeHtml(modSerial) : "data not available";
            out.print("<td>" + cell + "</td>\n");
        }
        // An empty error text is shown as "Reason Unknown".
        String err = InvUtil.getErrCode(failCode);
        out.print("<td>" + MDS.escapeHtml(name) + "</td><td>"
                + (err.equals("") ? "Reason Unknown" : err) + "</td></tr>\n");
    }

    public void displayFailedHosts(PrintWriter out, boolean outhmc) {
        for (int i = 0; i < hosts.size(); i++) {
            ((Host)hosts.elementAt(i)).displayFailed(out, outhmc);
        }
    }
}
