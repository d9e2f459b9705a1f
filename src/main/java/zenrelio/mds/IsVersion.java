/*
 * Maps AIX releases to the newest supported Inventory Scout version: the constructor copies each
 * aix.<release> property into a static table shared by all instances, and the static lookups read
 * it by the two-part release string.
 */
package zenrelio.mds;

import com.ibm.esup.pseries.utility.VersionNo;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

public class IsVersion {

private static Hashtable osToIsMap = new Hashtable(16);

public IsVersion(Properties props)
   throws MdsException
{
   Enumeration penum = props.propertyNames();
   String key;
   String osVer;

   // map each "aix.<version>" property to its value
   while( penum.hasMoreElements() )
   {
      key = (String)penum.nextElement();

      if( !key.startsWith("aix.") ) continue;

      // A key such as aix.5.3 is stored under 5.3, the two-part form that getLatestIsVerStr looks
      // up.
      osVer = key.substring("aix.".length());

      osToIsMap.put(osVer,props.getProperty(key));
   }
}

public static String getLatestIsVerStr(VersionNo aixver)
{
   if( aixver == null ) return(null); 
   String osVerStr = aixver.toString(2);

   return( (String)osToIsMap.get(osVerStr) );
}

public static VersionNo getLatestIsVer(VersionNo aixver)
   throws MdsException
{
   VersionNo latestVer=null;

   try {
      latestVer = new VersionNo(getLatestIsVerStr(aixver));
   } catch( Throwable e ) {
      throw new MdsException("obsolete or unsupported AIX version: "+
         "'"+aixver+"'");
   }

   return(latestVer);
}

/**
 * Compares the two-component version part by part as numbers against "1.3"; null counts as
 * obsolete.
 */
public static boolean exeIsObsolete(VersionNo ver)
{
   if( ver == null ) return(true);

   if( new VersionNo(ver.toString(2)).compareTo("1.3") < 0 ) {
      return(true);
   } else {
      return(false);
   }
}

/**
 * Database files use the same 1.3 cutoff as executables.
 */
public static boolean ldbIsObsolete(VersionNo ver)
{
   return( exeIsObsolete(ver) );
}

}
