package zenrelio.mds;

import com.ibm.esup.pseries.utility.Strings;
import com.ibm.esup.pseries.utility.VersionNo;

import java.util.Enumeration;
import java.util.Vector;

/**
    Installed and latest microcode levels of a device (INLVL, LTLVL or LTLVL1..n)
    and the suggested action that follows from them.
*/

public class Version {
    // suggested actions by index: 0 old-style device without catalog data,
    // 1 installed level is the latest, 2 downlevel, 3 can't tell, 4 installed level unknown
    public static final String[] updNameArr = { "", "None", "Update", "Research", "Inspect" };

    public static String getCmpType(LineData data) {
        return( data.get("CMPTYPE", "system") );
    }

    // device data of a version 1 device line
    public static LineData toVdata(String deviceId, String pkgName, String linkLvl) {
        LineData data = new LineData();
        data.put("DEVNM", deviceId);
        data.put("PKGNAME", pkgName);
        data.put("INLVL", linkLvl);
        return( data );
    }

    public static String getInLvl(LineData data) {
        return( data.get("INLVL") );
    }

    /**
     * Of the latest levels, the highest one that compares with the installed level as a dotted
     * number; the first one when none does.
     */
    public static String getLtLvl(LineData data) {
        String[] lvls = data.getValueArr("LTLVL");
        if (lvls == null) {
            return( null );
        }
        String best = null;
        for (int i=0; i<lvls.length; i++) {
            try {
                VersionNo lvl = new VersionNo(lvls[i]);
                new VersionNo(getInLvl(data));
                if (best == null || lvl.compareTo(best) > 0) {
                    best = lvls[i];
                }
            } catch (NumberFormatException ex) {
            }
        }
        return( (best == null)? lvls[0] : best );
    }

    public static String getAnyLtLvl(LineData data) {
        String[] lvls = data.getValueArr("LTLVL");
        return( (lvls == null)? null : String.join(";", lvls) );
    }

    public static String toHtml(String lvl) {
        return( (lvl == null)? "" : Strings.replace(lvl, ";", "<br>") );
    }

    public static int getUpdateAction(LineData data) throws MdsException {
        String inLvl = getInLvl(data);
        if (inLvl == null) {
            throw new MdsException("no installed level (INLVL) for " + data.get("PKGNAME"));
        }
        String ltLvl = getLtLvl(data);
        if (ltLvl == null) {
            return( 3 );
        }
        if (inLvl.equals(ltLvl)) {
            return( 1 );
        }
        try {
            return( (new VersionNo(inLvl).compareTo(ltLvl) >= 0)? 1 : 2 );
        } catch (NumberFormatException ex) {
            return( 3 );
        }
    }

    public static boolean sameInstallLvl(LineData data1, LineData data2) {
        String lvl1 = getInLvl(data1);
        String lvl2 = getInLvl(data2);
        return( (lvl1 == null)? lvl2 == null : lvl1.equals(lvl2) );
    }

    /**
     * A new LineData with the keys of data1 and the latest levels of both, stored as
     * LTLVL1, LTLVL2, ...; data1 and data2 are left unchanged.
     */
    public static LineData addLatestLvls(LineData data1, LineData data2) {
        LineData ret = new LineData();
        Enumeration keys = data1.keys();
        while (keys.hasMoreElements()) {
            String key = (String)keys.nextElement();
            if (!key.startsWith("LTLVL")) {
                ret.put(key, data1.get(key));
            }
        }
        Vector lvlVec = new Vector();
        LineData[] both = { data1, data2 };
        for (int i=0; i<both.length; i++) {
            String[] lvls = both[i].getValueArr("LTLVL");
            for (int j=0; lvls != null && j<lvls.length; j++) {
                if (!lvlVec.contains(lvls[j])) {
                    lvlVec.addElement(lvls[j]);
                }
            }
        }
        for (int i=0; i<lvlVec.size(); i++) {
            ret.put("LTLVL" + (i+1), lvlVec.elementAt(i));
        }
        return( ret );
    }

    public static String toCatalog(LineData data) {
        String[] lvls = data.getValueArr("LTLVL");
        if (lvls == null) {
            return( "" );
        }
        if (lvls.length == 1) {
            return( " LTLVL=\"" + lvls[0] + "\"" );
        }
        String ret = "";
        for (int i=0; i<lvls.length; i++) {
            ret += " LTLVL" + (i+1) + "=\"" + lvls[i] + "\"";
        }
        return( ret );
    }
}
