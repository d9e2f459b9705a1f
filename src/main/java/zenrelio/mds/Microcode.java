/*
 * Wraps the keyword record (LineData) for one device microcode package and renders it as HTML
 * tables and as a catalog attribute line. Equality and hashing use DEVTYPE, so a device's
 * microcode matches this package when their DEVTYPE strings are equal. The display methods walk a
 * Vector of Device objects and keep only STAT_OK devices whose microcode equals this one. Link
 * targets start from a CD "file:" path when InvUtil.isCDROM() is true and from a web path
 * otherwise. displaySingle sets each package's index before printing its rows, and add merges
 * another package's latest levels into this record.
 */
package zenrelio.mds;

import com.ibm.esup.pseries.utility.Files;
import com.ibm.esup.pseries.utility.Strings;

import java.io.PrintWriter;
import java.util.Vector;

/**  Mutable - used to format output for html and catalog files.
  *  Microcode for a particular device.
  */
public class Microcode
{
    /**
     * Wraps every attribute value written by toCatalog and add.
     */
    private static final String QUOTE = "\"";
    /**
     * Stays null after the no-argument constructor until put creates a record; get and
     * isDownloadable check for null, but the display and catalog methods read it directly.
     */
    private LineData lData = null;    // read from keyword file
    protected String pkgName = "";
    /**
     * Set by displaySingle to the package's position in the microcode vector; stays -1 otherwise.
     */
    public int index = -1;
    private boolean marked = false;

	public Microcode()
	{
		pkgName = "";
	}

    /**
     * PKGNAME is preferred and DEVTYPE is the fallback name; with neither key the record is
     * rejected, and the message is prefixed with the record's error prefix.
     */
    public Microcode(LineData inData) throws ParseException
    {
        pkgName = inData.get("PKGNAME");
        if (pkgName == null) {
            pkgName = inData.get("DEVTYPE");
            if (pkgName == null) {
                throw new ParseException(inData.getErrPfx() + "No PKGNAME keyword");
            }
        }

        lData = inData;
    }

    public void add (Microcode pkg)
    {
        if (pkg == null) return;

        // The merged record from Version.addLatestLvls replaces this package's data, and a null
        // package is ignored.
        lData = Version.addLatestLvls (lData, pkg.lData);
    }

    public static String nullToVoid (String str)
    {
        return (str == null) ? "" : str;
    }

    public static boolean isFirmware(String rec)
    {
        // The match is exact and case-sensitive, and a null argument throws NullPointerException;
        // the instance isFirmware checks REC against "SYS" instead.
        return (rec.equals("system") || rec.equals("service") || rec.equals("group"));
    }

    /** True <i>only</i> if this is a firmware package
      */
    public boolean isFirmware()
    {
        String rec = get("REC");
        if (rec == null) return false;
        // The comparison ignores case, so "sys" also marks firmware, and a missing REC means
        // device microcode.
        if (rec.equalsIgnoreCase("SYS")) return true;
        return false;
    }

    public boolean equals (Object obj)
    {
        if (obj == null) return false;
        if (!(obj instanceof Microcode)) return false;
        Microcode otherMc = (Microcode) obj;
        String typ1 = get("DEVTYPE");
        String typ2 = otherMc.get("DEVTYPE");
        // If this package has no DEVTYPE it equals nothing, not even itself.
        if (typ1 != null) {
            return typ1.equals(typ2);
        }
        return false;
    }

    public int hashCode()
    {
        String typ1 = get("DEVTYPE");
        // A missing DEVTYPE hashes to 1, which keeps hashCode consistent with equals.
        return (typ1 == null) ? 1 : typ1.hashCode();
    }

    /** Compares just the description.
      * <p>
      * @param pkg The package to compare this package to
      *
      * @return A negative integer, zero, or a positive integer as this
      *          <code>Microcode</code> object is less than, equal to, or
      *          greater than the specified <code>Microcode</code>.
      */
    public int compareTo (Microcode pkg)
    {
        // A null argument sorts before this package.
        if (pkg == null) return 1;
        // A missing DESC counts as "" on both sides; for example "Disk" against a package without
        // DESC gives a positive result.
        return lData.get("DESC", "").compareTo(nullToVoid(pkg.get("DESC")));
	}

    public boolean samePkg (Object pkg)
    {
        if (pkg == null) return false;
        if (!(pkg instanceof Microcode)) return false;
        Microcode mc = (Microcode) pkg;
        // Matches on package name ignoring case, unlike equals, which uses DEVTYPE.
        return pkgName.equalsIgnoreCase(mc.pkgName);
    }

    public String getName()
    {
        return pkgName;
    }

    public boolean isDownloadable()
    {
        if (lData == null) return false;
        // Any one of RPMFILE, MICFILE or AIXFILE makes the package downloadable.
        if ((lData.get("RPMFILE") == null) &&
            (lData.get("MICFILE") == null) &&
            (lData.get("AIXFILE") == null)) {
            return false;
        } else {
            return true;
        }
    }

    public String getWebUrlHead()
    {
        // Precedence rises from the url.package property, to the WEBPATH property, to the record's
        // own WEBPATH; WEBDIR, if present, is then joined with '/'.
        String ret = InvUtil.getProperty("url.package");
        if (InvUtil.getProperty("WEBPATH") != null) {
            ret = InvUtil.getProperty("WEBPATH");
        }
        if (get("WEBPATH") != null) {
            ret = get("WEBPATH");
        }
        String dir = "";
        if (get("WEBDIR") != null) {
            dir = get("WEBDIR");
        }
        return Files.catPaths (ret, dir, '/');
    }

    public String getCDpath()
    {
        // The root goes from "microcode" to the CDPATH property to the record's CDPATH, and the
        // directory goes from DEVTYPE to CDDIR; for example, with no overrides and DEVTYPE "abc"
        // the result joins "microcode" and "abc".
        String ctl = "microcode";
        if (InvUtil.getProperty("CDPATH") != null) {
            ctl = InvUtil.getProperty("CDPATH");
        }
        if (get("CDPATH") != null) {
            ctl = get("CDPATH");
        }
        String dir = "";
        if (get("DEVTYPE") != null) {
            dir = get("DEVTYPE");
        }
        if (get("CDDIR") != null) {
            dir = get("CDDIR");
        }
        return Files.catUnixPaths (ctl, dir);
    }

    /** Gets the head of a URL - "file path" or host path - best possible.
      * <p>
      */
    private String getUrlHead()
    {
        String ret = "";
        if (InvUtil.isCDROM()) {
            // The CD path is rooted at the CDHOME property and then prefixed with "file:" to make
            // a local URL.
            ret = Files.catPaths (InvUtil.getProperty("CDHOME"), getCDpath(), '/');
            ret = Files.catPaths ("file:", ret, '/');
        } else {
            ret = getWebUrlHead();
        }
        return ret;
    }

    public static boolean isURL (String path)
    {
        if (path == null) return false;
        // Only http and https prefixes count, case-sensitively, so any other path gets the URL
        // head prepended by makeURL.
        if (path.startsWith("http://") || path.startsWith("https://")) return true;
        return false;
    }

    /** Prepends head of URL if path is not a URL already
      */
    private String makeURL (String path)
    {
        if (isURL(path)) return path;
        return Files.catPaths (getUrlHead(), path, '/');
    }

    public String get (String key)
    {
        if (lData == null) return null;
        return lData.get(key);
    }

    public void put (String key, String val)
    {
        if (lData == null) {
            lData = new LineData();
        }
        lData.put(key, val);
    }

    public LineData getData()
    {
        return lData;
    }

    public void mark(boolean marked)
    {
        this.marked = marked;
    }

    public boolean isMarked()
    {
        return marked;
    }

    /** Counts devices that use this microcode.
      * <p>
      * @param devices All devices
      *
      * @return The number of devices that use this microcode.
      */
    public int countValidDevices (Vector devices)
    {
        int nMc = 0;
        // Every device is counted whatever its status, unlike the display loops, which keep only
        // STAT_OK devices; each element must be a Device.
        for (int i = 0; i < devices.size(); i++) {
            Device dev = (Device) devices.elementAt(i);
            Microcode devMc = dev.getMicrocode();
            if (equals(devMc)) {
                nMc++;
            }
        }
        return nMc;
    }

    /** Cuts the description at the first semicolon and replaces spaces with underscores.
      * <p>
      */
    public static String descrToLink (String descr)
    {
        int index = descr.indexOf(";");
        // Requiring index > 0 means a leading semicolon leaves the whole text; for example "Disk
        // drive;rev 2" becomes "Disk_drive".
        String ret = (index > 0) ? descr.substring(0, index) : descr;
        return ret.replace(' ', '_');
    }

    public static void displaySingle (PrintWriter out, Vector devices, Vector microcode)
    {
        String[] head = {"Device", "Logical<br>Device", "Readme",
                "Installed<br>Level", "Latest<br>Available", "Release<br>Date",
                "Suggested<br>Action", "Impact", "Severity"};
        // Parallel to head; each entry is the help key passed to getHelpHref for the matching
        // header.
        String[] cols = {"devsys", "deviceId", "readme",
                "instv", "latest", "reldate",
                "need", "Impact", "Severity"};
        String line = "";

        out.println("<A name=description></a>");
        out.println("<TABLE>");
        out.println("<tr>");
        for (int i = 0; i < head.length; i++) {
            // The installed-level column appears only on CD-ROM, matching the conditional cell in
            // displaySinglePkg so columns stay aligned.
            if (!cols[i].equals("instv") || InvUtil.isCDROM()) {
                line = InvUtil.getHelpHref(cols[i]) + head[i] + "</A>";
                out.println("<th>" + line + "</th>");
            }
        }
        out.println("</tr>");

        for (int i = 0; i < microcode.size(); i++) {
        	Microcode mc = (Microcode) microcode.elementAt(i);
        	// The index must be set before the package's rows are printed.
        	mc.index = i;
        	mc.displaySinglePkg (out, devices);
        }
    	out.println("</table>");
    }

    private void displaySinglePkg (PrintWriter out, Vector devices)
    {
        Device dev = null;
        String href = null;

        for (int i = 0; i < devices.size(); i++) {
            dev = (Device) devices.elementAt(i);
            // One row is printed per matching OK device, so a package with no such device adds
            // nothing to the table.
            if (dev.status == Device.STAT_OK) {
                if (equals(dev.getMicrocode())) {
                    // The anchor name is built by descrToLink, the same way as in displayMultiple,
                    // so links to a description resolve in either layout.
                    href = descrToLink(lData.get("DESC", ""));
                    href = "<a name='" + href +"'>"+ getHtmlDescr() + "</a>";
                    out.print("<tr align=left>\n");
                    out.print(td(href));
                    out.print(td(Strings.replace(dev.getDisplayIds(), ",", "<br>")));
                    out.print(td(genReadmeLink()));
                    if (InvUtil.isCDROM()) {
                        // The installed level comes from the device's own data.
                        out.print(td(Version.toHtml(Version.getInLvl(dev.getData()))));
                    }
                    out.print(td(genLatestLink(dev.getData())));
                    out.print(td(lData.get("RELDATE", "")));
                    out.print(td(dev.getUpdateActionHTML()));
                    out.print(td(lData.get("IMPACT", "")));
                    out.print(td(lData.get("SEV", "")));
                    out.print("</tr>\n");
                }
            }
        }
    }

    public String getHtmlDescr()
    {
        return Strings.replace(lData.get("DESC", ""), ";", "<br>");
    }

    public void displayMultiple (PrintWriter out, Vector devices)
    {
        // The check uses countValidDevices, which ignores device status.
        if (countValidDevices(devices) <= 0) return;

        out.println("<a name='"+ descrToLink(lData.get("DESC", "")) + "'></a>");
        out.println("Microcode for:<b> &nbsp;&nbsp; " + getHtmlDescr() + "</b>");
        genGeneralTable(out);

        genSpecificTable(out, devices);

        out.print("<p><a href='#pIndex'><b>Back to Top</b></a>\n");
        out.print("<br><hr>\n");
    }

    private void genGeneralTable(PrintWriter out)
    {
        String[] head = {"Readme",
                "Download",
				"Latest<br>Available",
				"Release Date", "Impact", "Severity"};
        String[] cols = {"readme", "download", "latest", "reldate", "Impact", "Severity"};
        String line = "";

        out.print("<TABLE>\n");
        out.println("<tr>");
        for (int i = 0; i < head.length; i++) {
            line = InvUtil.getHelpHref(cols[i]) + head[i] + "</A>";
            out.println("<th>" + line + "</th>");
        }
        out.println("</tr>");
        out.print("<tr>\n");
        out.print(td(genReadmeLink()));
        out.print(td(genDownloadLinks()));
        // The latest level here comes from the package's own data, whereas displaySingle uses each
        // device's data.
        out.print(td(Version.toHtml(Version.getAnyLtLvl(lData))));
        out.print(td(lData.get("RELDATE", "")));
        out.print(td(lData.get("IMPACT", "")));
        out.print(td(lData.get("SEV", "")));
        out.print("</tr>\n");
        out.print("</table><br>\n");
    }

    /** Format up an HTML table cell and nbsp if appropriate
      * <p>
      */
    private static String td (String str)
    {
        return "<td>" + InvUtil.nbsp(str) + "</td>\n";
    }

    private String genReadmeLink()
    {
        return "<a href='" + makeURL(lData.get("README", ""))
                + "' target=new>Readme</a>";
    }

    private void genSpecificTable (PrintWriter out, Vector devices)
    {
        String[] head = {"Host Name", "Logical<br>Device", "Installed<br>Level",
                "Suggested<br>Action", "Prerequisites"};
        String[] cols = {"system", "deviceId", "instv", "need", "prereq"};
        String line = "";

        out.println("<TABLE><tr>");
        for (int i = 0; i < head.length; i++) {
        	line = InvUtil.getHelpHref(cols[i]) + head[i] + "</A>";
            out.println("<th>" + line + "</th>");
        }
        out.print("</tr>\n");

        Device dev = null;
        PhysSys sys;
        // sys holds the previous matching device's physical system, so one mview is shown for each
        // run of consecutive devices on the same system, and only when that system has no service
        // partition.
        if (isFirmware()) {  // Show one mview per physical system without a service partition
        	sys = null;
        	for (int j=0; j < devices.size(); j++) {
        		dev = (Device) devices.elementAt(j);
        		if (dev.status == Device.STAT_OK) {
        			if (equals(dev.getMicrocode())) {
        				PhysSys physSys = dev.getHost().getPhysSys();
        				if (physSys != sys) {
        					sys = physSys;
        					if (!physSys.foundServicePartition()) {
        						dev.displayMView(out, physSys.getModSerial());
        					}
        				}
        			}
        		}
        	}
        }

        for (int j = 0; j < devices.size(); j++) {
            dev = (Device) devices.elementAt(j);
            if (dev.status == Device.STAT_OK) {
                if (equals(dev.getMicrocode())) {
                    Host host = dev.getHost();
                    // Firmware rows are shown only for hosts that are service partitions; other
                    // microcode shows a row for every matching host.
                    if (host.getIsService() || !isFirmware()) {
                        dev.displayMView(out, host.getHostname());
                    }
                }
            }
        }
        out.print("</table>\n");
    }

    private String genLatestLink (LineData ltDt)
    {
        String ltLvl = Version.toHtml(Version.getAnyLtLvl(ltDt)),
                ref;

        // A package with nothing to download shows the level as plain text.
        if (!isDownloadable()) return ltLvl;

        if (InvUtil.isCDROM()) {
            // On CD-ROM the link is a "copy:" reference named by package name rather than a file
            // URL.
            ref = "copy:" + pkgName;
        } else {
            // RPMFILE wins over AIXFILE, and AIXFILE over MICFILE.
            if (lData.get("RPMFILE") != null) {
                ref = makeURL(lData.get("RPMFILE"));
            } else {
                // isDownloadable guarantees one of the three file keys exists, so the empty
                // default is reached only if MICFILE and AIXFILE are both missing while RPMFILE is
                // also missing, which the check above excludes.
                ref = makeURL(lData.get("AIXFILE", lData.get("MICFILE", "")));
            }
        }
        return "<a href='"+ ref + "'>" + ltLvl + "</a>";
    }

    private String genDownloadLinks()
    {
        String ret = "", ref;
        // Only RPM and AIX files get links, so a package with only MICFILE shows "unavailable".
        if (lData.get("RPMFILE") != null) {
            ref = makeURL(lData.get("RPMFILE"));
            ret += "<a href='"+ ref + "'>[RPM format]</a>";
        }
        if (lData.get("AIXFILE") != null) {
            if (ret.length() > 0) ret += "<br>";
            ref = makeURL(lData.get("AIXFILE"));
            ret += "<a href='"+ ref + "'>[AIX format]</a>";
        }
        if (ret.length() <= 0) ret = "unavailable";
        return ret;
    }

    // This toString should produce an attr format for microcode catalogs
    public String toString()
    {
        return toCatalog();
    }

    public String toCatalog()
    {
        StringBuffer ret = new StringBuffer();
        // REC is derived from isFirmware, so any REC value other than "SYS" (case ignored) is
        // written as "DEV".
        ret.append("REC=" + (isFirmware() ? QUOTE + "SYS" + QUOTE : QUOTE + "DEV" + QUOTE));
        ret.append(lData.toString());
        add (ret, "PKGNAME", pkgName);
        ret.append(Version.toCatalog(lData));
        String aixFile = lData.get("AIXFILE", "");
        // A downloadable package without AIXFILE is catalogued as "unknown", while an AIXFILE
        // ending in "html" is blanked so add writes nothing for it.
        if (isDownloadable() && aixFile.length() <= 0) aixFile = "unknown";
        if (aixFile.endsWith("html")) aixFile = "";
        add (ret, "AIXFILE", aixFile);

        return ret.toString();
    }

    private void add (StringBuffer buff, String keyName, String keyData)
    {
        // Null or empty values are skipped; otherwise the pair is appended with a leading space,
        // for example PKGNAME abc becomes ` PKGNAME="abc"`.
        if (keyData == null) return;
        if (keyData.length() <= 0) return;
        if (keyData.equals("none") ||   // placeholder values are not written
            keyData.equals("-")) return;

        buff.append(" " + keyName + "=" + QUOTE + keyData + QUOTE);
    }

    public String getPkgName() {
        return pkgName;
    }

}
