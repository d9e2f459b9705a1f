// Stand-in for the outside utility library com.ibm.esup.pseries.utility: only what this program calls.
package com.ibm.esup.pseries.utility;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Stack;

/**
 * A line reader that takes lines back: pushed lines come back first, the last pushed first.
 */
public class PushBackBuffRdr extends BufferedReader {
    private Stack pushed = new Stack();

    public PushBackBuffRdr(Reader in) {
        super(in);
    }

    public String readLine() throws IOException {
        if (!pushed.empty()) {
            return (String)pushed.pop();
        }
        return super.readLine();
    }

    public void unreadLine(String line) {
        pushed.push(line);
    }
}
