package zenrelio.mds;

/**
 * Thrown when survey or catalog data cannot be read as its format requires.
 */
public class ParseException extends Exception {

    public ParseException(String msg) {
        super(msg);
    }
}
