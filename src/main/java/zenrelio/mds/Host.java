/*
 * Models one surveyed host or partition and writes it out as HTML report sections. A Host is built
 * in one of three ways: from key/value line records through the two-argument constructor and
 * update, from a line-by-line version 1 survey section through parse, or as a failed entry through
 * parseFailed. The status field records which outcome applied, and every display method checks it
 * first. Devices collect in deviceVec, where equal devices are merged and the survey catalog date
 * is picked up as they arrive. display writes the heading, the version and catalog warnings, an
 * optional firmware table and then the device table, and getWarningLvl condenses the same version
 * checks into a 0/1/2 level for summaries.
 */
package zenrelio.mds;

import com.ibm.esup.pseries.utility.IBMCal;
import com.ibm.esup.pseries.utility.IBMDate;
import com.ibm.esup.pseries.utility.PushBackBuffRdr;
import com.ibm.esup.pseries.utility.VersionNo;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Vector;

//--------------------------------------------------------------
//
// Class Host - contains info on the host / service partition,
//       as well as a vector of Devices / host.
//--------------------------------------------------------------
public class Host {
    /**
     * Terminator of each host section in a version 1 survey; parse expects it as the section's
     * last line, and after any failure it skips input up to it.
     */
    public static final String HOST_SEPARATOR = "====================";
    /**
     * Values of status: OK means fully parsed, CORRUPTED a malformed section, ERR_LVL an obsolete
     * or unsupported survey level, FAILED a host that could not be surveyed at all.
     */
    public static final int RC_OK        = 0;
    public static final int RC_CORRUPTED = 1;
    public static final int RC_ERR_LVL   = 2;
    public static final int RC_FAILED    = 3;

    /**
     * Writer from the latest display, displayFirmware or displayFailed call; it is reassigned on
     * each of those calls.
     */
    private PrintWriter out = null;

    private String hostname = "";
    /**
     * Set from UNAME_LM in the record constructor, or from the line after the model in parse.
     */
    private String machineId = null;
    private String machineModel = null;
    private boolean isService = false;
    private VersionNo instExVer;
    public  VersionNo instDbVer;
    private VersionNo osVer = null;
    /**
     * Holds the STAT value; update keeps the previous value when a record has no STAT key.
     */
    private String isStat = "";
    /**
     * True only for hosts built by parse; it switches the survey line to show the LDB version, and
     * makes usesLDB answer true.
     */
    public boolean isV1 = false;
    private boolean isSp = false;
    private boolean isRegatta = false;
    private boolean trace = false;
    /**
     * Starts at RC_OK, so hosts from the record constructor count as good unless something sets
     * another code.
     */
    private int status = RC_OK;
    private String failCode = "";

    /**
     * Date of the current catalog; only genCatWarnMsg fills it, and display reads it afterwards.
     */
    private Date currCatDate = null;
    /**
     * Catalog date of the survey, taken from the CATDATE of devices as they are added.
     */
    private Date survCatDate = null;

    private PhysSys physSys = null;
    /**
     * Accumulates every record passed to update, and for version 1 hosts the header plus HOSTNAME,
     * SURVDATE and PARNAME; equals, hashCode and display read keys from it.
     */
    private LineData lData;								// LineData from first remote host survey line		
    private LineData hdrData;
    /**
     * Raw microcode error lines read by parse, kept as strings rather than Device objects.
     */
    private Vector errDeviceVec = new Vector();
    private Vector deviceVec = new Vector();
    /**
     * Entries of the form name:level, assigned only in parse; filesetChk walks them in order.
     */
    private String filesets[];

    private final static String redWarning = "<p><font color='red'><b>WARNING: </b></font>";
    private final static String disclaimer = "IBM cannot be responsible for "
        +"damages of any kind resulting from the use of the information in this report.";

    //--------------------------------------------------------------
    public Host() {
	// Tracing is on whenever the trace.report property is set to any value.
	trace = ( InvUtil.getProperty("trace.report") != null );
    }

    //--------------------------------------------------------------
    public Host(LineData data, PhysSys physSys) throws ParseException {
	// update must run after lData and physSys are set, since it adds to lData and reads from the
	// same record.
	this.lData = data;
	this.physSys = physSys;
	machineModel = physSys.getModel();
	machineId = data.get("UNAME_LM");
	trace = ( InvUtil.getProperty("trace.report") != null );
	update(data);
    }

    //--------------------------------------------------------------
    public void update(LineData data) throws ParseException {
	// Hosts fed through update come from line records, not the version 1 section format.
	isV1 = false;
			            
	lData.add(data);

	String val = data.get("SRVPAR");
	// Each key changes its field only when it is present in the record, so a later record without
	// a key leaves the earlier value in place; "y" counts as Y after trimming and upper-casing.
	if ( val != null )
	    isService = val.trim().toUpperCase().equals("Y");

	val = data.get("OSLVL");
	if ( val != null ) {
	    // A malformed version becomes a ParseException naming the bad value, so the caller sees
	    // one exception type for every parse error.
	    try {
		osVer = new VersionNo( val );
	    } catch (NumberFormatException nfe) {
		throw new ParseException("invalid OS version: '" +val+ "'");
	    }
	}
		
	val = data.get("ISLVL");
	if ( val != null ) {
	    try {
		instExVer = new VersionNo( val );
	    } catch (NumberFormatException nfe) {
		throw new ParseException("invalid invscout version(1): '" +val+ "'");
	    }
	}
	
	isStat = data.get("STAT",isStat);
	// Only the first non-empty HOSTNAME sticks; later records cannot rename the host.
	if (hostname.length()<=0)
	    hostname = data.get( "HOSTNAME", hostname );
    }  

    //--------------------------------------------------------------
    //  Reads one host section of a version 1 survey. On any failure
    //  the remaining lines up to the host separator are skipped.
    //--------------------------------------------------------------
    public static Host parse(PushBackBuffRdr rdr, PhysSys physSys,
	LineData data) throws IOException {

	// msg names the field being converted, so the NumberFormatException handler can report which
	// line was bad; it is reset to "" after each conversion succeeds.
	String msg = "";
	// The header record becomes the first content of lData, so its keys stay visible through
	// getters such as getParId.
	Host host = new Host();
	host.lData = new LineData();
	host.lData.add( data );				// the survey host name
	host.physSys = physSys;
	host.hdrData = data ;
	host.isV1 = true;

	// The fixed order of lines is: tool version, DB version, hostname, survey date, OS level,
	// model, machine id, category, sp flag, partition name, service flag, fileset count and
	// filesets, device count and devices, error-line count and error lines, separator.
	try {
            String tmp = rdr.readLine();
	    msg = "invalid invscout version(2): "+tmp;
	    host.instExVer = new VersionNo( tmp );

 	    tmp = rdr.readLine();
	    msg = "invalid invscout DB version: "+tmp;
	    host.instDbVer = new VersionNo( tmp );

	    msg = "";
            host.hostname = rdr.readLine() ;
	    tmp = rdr.readLine() ;
	    host.lData.put( "HOSTNAME", host.hostname  );
	    host.lData.put("SURVDATE", tmp);
            
            tmp = rdr.readLine() ;
	    msg = "illegal os level: "+tmp;
	    host.osVer = new VersionNo( tmp );

	    // An obsolete tool or DB version stops parsing here with RC_ERR_LVL; the finally block
	    // then skips the rest of the section.
	    if( host.isObsolete() ){
		host.setStatus( RC_ERR_LVL );
		return host;
	    }

	    msg = "";
	    // Only OS levels from 4.0 up to, but not including, 6.0 are accepted: 5.3 passes, while
	    // 3.2 and 6.1 set RC_ERR_LVL and throw, and the handler keeps that code.
	    if( host.osVer.compareTo( "4.0" ) < 0 || host.osVer.compareTo( "6.0" ) >= 0 ){
		host.setStatus( RC_ERR_LVL );
		throw new ParseException( "illegal os level: " + host.osVer.toString() );
	    }

            host.machineModel = rdr.readLine() ;                  // subtype(architecture) model 
            host.machineId    = rdr.readLine() ;                  // subtype(architecture) lmid
	    if( host.machineModel.startsWith( "7040" ) )
		host.isRegatta = true;

	    tmp = rdr.readLine() ;                 
	    // Exactly one character is required on the category line; its value is not kept.
	    if( tmp.length() !=1 )
		throw new ParseException( "category length != 1" );

            tmp = rdr.readLine() ;
	    if( !tmp.equals( "nsp" ) && !tmp.equals( "ysp" ) )
		throw new ParseException( "expecting ysp | nsp, got : "+tmp );

	    if( tmp.equals( "ysp" ) )
		host.isSp = true;

	    tmp = rdr.readLine();
	    host.lData.put("PARNAME", tmp );

	    tmp = rdr.readLine() ;		    	// service partition sp
	    if( tmp.equals( "service_partition" ) )
		host.isService = true;
	    else if( tmp.equals( "not_service_partition" ) )
		host.isService = false;
	    else 
		throw new ParseException( "expecting [not_]service_partition, got : "+tmp );

            tmp = rdr.readLine() ;
	    msg = "invalid fileset count: '"+tmp+"'";
	    int count  = Integer.parseInt( tmp );
	    msg = "";

	    // A negative count makes the array allocation fail, but an oversized one makes the loop
	    // read past the section.
	    host.filesets = new String[count];
	    for( int i = 0; i < count; i++ )
		host.filesets[i] = rdr.readLine();

         	// Now, go read the devices.
            tmp = rdr.readLine() ;
	    msg = "invalid microcodes count: '"+tmp+"'";
            count = Integer.parseInt( tmp );
	    msg = "";
	    int i = 0;
            while( i < count ) {
                // Device.parse reads its own lines from the same reader, and each result goes
                // through addDevice, so duplicates are merged.
                host.addDevice( Device.parse( rdr, host ) );
                i++ ;
            }

	    // now, read the micocode error lines ?       
            tmp = rdr.readLine() ;
	    msg = "invalid microcode error lines count: '"+tmp+"'";
	    count = Integer.parseInt( tmp );
	    msg = "";
	    for( i = 0; i < count; i++ ){
		String errLine = rdr.readLine();
		host.errDeviceVec.addElement( errLine );
	    }	

            tmp = rdr.readLine() ;
            // Anything other than the separator here marks the section as corrupted; the finally
            // block then skips up to the real separator.
            if( ! tmp.equals( HOST_SEPARATOR ) ){
                host.setStatus( RC_CORRUPTED );
                return host;
            }
	} catch( NumberFormatException nfe ) {
	    System.err.println( "Host.parse exception(1): "+msg );
	    host.setStatus( RC_CORRUPTED );

       } catch( ParseException pe ) {
            System.err.println( "Host.parse exception(2): "+pe.toString() );
	    // Keeps RC_ERR_LVL from the OS-level check rather than overwriting it with RC_CORRUPTED.
	    if( host.status != RC_ERR_LVL )
		host.setStatus( RC_CORRUPTED ); 
	} finally {
	    // Runs on the early returns too, so the reader always ends just past this host's separator
	    // whenever the status is not OK.
	    if( host.status != RC_OK )
		InvUtil.purgeData( rdr, HOST_SEPARATOR );
	} 

	return host;
    }

    //--------------------------------------------------------------
    public static Host parseFailed( String line, LineData hdrData ) throws ParseException {
	// The text before the first colon is the host and the rest is the code: "hostA:17" gives
	// hostname hostA and failCode 17; a missing colon (-1) or a leading colon (0) is rejected.
	int n = line.indexOf( ":" );
	if( n <= 0 )
	    throw new ParseException( "Invalid 'failed host' line: " + line );

	Host host = new Host();
	host.hdrData = hdrData;
	// RC_FAILED makes display and displayFirmware return early, while displayFailed and
	// printFailed do output.
	host.status = RC_FAILED;
	host.hostname = line.substring( 0, n );
	host.failCode = line.substring( n+1 );
	return host;
    }

    //--------------------------------------------------------------
    private boolean hasPrerequisites() {
	// Decides whether the device table gets a Prerequisites column.
	for( int i = 0; i < deviceVec.size(); i++ ){
	    Device d = ( Device )deviceVec.elementAt( i );
	    if( d.prereqs != null )
		return true;
	}

	return false;
    }

    //--------------------------------------------------------------
    private boolean isObsolete(){
	// The tool version is checked first; the DB version is checked only when one was read.
	if( IsVersion.exeIsObsolete( instExVer ) )
	    return true;

	if( instDbVer != null ){
	    if( IsVersion.ldbIsObsolete( instDbVer ) )
		return true;
	}
	
	return false;
    }

    //--------------------------------------------------------------
    public void addDevice( Device newDev ) {
	// null from a device parser is ignored.
	if( newDev == null )
	    return;

	for( int i = 0; i < deviceVec.size(); i++ ){
	    Device existingDev = ( Device )deviceVec.elementAt( i );
	    // A device equal to one already held is folded into it, and no new catalog date is read
	    // for it.
	    if( newDev.equals( existingDev ) ) {		// merge the 2 candidate devices.
		existingDev.addDevice( newDev );
		return;
	    }
	}

	deviceVec.addElement( newDev );

    //-- find survey catalog date
    	LineData	dData ;
	// Only newly appended devices are consulted, so the last new device with a parseable CATDATE
	// sets survCatDate.
	dData = newDev.getData() ;

	if( dData != null ) {
	    try { 
	    	// A date that does not parse is ignored, leaving any earlier survCatDate unchanged.
	    	survCatDate = new IBMCal( dData.get("CATDATE"), null ).getTime();
	    } catch( NumberFormatException nfe ) {
	    }
	}
    }

    //--------------------------------------------------------------
    public PhysSys getPhysSys(){
	return physSys;
    }  

    //--------------------------------------------------------------
    public LineData getHeader() {
	return hdrData ;
    }

    //--------------------------------------------------------------
    public String getHostname() {
	// With tracing on, a blank name dumps the whole lData to stderr.
	if( trace && hostname.trim().length() == 0 )
	    System.err.println( "BLANK HOST NAME:\n" + lData );
	return hostname;
    }

    //--------------------------------------------------------------
    public String getParId() {
	return lData.get( "PARID" ) ;
    }

    //--------------------------------------------------------------
    public Vector getDevices() {
	return deviceVec;
    }

    //--------------------------------------------------------------
    public String getOsLvl() {
	// osVer is set only by update with an OSLVL key, or by parse.
	return osVer.toString();
    }

    //--------------------------------------------------------------
    public boolean getIsService() {
	return isService;
    }
    
    //--------------------------------------------------------------
    public int getStatus() {
	return status;
    }

    //--------------------------------------------------------------
    private void setStatus( int newStat ) {
	// Private, so status changes come only from the parsing methods of this class.
	status = newStat;
    }

    //--------------------------------------------------------------
    public static boolean hasIsV1( Vector list ) {
	// A null list counts as having no version 1 hosts.
	if( list == null ) 
	    return false;

	for( int i = 0; i < list.size(); i++ ){
	    Host h = ( Host )list.elementAt( i );
	    if( h.isV1 )
		return true;
	}

	return false;
    }

    //--------------------------------------------------------------
    public boolean equals( Object obj ) {
	if( obj == null )
	    return false;

	if( !( obj instanceof Host ) )
	    return false;

	Host h = (Host )obj;

	// Identity is the HOSTNAME key in lData; hosts missing it, or missing lData, are never equal.
	if( lData == null || h.lData == null )
	    return false;

	String id1 = lData.get( "HOSTNAME" );
	String id2 = h.lData.get( "HOSTNAME" );

	if( id1 != null && id2 != null )
	    return id1.equals( id2 );

	return false;
    }

    //--------------------------------------------------------------
    public int hashCode() {
	// Matches equals: equal hosts share the same HOSTNAME string and so the same hash; unnamed
	// hosts all hash to 1.
	if( lData == null )
	    return 1;

	String id = lData.get( "HOSTNAME" );
	if( id == null )
	    return 1;

	return id.hashCode();
    }

    //--------------------------------------------------------------
    public boolean filesetChk( String fs, String exLvl ) {
	int i;

	boolean ret = false;
	
	// The early break on a name greater than fs means the entries are treated as sorted ascending
	// by name.
	for( i = 0; i < filesets.length; i++ ) {
	    int j = filesets[i].indexOf( ':' );
	    String nm = filesets[i].substring( 0, j );
	    String lvl = filesets[i].substring( j+1 );
	
	    // With fs "bos.net", an entry named "bos.rte" already sorts after it, so the fileset is
	    // taken as absent and the result is false.
	    if( fs.compareTo( nm ) < 0 ) {
		ret = false;
		break;
	    } else if( fs.compareTo( nm ) == 0 ) {
		try {
		    VersionNo fsLvl = new VersionNo( exLvl );
		    VersionNo sysLvl = new VersionNo( lvl );
		    if( fsLvl.compareTo( sysLvl ) <= 0 )
			ret = true;
		    else
			ret = false;
		} catch (NumberFormatException e ) {
		    // If either level is not a version number, the two strings are compared as text
		    // instead.
		    if( exLvl.compareTo( lvl ) <= 0 )
			ret = true;
		    else
			ret = false;
		}
		break;
	    } 
	}

	return ret;
    }

    //--------------------------------------------------------------
    // display host table
    //--------------------------------------------------------------
    public boolean display(PrintWriter out,
	    String serialNm, boolean disFirmware, boolean showPartition) {

	this.out = out ;
	if( trace ) 
	    System.err.println( "Host.display ("+hostname+")" );

	// Only fully parsed hosts are shown; failed or corrupted ones return false so the caller can
	// handle them separately.
	if( status != RC_OK )
	    return false;

	// Spaces become underscores so the anchor name is one token, for example "db server" becomes
	// db_server.
	String name = hostname.replace( ' ','_' );
	out.println( "<A name='" + htmlEncode( name ) + "'></a>" );

	// Must precede the survey line below, because genCatWarnMsg is what fills currCatDate.
	genWarningMsgs( out );

	out.println( "<p>Hostname: &nbsp;&nbsp;<b>" 
	    + InvUtil.nbsp( htmlEncode( hostname ) ) + " </b>" );
	out.print(" &nbsp;&nbsp; " );

	String partname = lData.get( "PARNAME" , "" );
	if( ! partname.equals("") )
	    out.println( "Partition name: &nbsp;&nbsp;<b>" + htmlEncode( partname ) + "</b>" );
	out.print(" &nbsp;&nbsp; ");

	String ipAddr = lData.get( "IP", "" );
	if( ! ipAddr.equals("") )
	    out.println( "IP Addr: &nbsp;&nbsp;<b>" + htmlEncode( ipAddr ) + "</b>" );

	out.println( "<br>" );

	if( machineModel != null )
	    out.println( InvUtil.getHelpHref2( "machmodel" )
		+ "Machine model:</a> &nbsp;"
		+ "<b>" + htmlEncode( machineModel ) + "</b> &nbsp;&nbsp; " );
	if( serialNm != null )
	    out.println( "Serial: &nbsp;<b>" + htmlEncode( serialNm ) + "</b> &nbsp;&nbsp; ");
	if( machineId != null ) 
	    out.print( InvUtil.getHelpHref2( "machid" )
		+ "ID:</a>"
		+ " &nbsp;<b>"
		+ InvUtil.nbsp( htmlEncode( machineId ) )
		+ "</b>\n" );
   
	out.println( "<br>" );

	if( showPartition ) {
	    out.print( InvUtil.getHelpHref2( "partition")
		+ "Partition Type:</a>"
		+ " &nbsp;&nbsp;<b>" );
	    if( !isService )
		out.print( "non-" );
	    out.print( "service partition</b> of "
		+ htmlEncode( physSys.getModSerial() ) + "<br>" );
	}

	String surveyHost = lData.get( "SURVEYHOSTNAME" );
	String surveyDate = lData.get( "SURVDATE" );

	// The line is written when any of survey host, survey date or current catalog date is known.
	if( surveyDate != null || surveyHost != null || currCatDate != null ){
	    out.print( "Data taken " );

	    if( surveyHost != null )
		out.print( "by: &nbsp;&nbsp;<b>" + htmlEncode( surveyHost ) + "</b> &nbsp;&nbsp; " );

	    if( surveyDate != null ) {
		try {
		    // A date the calendar helper cannot parse is shown as it was read.
		    IBMCal cal = new IBMCal( surveyDate, null );
		    surveyDate = cal.toTimestamp();
		} catch( NumberFormatException nfe ) {
		}
		out.println( "at: &nbsp;&nbsp;<b>" + htmlEncode( surveyDate ) + "</b>" );
	    }

	    out.print(" &nbsp; &nbsp; &nbsp; &nbsp; " );		// add space between time stamp and ldb/cat stamp.
	    // Version 1 hosts show the LDB version as four parts; other hosts show the survey catalog
	    // date as Y.M.D with dots.
	    if( isV1 ){
		if( instDbVer != null )
		    out.println( "LDB version: <b>" + instDbVer.toString( 4 ) + "</b>" );
	    } else {
		if ( survCatDate != null )
		    out.println( "Microcode catalog: <b>"
			+ IBMDate.toYMD( survCatDate ).replace( '-', '.' ) + "</b>" );
	    }

	    out.println( "<br>" );
	}

	// A non-service partition whose firmware is not shown elsewhere gets the system firmware table
	// inline.
	if( !disFirmware && !isService )	
		displayFirmware( out, false );

	if( deviceVec.size() == 0 )
	    out.print( "<p>Inventory Scout did not detect any"
		    + " microcode packages on this host.\n" );
	else 
	    displayGoodDevices( out );

	return true;
    }

    //--------------------------------------------------------------
    //  Firmware devices are left out unless this is the service
    //  partition.
    //--------------------------------------------------------------
    private void displayGoodDevices( PrintWriter out ){
	int goodCount = countGoodDevices();
	// With at most two good devices on a non-service partition, the table is skipped when none of
	// the good ones is non-firmware; for example, one OK firmware device plus one device in error
	// prints only the message.
	if( !isService && goodCount <= 2 ) {
	    boolean justFirmware = true;
	    for( int j = 0; j < deviceVec.size(); j++ ){
		Device d = ( Device )deviceVec.elementAt( j );
		if( d.status == Device.STAT_OK && !d.isFirmware() ){
		    justFirmware = false;
		    break;
		}
	    }

	    if( justFirmware ) {
		out.print( "<p>Inventory Scout did not detect "
		    + "any non-firmware microcode packages on this host.\n<br>\n" );
		return;
	    }
	}

	boolean hasPrereq = hasPrerequisites();  
	genMCTableHdr( out, hasPrereq );			// HTML only

	for( int i = 0; i < deviceVec.size(); i++ ){
	    Device d = ( Device )deviceVec.elementAt( i );
	    // Firmware rows appear only in the service partition's table; other partitions show
	    // firmware through displayFirmware.
	    if( !isService && d.isFirmware() )
		continue;

	    d.displayHView( out, hasPrereq );
	}

	// Closes the table that genMCTableHdr opened.
	out.print( "</table>\n" );
    }

    //--------------------------------------------------------------
    private int countGoodDevices() {
	// Counts devices whose status is Device.STAT_OK.
	int count = 0;
	for( int i = 0; i < deviceVec.size(); i++ ){
	    Device d = ( Device )deviceVec.elementAt( i );
	    if( d.status == Device.STAT_OK ) 
		count += 1;
	}

	return count;
    }

    //--------------------------------------------------------------
    public int countErrDevices() {
	// Counts devices whose status is Device.STAT_ERR; devices in other states are not counted.
	int count = 0;

	for( int i = 0; i < deviceVec.size(); i++ ){
	    Device d = ( Device )deviceVec.elementAt( i );
	    if( d.status == Device.STAT_ERR )
		count += 1;
	}

	return count;
    }

    //--------------------------------------------------------------
    public void genWarningMsgs( PrintWriter out ) {
	// Each check prints its own warning and returns 1 if it did, so count is the number of
	// warnings written.
	int count = 0;

	count += genExeWarnMsg( out );
	count += genLdbWarnMsg( out );
	count += genCatWarnMsg( out );

	if( count <= 0 )
	    return;

	// Plural wording is used from two warnings up.
	String s = ( count > 1 )? "s" : "";
	out.print( "<p>Due to the above condition" + s );
	out.println( ", information in this "
		+ "report may not be accurate. " );

	out.println( disclaimer );
    }

    //--------------------------------------------------------------
    public int genExeWarnMsg( PrintWriter out ) {
	// No known latest version for this OS level is reported as an unsupported OS, and the tool
	// version is not compared.
	String latest = IsVersion.getLatestIsVerStr( osVer );
	if( latest == null ){
 	    out.print( redWarning );
	    out.print( htmlEncode( hostname ) + " is running an unsupported"
		+ " version of AIX: " );
	    out.println( "'" + osVer + "'" );
	    return 1;		//  we're done.
	}

	VersionNo lver = new VersionNo( latest );
	// The first two version parts are compared as text: latest 2.2 against installed 2.1 gives a
	// positive result and a warning, while equal or newer installs return 0.
	if( lver.toString( 2 ).compareTo( instExVer.toString( 2 ) ) <= 0 )
	    return 0;

	out.print( redWarning );

	out.println( "the version of Inventory Scout on " );
	out.println( "<b>" + htmlEncode( hostname ) + "</b> is out of date. " );

   	out.println( "The installed version is "
		+ instExVer.toString( 2 ) 
		+ " and the current version is "
		+ lver.toString( 2 )
		+ "." );

	String s = "";
	// The download link is added only when the CDHOME property is unset.
	if( InvUtil.getProperty( "CDHOME" ) == null )
	    s = "<a href='" + InvUtil.getIsDownloadUrl() 
		+"'> download</a> and";

        out.println( "We recommend that you" + s + " install"
            +" the latest level of the \n"
            +"Inventory Scout program and its logic"
            +" database, and rerun the program." );

	return 1;
    }

    //--------------------------------------------------------------
    // 	Check the LDB version ... if we're finding good devices and software bundles ......
    //--------------------------------------------------------------
    public int genLdbWarnMsg( PrintWriter out ) {
	// No warning when no displayed analysis relies on the LDB or no LDB version is known.
	if( !usesLDB() )
	    return 0; 

	if( instDbVer == null ) 
	    return 0;

	// Warns only when the installed LDB is strictly older than the current one.
	if( instDbVer.compareTo( InvUtil.getLdbVer() ) >= 0 )
	    return 0;

 	out.print( redWarning );

 	out.println( "the Inventory Scout logic data base (LDB) on " );
	out.println( "<b>" + htmlEncode( hostname ) + "</b> is out of date. " );

 	out.println( "The installed version is "
	    + instDbVer.toString( 4 )
	    + " and the current version is "
	    + InvUtil.getLdbVer().toString( 4 )
	    + "." );

 	String s = "";
	if( InvUtil.getProperty( "CDHOME" ) == null )
	    s = "<a href='" + InvUtil.getIsDownloadUrl() 
	     + "'> download </a> and";

	out.println( "We recommend that you either " + s
	    + " install the "
	    + "latest version of the LDB on this host,\n"
	    + "and run this program again, or run the MDS Applet and "
	    + "allow it to automatically update the LDB." );

	return 1;
    }

    //--------------------------------------------------------------
    public int genCatWarnMsg( PrintWriter out ) {
   	// currCatDate is refreshed on every call; an IOException clears it, and a missing catalog
   	// keeps the previous value.
   	Catalog curCat = Catalog.getCurrCatalog() ;
	if( curCat != null ) {
	    try {
		currCatDate = curCat.getDate();
	    }  catch( IOException ioe ) {
		currCatDate = null;
	    }
	}

	if( survCatDate == null || currCatDate == null ) 		// May not have fileSet Data.
   	    return 0;

	// Warns only when the current catalog is strictly newer than the one used in the survey; equal
	// dates pass.
	if( !currCatDate.after( survCatDate ) )
	    return 0;

	out.print( redWarning );

	out.print( "the microcode catalog used in "
	    + "surveying host " );

	out.print( "<b>" + htmlEncode( hostname ) + "</b> is now out of date.\n " );
	out.print( "Version "
	    + IBMDate.toYMD( survCatDate ).replace( '-', '.' )
	    + " was used for the survey " );
	out.print( "and version " 
	    + IBMDate.toYMD( currCatDate ).replace( '-', '.' )
	    + " is the most current.\n" );

 	String s = "";
	if( InvUtil.getProperty( "CDHOME" ) == null )
	    s = "<a href='" + InvUtil.getIsDownloadUrl() 
	        + "'> download </a> and";

	out.println( "We recommend that you either " + s
	   + " install the "
	   + "latest microcode catalog, "
	   + "and run this program again, or run the MDS Applet and "
	   + "allow it to automatically update the catalog." );

	return 1;
    }

    //--------------------------------------------------------------
    //  return true if use uses an LDB for the display of analysis.
    //--------------------------------------------------------------
    private boolean usesLDB() {
	// Version 1 hosts always count as LDB users; other hosts do only if some device does.
	if( isV1 ) return true;

	for( int i = 0; i < deviceVec.size(); i++ ){
	    Device d = ( Device ) deviceVec.elementAt( i );
	    if( d.usesLDB() )
		return true;
	}

	return false;
    }

    //--------------------------------------------------------------
    private static void genMCTableHdr( PrintWriter out, boolean hasPrereq ) {
        // devBrs and keys are parallel: index i gives the column heading and its help key.
        String[] devBrs = { "Device",
	    "Logical<br>Device",
	    "Suggested<br>Action",
	    "Installed<br>Level",
	    "Latest<br>Available",
	    "Prerequisites",
	    "Can<br>Download"
	};

	String[] keys = { "devsys",
	    "deviceId",
	    "need",
	    "instv",
	    "latest",
	    "prereq",
	    "access",
	};

	// The table stays open; callers print their rows and then the closing tag.
	out.print( "<Table width='100%'>\n" );
	out.print( "<TR>\n" );

	for( int i = 0; i < devBrs.length; i++ ){
	    // The Prerequisites column is omitted when no device has prerequisites, so rows from
	    // displayHView must match the same flag.
	    if( keys[i].equals( "prereq" ) && !hasPrereq )
		continue;
		
	    out.print( "<th>" 
		+ InvUtil.getHelpHref( keys[i] )
		+ devBrs[i] + "</a></th>\n" );
	}

	out.print( "</tr>\n" );
  }

    //--------------------------------------------------------------
    //	Shows the system firmware table when no service partition
    //	data is available.
    //--------------------------------------------------------------
    public int displayFirmware( PrintWriter out, boolean disWarn ){
	this.out = out;
	if( trace )
	    System.err.println ("Host.displayFirmware ("+hostname+", "+disWarn+")" );

	// Returns 1 when nothing was written and 0 when the firmware table was printed.
	if( status != RC_OK )
		return 1;

	if( deviceVec.size() <= 0 )
		return 1;
        // Only the first two devices are examined: the first must be a good firmware device, and
        // the second is added only if it is also good firmware.
        Device d = ( Device )deviceVec.elementAt( 0 );
	if( d.status != Device.STAT_OK )
		return 1;

	if( ! d.isFirmware() )
		return 1;

	// disWarn lets a caller print the host warnings with the table when display has not printed
	// them.
	if( disWarn )
		genWarningMsgs( out );

	out.print( "<p>Either this partitioned system does not have a "
		+ "service partition,"
		+ " or the service partition was not accessed by "
		+ "Inventory Scout."
		+ " The following table shows the microcode information"
		+ " of the system itself." );
	out.print( "<p>\n" );
	boolean hasPrereq = hasPrerequisites();  
	genMCTableHdr( out, hasPrereq );			// HTML only
	d.displayHView( out, hasPrereq );
	if (deviceVec.size()>1) {
	    d = (Device) deviceVec.elementAt(1);
	    if( d.isFirmware() && d.status==Device.STAT_OK )
		d.displayHView( out, hasPrereq );
	}
	out.print("</table><br><hr>\n");
	return 0;
    }

    //--------------------------------------------------------------
    public void displayFailed(PrintWriter out, boolean disSer){
	this.out = out;

	// Writes a table row only for hosts created by parseFailed.
	if( status != RC_FAILED )
		return;

	out.print( "<tr>" );
	if( disSer ) {
	    String serialNum = "";
	    // Hosts from parseFailed have no physSys, so the serial cell reads "data not available".
	    if( physSys != null )
		serialNum = htmlEncode( physSys.getModSerial() );
	    if ( serialNum.length() > 0 )
	        out.print("<td>" + serialNum + "</td>\n"); 		    
	    else
                out.print("<td>data not available</td>\n"); 
	}
	out.print("<td>"+htmlEncode( hostname )+"</td><td>");
	// An empty mapped code is shown as Reason Unknown.
	String err = InvUtil.getErrCode( failCode );
	if( err.equals( "" ) )
	    out.print("Reason Unknown");
	else
	    out.print( err );
	out.print("</td></tr>\n");
    }

    //--------------------------------------------------------------
    public void printFailed( PrintWriter out ){
	if( status != RC_FAILED )
		return;

	String err = InvUtil.getErrCode( failCode );
	// Writes a plain text line such as "hostA::unknown"; an empty or Reason Unknown code both
	// become unknown.
	if( err.equals( "" ) || err.equals( "Reason Unknown" ) )
	    err = "unknown";
	out.print( hostname+"::" + err + "\n" );
    }
    
    //--------------------------------------------------------------
    //	Determine if host is ok, which levels it should be at:
    //	0 - ok
    //	1 - warning
    //	2 - 1 or more errors present.
    //--------------------------------------------------------------
    public int getWarningLvl(){
	// A host with no known tool version is rated as an error.
	if( instExVer == null ){
      	    System.err.println( "getWarningLvl : "+ hostname
		    + ",  instExVer=" + instExVer  );
	    return 2;					//  error
	}

	if( isObsolete() )
	    return 2;

	// LVL_X from either check is treated like LVL_ERR. When there is no LDB version, the database
	// result is ignored.
	int l1 = InvUtil.checkDbVer( instDbVer );
	int l2 = InvUtil.LVL_OK;
	try{
	    l2 = checkExVer( osVer, instExVer );
	} catch( Exception e ){
	    l2 = InvUtil.LVL_ERR;
	}

 	if( instDbVer == null )
	    l1 = InvUtil.LVL_OK;

	// LVL_X and LVL_ERR from either check give 2; otherwise LVL_DL from either gives 1, and only
	// two OK results give 0.
	if( l1 == InvUtil.LVL_X || l2 == InvUtil.LVL_X 
	    || l1 == InvUtil.LVL_ERR || l2 == InvUtil.LVL_ERR)
	    return 2;				// 2 -> by now, some errors exists

	if( l1 == InvUtil.LVL_DL || l2 == InvUtil.LVL_DL)
	    return 1;				// 1-> there's a warning

       return 0;
    }

    //--------------------------------------------------------------
    private static int checkExVer( VersionNo bLvl, VersionNo eVerP )
	    throws MdsException {
	// A missing or obsolete tool version is an error; a tool that is merely older than the latest
	// is down-level.
	if( eVerP == null )
	    return InvUtil.LVL_ERR;

	if( IsVersion.exeIsObsolete( eVerP ) )
	    return InvUtil.LVL_ERR;

	if( exeIsDownlevel( bLvl, eVerP ) )
	    return InvUtil.LVL_DL;

    	return InvUtil.LVL_OK;
    }

    //--------------------------------------------------------------
    private static boolean exeIsDownlevel( VersionNo bLvl, VersionNo eVerP ){
	// Missing versions, or a failed lookup of the latest version, count as down-level.
	if( bLvl == null || eVerP == null )
	    return true;

	VersionNo lver = null;
	try {
	    lver = IsVersion.getLatestIsVer( bLvl );
	} catch( Exception e ) {
	    return true;
	}

	// Compares the first two parts as text: installed 2.1 against latest 2.2 is down-level.
	if( eVerP.toString( 2 ).compareTo( lver.toString( 2 ) ) < 0 )
	    return true;

	return false;
    }

    //--------------------------------------------------------------
    private static String htmlEncode( String s ) {
	// null passes through unchanged; otherwise the five HTML special characters are escaped, so
	// a<b becomes a&lt;b.
	if( s == null )
	    return null;

	StringBuffer sb = new StringBuffer( s.length() );
	for( int i = 0; i < s.length(); i++ ){
	    char c = s.charAt( i );
	    switch( c ) {
		case '<':  sb.append( "&lt;" );   break;
		case '>':  sb.append( "&gt;" );   break;
		case '&':  sb.append( "&amp;" );  break;
		case '"':  sb.append( "&quot;" ); break;
		case '\'': sb.append( "&#39;" );  break;
		default:   sb.append( c );
	    }
	}
	return sb.toString();
    }
}
