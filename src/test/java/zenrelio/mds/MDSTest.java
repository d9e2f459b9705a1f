/*
 * Runs whole surveys through one MDS, as the program's start does. setUp puts the properties and
 * the example catalog into their static holders, and report calls parse, analyze and display in
 * that order, returning the HTML. The tests search that HTML for exact fragments and counts, so
 * they break when the markup changes. Version 1 and version 2 example files feed most tests, some
 * with text replaced to reach an edge case. The example paths are relative, so the working
 * directory must be the project root.
 */
package zenrelio.mds;

import com.ibm.esup.pseries.utility.PushBackBuffRdr;
import com.ibm.esup.pseries.utility.VersionNo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Surveys of both formats through MDS: parse, analyze and display, as the start does it.
 */
public class MDSTest {
    /**
     * setUp gives each test a fresh MDS; testCatalogDateWarning makes another one before parsing a
     * second survey.
     */
    private MDS mds;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        // The properties and the current catalog are static, so each test sets them again here
        // before anything reads them.
        Properties props = InvUtil.readPropertiesNoExit("mds.properties");
        InvUtil.setProperties(props);
        new IsVersion(props);
        Catalog.setCurrCatalog(new Catalog(new File("examples/catalog.mic")));
        mds = new MDS();
    }

    private String report(Reader survey, String surveyHostname) throws Exception {
        // parse must return true, meaning the text was taken as a survey; a given collector name
        // shows up as "Data taken by".
        assertTrue(mds.parse(new PushBackBuffRdr(survey), surveyHostname));
        mds.analyze();
        StringWriter buf = new StringWriter();
        mds.display(new PrintWriter(buf));
        return buf.toString();
    }

    /**
     * Builds the device cell and action cell as display writes them side by side; callers append
     * the cells that follow.
     */
    private static String row(String devices, String action) {
        return "<td align=center>" + devices + "</td>\n<td align=center>" + action;
    }

    private static int count(String s, String part) {
        // Pattern.quote keeps '*' and '(' literal, and limit -1 keeps trailing empty pieces:
        // "ab,ab" split on "ab" gives "", ",", "", so the count is 2.
        return s.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    public void testEachActionInHostTable() throws Exception {
        // unquoted error text of four words: the tokenizer runs out in the middle of a triple
        String survey = new String(Files.readAllBytes(Paths.get("examples/survey-v2.txt")));
        String html = report(new StringReader(survey.replace("VPD read failed", "VPD read has failed")), null);
        // Only text before the Microcode View heading counts, so a row repeated in that view
        // cannot satisfy the checks.
        String hostView = html.substring(0, html.indexOf("<h2>Microcode View</h2>"));
        // The actions follow Version.updNameArr: None when installed equals latest, Update in red
        // for 3.0.1 below 3.0.5, and Research and Inspect in red inside a help link.
        assertTrue(hostView.contains(row("ent0", "None</td>\n<td align=center>2.2.0</td>")));
        assertTrue(hostView.contains(row("scsi0-1", "<font color=red>Update</font></td>\n"
                + "<td align=center>3.0.1</td>\n<td align=center>3.0.5</td>")));
        assertTrue(hostView.contains(row("system", "<A style='color: white' href='javascript:doHelpWin(\"need\");'>"
                + "<font color=red>Research</font></a></td>\n<td align=center>SF240_219</td>")));
        // an ERR record and a device without INLVL
        assertTrue(hostView.contains(row("ssa0", "<A style='color: white' href='javascript:doHelpWin(\"need\");'>"
                + "<font color=red>Inspect")));
        assertTrue(hostView.contains(row("fcs0", "<A style='color: white' href='javascript:doHelpWin(\"need\");'>"
                + "<font color=red>Inspect")));
    }

    @Test
    public void testVersion2PartitionsOfOneSystem() throws Exception {
        String html = report(new FileReader("examples/survey-v2.txt"), "collector1");
        // Both partitions carry the same MTMS, so they land in one PhysSys as two hosts.
        assertEquals(1, mds.getAllPhysSys().size());
        assertEquals(2, ((PhysSys)mds.getAllPhysSys().elementAt(0)).getHosts().size());
        assertEquals(2, count(html, "service partition</b> of 9111-520*10ABCDE"));
        assertEquals(2, count(html, "Data taken by: &nbsp;&nbsp;<b>collector1</b>"));
        // the firmware table appears with the first host only
        assertEquals(1, count(html, "shows the microcode information of the system itself"));
        assertEquals(2, count(html, "the microcode catalog used in surveying host"));
    }

    @Test
    public void testVersion1Survey() throws Exception {
        String survey = new String(Files.readAllBytes(Paths.get("examples/survey-v1.txt")));
        // The inserted '&' and '<' must come out escaped as &amp; and &lt;, in two places of the
        // report.
        String html = report(new StringReader(survey.replace("EC A12345", "EC A12345 & backplane < 2.0")), "collector1");
        String hostView = html.substring(html.indexOf("<h2>Host View</h2>"), html.indexOf("<h2>Microcode View</h2>"));
        assertTrue(html.contains("<a href='#lpar1'>lpar1</a>"));
        assertTrue(html.contains("<a href='#solo1'>solo1</a>"));
        // lpar3 gets no index link and is listed as corrupted; lpar4 is listed under the level
        // error instead.
        assertFalse(html.contains("<a href='#lpar3'>"));
        assertTrue(html.contains("<a name=lvlTooLow></a>Error: </h3>"));
        assertTrue(html.contains("<ul>\n<li>lpar4\n</ul>"));
        assertTrue(html.contains("are  Corrupted:</h3>\n<ul>\n<li>lpar3</li>\n</ul>"));
        // There are three valid hosts in two systems, two on serial 0123456 and one on 0654321.
        // That gives three anchors and, since there is more than one valid host, three Back to Top
        // links.
        assertEquals(3, count(hostView, "<A name='"));
        assertEquals(2, count(hostView, "Serial: &nbsp;<b>0123456</b>"));
        assertEquals(1, count(hostView, "Serial: &nbsp;<b>0654321</b>"));
        assertEquals(3, count(hostView, "Data taken by: &nbsp;&nbsp;<b>collector1</b>"));
        assertEquals(2, count(hostView, "Partition Type:"));
        // firmware once per system: in the service partition's table, and in solo1's own table
        assertEquals(2, count(hostView, "<td align=center>sys0</td>"));
        assertEquals(1, count(hostView, "shows the microcode information of the system itself"));
        assertEquals(3, count(hostView, "<a href='#hIndex'><b>Back to Top</b></a>"));
        assertEquals(2, count(html, "<td align=center>EC A12345 &amp; backplane &lt; 2.0</td>"));
    }

    @Test
    public void testCouldNotAccessTable() throws Exception {
        // No collector name is given. The table must list cec3 with its model/serial, cec4 with
        // neither model/serial nor a known reason, and the failed host lpar9.
        String html = report(new FileReader("examples/survey-v1.txt"), null);
        assertTrue(html.contains("<th>Model/serial of CEC</th><th>Host Name or IP</th><th>Reason</th></tr>\n"
                + "<tr><td>7040-671*0777777</td>\n<td>cec3</td><td>Login refused</td></tr>\n"
                + "<tr><td>data not available</td>\n<td>cec4</td><td>Reason Unknown</td></tr>\n"
                + "<tr><td>data not available</td>\n<td>lpar9</td><td>Host did not answer</td></tr>\n"
                + "</table>"));
    }

    @Test
    public void testVersion1CountErrors() throws Exception {
        // MDS.parse runs without a collector name. In case three the failed host count reads as
        // null, and Integer.parseInt(null) throws, which parseCount turns into ParseException.
        String[] bad = {
            "1\n1\n7040-681*1\n0\n0\n0\n",          // one host reported, none found
            "1\n0\n7040-681*1\nx\n",                // host section count
            "1\n0\n7040-681*1\n0\n",                // failed host count missing
            "0\n0\n1\nname:E1\n"                    // failed physical system without two colons
        };
        for (int i = 0; i < bad.length; i++) {
            try {
                new MDS().parse(new PushBackBuffRdr(new StringReader(bad[i])));
                fail("no ParseException for case " + i);
            } catch (ParseException e) {
            }
        }
    }

    @Test
    public void testNotASurveyAndBadLines() throws Exception {
        // Blank lines, and a dashed line before the first record, are not taken as surveys, so
        // parse returns false.
        assertFalse(mds.parse(new PushBackBuffRdr(new StringReader("\n  \n"))));
        assertFalse(mds.parse(new PushBackBuffRdr(new StringReader("\n-----------\nREC=\"OS\"\n"))));
        // The first two lines must be reported as invalid, shown with their quotes escaped.
        String html = report(new StringReader("REC=\"OS\" HOSTNAME=\"h1\"\n"
                + "REC=\"OS\" MTMS=\"9111-520*1\" OSLVL=\"5.x\"\n"
                + "REC=\"DEV\" MTMS=\"9111-520*1\" DEVNM=\"scsi0\"\n"), null);
        assertTrue(html.contains("invalid lines were found"));
        assertTrue(html.contains("<br>REC=&quot;OS&quot; HOSTNAME=&quot;h1&quot;<br>"));
        assertTrue(html.contains("<br>REC=&quot;OS&quot; MTMS=&quot;9111-520*1&quot; OSLVL=&quot;5.x&quot;<br>"));
    }

    @Test
    public void testCatalogDateWarning() throws Exception {
        String survey = new String(Files.readAllBytes(Paths.get("examples/survey-v2.txt")));
        // The survey names an older catalog version than the current catalog, so web01 gets the
        // out-of-date warning; once the stamp is replaced by the current one, the warning is gone.
        String html = report(new StringReader(survey), null);
        assertTrue(html.contains("<b>web01</b> is now out of date.\n Version 2026.09.01 was used for the survey "
                + "and version 2026.11.01 is the most current."));
        // A new MDS, so the second survey is not parsed on top of the first.
        mds = new MDS();
        html = report(new StringReader(survey.replace("20260901", "20261101")), null);
        assertFalse(html.contains("is now out of date"));
    }

    private Host host(String name) {
        for (int i = 0; i < mds.getHosts().size(); i++) {
            Host h = (Host)mds.getHosts().elementAt(i);
            if (h.getHostname().equals(name)) {
                return h;
            }
        }
        return null;
    }

    @Test
    public void testWarningLevelFailedLineAndLatestLdb() throws Exception {
        // own properties: getLtLdbVer writes version.db into them and keeps its answer for the run
        InvUtil.setProperties(InvUtil.readPropertiesNoExit("mds.properties"));
        assertTrue(mds.parse(new PushBackBuffRdr(new FileReader("examples/survey-v1.txt"))));
        // Before version.db is set from the LDB files, lpar1 has warning level 0.
        assertEquals(0, host("lpar1").getWarningLvl());

        StringWriter buf = new StringWriter();
        // printFailed writes the name, an empty middle field and the message, separated by colons.
        host("lpar9").printFailed(new PrintWriter(buf));
        assertEquals("lpar9::Host did not answer\n", buf.toString());
        // a failed host has no line data
        assertFalse(host("lpar1").equals(host("lpar9")));
        assertFalse(host("lpar9").equals(host("lpar1")));
        // 1.10 is above 1.3
        assertFalse(IsVersion.exeIsObsolete(new VersionNo("1.10.0.0")));

        // getLtLdbVer must pick the highest .ldb version whatever the listing order, and leave out
        // the .bak file even though its number is higher.
        String[] names = {"invscout_2.2.0.2.ldb", "invscout_2.2.0.3.ldb", "invscout_2.2.0.1.ldb", "invscout_9.9.9.9.bak"};
        for (int i = 0; i < names.length; i++) {
            tmp.newFile(names[i]);
        }
        // The answer is also stored in the properties as version.db, which the following check
        // relies on.
        assertEquals("2.2.0.3", InvUtil.getLtLdbVer(tmp.getRoot()).toString(4));
        assertEquals("2.2.0.3", InvUtil.getProperty("version.db"));
        // lpar1's LDB 2.2.0.1 is now below version.db
        assertEquals(1, host("lpar1").getWarningLvl());
    }
}
