/*
 * Static helpers for the report pages: a properties table, loaded from a file and installed with
 * setProperties, feeds getProperty, the help and download links and the version checks. HTML
 * output is written straight to a PrintWriter, with printHtmlHead opening head and body and
 * prnHtmlTail closing them. The database version logic finds the newest invscout_*.ldb file in a
 * directory, caches its version and stores it as version.db, against which checkDbVer grades a
 * reported version. getProperty returns null until properties are installed.
 */
package zenrelio.mds;

import com.ibm.esup.pseries.utility.Files;
import com.ibm.esup.pseries.utility.PushBackBuffRdr;
import com.ibm.esup.pseries.utility.VersionNo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Properties;

public class InvUtil {

private static Properties props = null;

/**
 * Reports every failure as an IOException instead of ending the program, and only returns the
 * loaded table; the caller installs it with setProperties. A path that can't be read falls back to
 * its file-name part, resolved against the working directory, while error messages name the path
 * as given.
 */
public static Properties readPropertiesNoExit(String filename)
   throws IOException
{
   File infile;
   
   infile = new File(filename);

   if( !infile.canRead() ) {
      // if not found, try just filename-part
      String filePart = Files.getFilePart(filename);
      infile = new File(filePart);
      if( !infile.canRead() ) {
         throw new IOException("Properties file '"+filename+"' not found.");
      }
   }

   Properties props = new Properties();

   try( FileInputStream in = new FileInputStream(infile) ) {
      props.load(in);
   } catch( IOException e ) {
      throw new IOException("Can't read '"+filename+"':\n"+e.toString());
   }

   return(props);
}

public static void setProperties(Properties p)
   throws IOException
{
   props = p;

   checkProperties();
}

public static void checkProperties()
   throws IOException
{
return;
}

public static Properties getProperties()
{
   return(props);
}

public static boolean isCDROM()
{
   if( getProperty("CDHOME") == null ) return(false);

   return(true);
}

/**
 * Consumes lines up to and including the first one equal to eod, or to end of input if it never
 * appears; the matching line is not returned to the caller.
 */
public static void purgeData(PushBackBuffRdr r, String eod)
   throws IOException
{
   String str;

   str = r.readLine();

   while( str != null && !str.equals(eod) )
   {
      str = r.readLine();
   }
}

public static void prnFeedback(PrintWriter ps)
{
   ps.print("please send us a <a href='"+
      "http://techsupport.example/server/feedback"+
      "'>feedback</a>.\n");
}

public static void prnHtmlTail(PrintWriter ps)
{
   ps.print("</body></html>\n");
}

public static String getIsDownloadUrl()
{
   return( getProperty("url.mdsfiles") + "invreadme.html#download" );
}

/**
 * Emits the doHelpWin function that the javascript: links from getHelpHref and getHelpHref2 call;
 * it is written only when printHtmlHead gets javaScript true. The function opens the help page at
 * the given anchor in a 780 by 600 window named popWin, or, if that window is still open, points
 * it at the new anchor and focuses it.
 */
private static void prnJavaScript(PrintWriter ps)
{

int width = 780;
int height = 600;

   ps.println("\n<script language='JavaScript' type='text/JavaScript'>");
   
   ps.println("<!-- Hide from browsers\n");
   
   String helpname = "invreport_help.html";
   
   ps.println("function doHelpWin (topic)");
   ps.println("{");
   
   String siteURL = getProperty("url.mdsfiles");
   ps.println("  sfname = '"+siteURL+helpname+"#' + topic;");
   
   ps.println("  if((!window.helpWin) || (window.helpWin.closed))");
   ps.println("    helpWin = window.open(sfname,'popWin','height="+
      height+",width="+width+",toolbar=no,directories=no,status=no,"+
      "menubar=yes,scrollbars=yes,resizable=yes,copyhistory=no,"+
      "location=no');");
   ps.println("else {");
   ps.println("  window.helpWin.location = sfname;");
   ps.println("  window.helpWin.focus(); }");
   ps.println("}\n");
   
   ps.println("// Stop Hiding -->");
   ps.println("</script>\n");
}

/**
 * Requires url.mdsfiles to be set. For a file: site the link opens the help page directly in the
 * popWin window, so no script is needed; otherwise it calls doHelpWin, which exists only on pages
 * whose head was printed with javaScript true. Only the opening tag is returned, so the caller
 * writes the text and closing tag.
 */
public static String getHelpHref(String tid)
{
   String siteURL = getProperty("url.mdsfiles");
   String winName;

   if( siteURL.startsWith("file:") ) {
      winName = "invreport_help.html#" + tid;
      
      return("<A style='color: white' "+
         "href='"+siteURL+winName+"' "+
         "target='popWin'>");
   } else {
      return("<A style='color: white' "+
         "href='javascript:doHelpWin(\"" + tid + "\");'>");
   }
}

/**
 * Same two cases as getHelpHref, without the inline white color, so the style sheet decides the
 * link color.
 */
public static String getHelpHref2(String tid)
{
   String siteURL = getProperty("url.mdsfiles");
   String winName;

   if( siteURL.startsWith("file:") ) {
      winName = "invreport_help.html#" + tid;
      
      return("<A "+
         "href='"+siteURL+winName+"' "+
         "target='popWin'>");
   } else {
      return("<A "+
         "href='javascript:doHelpWin(\"" + tid + "\");'>");
   }
}

public static void printHtmlHead(PrintWriter ps, String title)
{
   printHtmlHead(ps,title,false);
}

/**
 * Writes the head in a fixed order: content type, optional title, optional script, then style
 * sheet; it leaves body open, so the page must end with prnHtmlTail.
 */
public static void printHtmlHead(PrintWriter ps, String title,
   boolean javaScript)
{
   ps.println("<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">");
   ps.println("<html><head>");
   ps.println("<meta http-equiv='Content-Type' "+
      "content='text/html; charset=iso-8859-1'>");
   
   if( (title != null) && (title.length() > 0) ) {
      ps.print("<title>"+title+"</title>\n");
   }
   
   if( javaScript ) {
      prnJavaScript(ps);
   }
   
   prnStyleSheet(ps);
   
   ps.println("</head>\n");
   
   ps.print("<body>\n");
}

public static void printErrorHead(PrintWriter ps)
{
   printHtmlHead(ps,"Inventory Scout Error: ");
}

public static void prnStyleSheet(PrintWriter ps)
{
   ps.println();
   ps.println("<style type='text/css'>");
   ps.println(
"body {color: black; background-color: white; margin: 4px;}");
   ps.println("a:link {color: #0000FF}");  
   ps.println("a:active {color: #00FF00}");
   ps.println("a:visited {color: #8800FF}");
   ps.println("th a:link {color: white}");
   ps.println("th a:active {color: white}");
   ps.println("th a:visited {color: white}");
   ps.println(
"h1, h2, h3, p {font-family : Helvetica, Arial}");
   ps.println("table {background-color: white; margin: 2px;}");
   ps.println("td {FONT-family: Helvetica,Arial; margin: 1px; "+
      "text-align: center; background-color: #C8D8F8}");
   ps.println("th {FONT-family: Helvetica,Arial; margin: 1px; "+
      "text-align: center; background-color: #006699; color: white}");
   ps.println("</style>\n");
}

public static String getProperty(String name)
{
   String str;

   if( props == null ) {
      return(null);
   } else {
      str = props.getProperty(name);
   }

   if( str != null ) str = str.trim();
   
   return(str);
}

/**
 * Unlike the one-argument form, a missing key yields defaultStr; the default is trimmed when it
 * comes back through the table but returned as given when no table is installed.
 */
public static String getProperty(String name, String defaultStr)
{
   String str;

   if( props == null ) {
      return(defaultStr);
   } else {
      str = props.getProperty(name,defaultStr);
   }

   if( str != null ) str = str.trim();
   
   return(str);
}

public static String getErrCode(String code)
{
   return(IsErrorMsgs.getMessage(code));
}

/**
 * Sorts the first sizeA entries ascending in place; each outer pass moves the smallest remaining
 * value down to index i, and a sizeA of 0 or 1 runs no passes. For {3,1,2}, pass 0 gives {1,3,2}
 * and pass 1 gives {1,2,3}.
 */
public static void bubbleSort(int A[], int sizeA)
{
   int temp;

   for( int i=0; i<(sizeA-1); i++ ) {
      for( int j = (sizeA-1); j > i; j-- ) {
         if( A[j-1] > A[j] ) {
            temp = A[j-1];
            A[j-1] = A[j];
            A[j] = temp;
         }
      }
   }
}

/**
 * Same algorithm using String.compareTo, so entries in the sorted range must be non-null.
 */
public static void bubbleSort(String A[], int sizeA)
{
   for( int i=0; i<(sizeA-1); i++ ) {
      for( int j = (sizeA-1); j > i; j-- ) {
         if( A[j-1].compareTo(A[j]) > 0 ) {
            String temp = A[j-1];
            A[j-1] = A[j];
            A[j] = temp;
         }
      }
   }
}

public static void prnCorruptedMsg(PrintWriter ps, boolean withDb) {
String isDownloadUrl = getIsDownloadUrl();

   ps.print("<p>Corrupted data could be the result of:<ul>\n"+
      "<li>Network problems\n"+
      "<li>An error in handling the data before uploading\n"+
      "<li>A downlevel version of Inventory Scout ");
   if( withDb ) ps.print("or its logic database ");
   ps.print("is installed on the system.\n");
   ps.print("If the problem persists, your Inventory Scout program ");
   if( withDb ) ps.print("or its logic database ");
   ps.print("is probably a downlevel version.  "+
      "Please <a href='"+isDownloadUrl+
      "'>download</a> and install the latest level of the "+
      "Inventory Scout program");
   ps.print(withDb ? " and its logic database." : ".");
   ps.println(" Run the newly installed  program, "+
      "and then upload the data.");
   ps.println("</ul></p>");
}

/**
 * Returns a non-breaking space for null or empty input so a table cell always has content.
 */
public static String nbsp(String str)
{
   if( str == null ) return("&nbsp;");
   if( str.length() <= 0 ) return("&nbsp;");
   return(str);
}

private static VersionNo ltLdbVer = null;

public static VersionNo getLtLdbVer(File ldbDir)
   throws IOException
{
   if( ltLdbVer != null ) return(ltLdbVer);

   String ltLdbFname = getLatest(ldbDir,"invscout_",".ldb");
   
   if( ltLdbFname == null ) {
      throw new IOException("fatal error: no LDB files found in directory '"+
         ldbDir+"'");
   } else {
      ltLdbVer = new VersionNo (
         ltLdbFname.substring(9,9+7) );
      props.put("version.db",ltLdbVer.toString(4));
   }

   return(ltLdbVer);
}

public static VersionNo getLdbVer()
{
   return( new VersionNo(getProperty("version.db","")) );
}

public static final int LVL_OK = 0;
public static final int LVL_DL = 1;
public static final int LVL_ERR = 2;
public static final int LVL_X = 3;
public static final int LVL_UNKNOWN = 4;

//////////////////////////////////////////////////////////////////////////
// Checks whether the DB is downlevel.
//
// DL level can be ok,dl,err, or x.
//
public static int checkDbVer(VersionNo ldbver)
{
   if( ldbver == null ) return(LVL_ERR);

   if( ldbver.compareTo("1.3") < 0 ) {
      return(LVL_ERR);
   } else if( ldbver.compareTo(getLdbVer()) < 0 ) {
      return(LVL_DL);
   } else {
      return(LVL_OK);
   }
}

public static int checkDbVer(String ldbver)
{
   return( checkDbVer(new VersionNo(ldbver)) );
}

/**
 * Throws when dir is missing or not a directory, and returns null when nothing matches or the
 * listing fails. Matching names are sorted as strings and the last wins, so between
 * invscout_2.1.0.3.ldb and invscout_2.1.0.4.ldb the second is returned.
 */
public static String getLatest(File dir, final String prefix,
   final String suffix)
   throws IOException
{
   if( !dir.exists() ) {
      throw new IOException("directory '"+dir.getPath()+
         "' does not exist");
   }
   
   if( !dir.isDirectory() ) {
      throw new IOException("'"+dir.getPath()+"' is not a directory");
   }
   
   String fnames[] = dir.list( new FilenameFilter() {
      public boolean accept(File dir, String name) {
         if( name.startsWith(prefix) && name.endsWith(suffix) ) {
            return true;
         } else {
            return false;
         }
      }
   } );
   
   if( fnames == null ) {
      return(null);
   } else if( fnames.length < 1 ) {
      return(null);
   }
   
   bubbleSort(fnames,fnames.length);
   
   return( fnames[fnames.length-1] );
}

}
