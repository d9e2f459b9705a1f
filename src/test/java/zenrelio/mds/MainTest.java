/*
 * Runs the program's main class as a child process on the same Java runtime and class path, saving
 * standard output to a temp file and passing standard error through, then checks the exit code and
 * the HTML. A survey gives 0 and a report. A file that is not a survey, or does not exist, gives 1
 * and an error page. No survey argument gives 2. A properties copy with CDHOME added shows the
 * links for reading from a CD.
 */
package zenrelio.mds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Before;
import org.junit.Test;

/**
 * The start, run as its own program: MDS <properties file> <catalog file> <survey file>...
 */
public class MainTest {
    /**
     * A new temp directory for each test; the files written there are not removed.
     */
    private Path dir;
    /**
     * Standard output of the latest run, set by run.
     */
    private String out;

    @Before
    public void setUp() throws Exception {
        dir = Files.createTempDirectory("mds");
    }

    private String write(String name, String text) throws Exception {
        // Returns the path as a string, ready to pass on the command line.
        return Files.writeString(dir.resolve(name), text).toString();
    }

    private int run(String... args) throws Exception {
        // Four fixed entries come first: the java binary under java.home, -cp, this JVM's class
        // path and the main class; the arguments follow them.
        String[] cmd = new String[args.length + 4];
        cmd[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        cmd[1] = "-cp";
        cmd[2] = System.getProperty("java.class.path");
        cmd[3] = "zenrelio.mds.MDS";
        System.arraycopy(args, 0, cmd, 4, args.length);
        // Each run overwrites report.html, so out holds only the latest output.
        File stdout = dir.resolve("report.html").toFile();
        Process p = new ProcessBuilder(cmd).redirectOutput(stdout)
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // Reading only after waitFor returns gets the whole output.
        int rc = p.waitFor();
        out = Files.readString(stdout.toPath());
        return rc;
    }

    private String survey() throws Exception {
        // One reachable host with one SCSI adapter at 3.0.1 and latest 3.0.5, so the report shows
        // Update.
        return write("survey.txt", "FORM=\"INVSCOUT\"\n"
                + "REC=\"OS\" MTMS=\"9111-520*10ABCDE\" HOSTNAME=\"web01\" OSLVL=\"5.3.0.0\" ISLVL=\"2.2.0.0\"\n"
                + "REC=\"DEV\" MTMS=\"9111-520*10ABCDE\" DEVNM=\"scsi0\" PKGNAME=\"scsi_wide\" DEVTYPE=\"pci.14100401\""
                + " DESC=\"Wide SCSI Adapter;PCI\" INLVL=\"3.0.1\" LTLVL=\"3.0.5\" README=\"scsi_wide.html\""
                + " AIXFILE=\"scsi_wide-3.0.5.bff\"\n"
                + "==========\n");
    }

    @Test
    public void testReport() throws Exception {
        assertEquals(0, run("mds.properties", "examples/catalog.mic", survey()));
        assertTrue(out.contains("<p>Hostname: &nbsp;&nbsp;<b>web01 </b>"));
        assertTrue(out.contains("<td align=center>scsi0</td>\n<td align=center><font color=red>Update</font></td>"));
        assertTrue(out.contains("<h2>Microcode View</h2>"));
        // There is one valid host, so there are no Back to Top links.
        assertFalse(out.contains("Back to Top"));
        assertTrue(out.contains("<a href='https://microcode.example/packages/scsi_wide-3.0.5.bff'>3.0.5</a>"));
        assertTrue(out.endsWith("</body></html>\n"));
    }

    @Test
    public void testErrorPage() throws Exception {
        assertEquals(1, run("mds.properties", "examples/catalog.mic", write("notes.txt", "Notes\nThis is plain text.\n")));
        assertTrue(out.contains("<title>Inventory Scout Error: </title>"));
        // The apostrophe after the file name is escaped as &#39;.
        assertTrue(out.contains("notes.txt&#39; is not a survey file"));
        assertTrue(out.contains("feedback</a>"));
        assertTrue(out.endsWith("</body></html>\n"));
        assertEquals(1, run("mds.properties", "examples/catalog.mic", dir.resolve("missing.txt").toString()));
        assertTrue(out.contains("Inventory Scout Error"));
        assertEquals(2, run("mds.properties", "examples/catalog.mic"));
    }

    @Test
    public void testCDROM() throws Exception {
        // Properties.load keeps the last value of a repeated key, so the appended CDHOME wins even
        // if the file already has one.
        String props = write("cd.properties", Files.readString(new File("mds.properties").toPath())
                + "CDHOME=/cdrom\n");
        assertEquals(0, run(props, "examples/catalog.mic", survey()));
        // With CDHOME the readme link points under it by device type, and the level link becomes a
        // copy: link named by package.
        assertTrue(out.contains("<a href='file:/cdrom/microcode/pci.14100401/scsi_wide.html' target=new>Readme</a>"));
        assertTrue(out.contains("<a href='copy:scsi_wide'>3.0.5</a>"));
        assertTrue(out.contains("href='javascript:doHelpWin(\"instv\");'>Installed<br>Level</A></th>"));
        assertTrue(out.contains("<td>3.0.1</td>\n<td><a href='copy:scsi_wide'>"));
    }
}
