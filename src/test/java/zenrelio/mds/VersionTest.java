package zenrelio.mds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * The rules that pick the latest level and the suggested action.
 */
public class VersionTest {

    private static LineData data(String line) throws ParseException {
        return new LineData(line, 1);
    }

    @Test
    public void testLatestLevelAndAction() throws Exception {
        // the highest dotted level, not the last one listed
        LineData d = data("INLVL=\"3.10\" LTLVL1=\"3.9\" LTLVL2=\"3.10.1\" LTLVL3=\"3.2\"");
        assertEquals("3.10.1", Version.getLtLvl(d));
        assertEquals(2, Version.getUpdateAction(d));
        // installed above the latest, and missing parts counting 0
        assertEquals(1, Version.getUpdateAction(data("INLVL=\"3.1\" LTLVL=\"3.0.9\"")));
        assertEquals(1, Version.getUpdateAction(data("INLVL=\"3.1\" LTLVL=\"3.1.0\"")));
        // no dotted installed level: the first latest level, and the action can't be told
        d = data("INLVL=\"SF220\" LTLVL1=\"SF240\" LTLVL2=\"3.0\"");
        assertEquals("SF240", Version.getLtLvl(d));
        assertEquals(3, Version.getUpdateAction(d));
        assertEquals(1, Version.getUpdateAction(data("INLVL=\"SF240\" LTLVL=\"SF240\"")));
        assertEquals(3, Version.getUpdateAction(data("INLVL=\"3.0\"")));
        assertNull(Version.getLtLvl(data("INLVL=\"3.0\"")));
        try {
            Version.getUpdateAction(data("LTLVL=\"3.0\""));
            fail("no MdsException without an installed level");
        } catch (MdsException e) {
        }
    }
}
