package zenrelio.mds;

import java.util.Hashtable;

/**
 * Messages for the failure codes of hosts and physical systems that could not be accessed.
 */
public class IsErrorMsgs {
    private static Hashtable msgTbl;        // key=failure code, data=message
    static {
        msgTbl = new Hashtable();
        msgTbl.put("E1", "Host name could not be resolved");
        msgTbl.put("E2", "Host did not answer");
        msgTbl.put("E3", "Connection refused");
        msgTbl.put("E4", "Login refused");
        msgTbl.put("E5", "Survey program not installed");
        msgTbl.put("E6", "Survey program failed");
        msgTbl.put("E7", "Survey timed out");
    }

    /**
     * "" for any other code and for null.
     */
    public static String getMessage(String code) {
        if (code == null || msgTbl.get(code) == null) {
            return("");
        }
        return((String)msgTbl.get(code));
    }
}
