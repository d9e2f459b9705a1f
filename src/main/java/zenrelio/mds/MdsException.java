package zenrelio.mds;

/**
 * Thrown when a level or version cannot be analyzed.
 */
public class MdsException extends Exception {

    public MdsException(String msg) {
        super(msg);
    }
}
