/*
 * Loads catalogs from text with the Catalog constructor and checks record counting and verify().
 * It also looks up a package name that the alias table maps onto the ssa.DGHC lines, and checks
 * that the merged entry, written with toCatalog, reads back equal.
 */
package zenrelio.mds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.junit.Test;

/**
 * The microcode catalog: loading, verify(), lookup through the alias table with the merge of
 * several lines, and a package written back in catalog form.
 */
public class CatalogTest {
    /**
     * Every catalog text starts with this header; the first bad case shows that a catalog without
     * it is refused.
     */
    private static final String HDR = "REC=\"HDR\" CATDATE=\"2026-11-01\"\n";

    @Test
    public void testLookupMergeAndWriteBack() throws Exception {
        // The two DEV lines share DEVTYPE and differ only in the case of the package name; one
        // gives one latest level, the other two, with "1.0" in both.
        Catalog cat = new Catalog(HDR
                + "REC=\"DEV\" PKGNAME=\"ssa_DGHC\" DEVTYPE=\"ssa.DGHC\" DESC=\"SSA Disk;DGHC\" LTLVL=\"1.0\" AIXFILE=\"a.bff\"\n"
                + "REC=\"DEV\" PKGNAME=\"SSA_dghc\" DEVTYPE=\"ssa.DGHC\" LTLVL1=\"1.0\" LTLVL2=\"2.0\"\n"
                + "REC=\"DEV\" DESC=\"no package name\"\n"
                + "REC=\"BPA\" PKGNAME=\"bpa\"\n");
        assertEquals(3, cat.size());
        assertTrue(cat.verify().contains("No PKGNAME keyword"));

        Microcode mc = cat.getByPkgname("ssa_ultrastar_LP");
        // "1.0" comes from both lines but appears once in the merged levels.
        assertEquals("1.0;2.0", Version.getAnyLtLvl(mc.getData()));
        assertEquals("SSA Disk;DGHC", mc.get("DESC"));
        // the catalog's own records stay as they were
        assertEquals("1.0", cat.getByPkgname("ssa_DGHC").getData().getValueArr("LTLVL")[0]);
        assertEquals(2, cat.getByPkgname("ssa_DGHC").getData().getValueArr("LTLVL").length);
        assertNull(cat.getByPkgname("bpa"));

        // The written entry must parse again to the same levels, keys and equality, leaving
        // nothing for verify() to report.
        Catalog again = new Catalog(HDR + mc.toCatalog());
        Microcode back = again.getByPkgname("ssa_DGHC");
        assertEquals("1.0;2.0", Version.getAnyLtLvl(back.getData()));
        assertEquals("a.bff", back.get("AIXFILE"));
        assertEquals(mc, back);
        assertEquals("", again.verify());
    }

    @Test
    public void testBadCatalogs() throws Exception {
        // Each text must make the constructor throw IOException; the empty catch accepts it, and
        // fail() catches a text that loads.
        String[] bad = {
            "REC=\"DEV\" PKGNAME=\"x\"\n",             // no header
            HDR + "PKGNAME=\"x\"\n",                   // no REC
            HDR + "REC=\"XYZ\" PKGNAME=\"x\"\n",       // unknown REC
            HDR + "REC=\"DEV\" PKGNAME \"x\"\n"        // not KEY="value"
        };
        for (int i = 0; i < bad.length; i++) {
            try {
                new Catalog(bad[i]);
                fail("no IOException for case " + i);
            } catch (IOException e) {
            }
        }
    }
}
