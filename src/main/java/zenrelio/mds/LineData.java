/*
 * Holds one parsed input line as a table of upper-cased keys to trimmed string values, along with
 * the line's text and number for error messages. The parsing constructor reads KEY="value"
 * triples, marks an INVSCOUT form line as a header, and tolerates stray text on error records.
 * Callers read fields with get, merge another line's fields with add, and collect numbered keys
 * with getValueArr.
 */
package zenrelio.mds;

import com.ibm.esup.pseries.utility.QuoteStrTokenizer;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

class LineData extends Hashtable {

private String origLine;
private int lineNo;

public LineData ()
{
   lineNo = 0;
   origLine = "";
}

public LineData ( String str, int lineno )
   throws ParseException
{
   lineNo = lineno;
   origLine = str;

   // Tokens come in threes: key, the = delimiter, then value, with double quotes grouping a value.
   QuoteStrTokenizer tok=new QuoteStrTokenizer (str,(int)'"',"=");
   String key = null;
   String key2 = null;

   try {
      while( tok.hasMoreTokens() )
      {
         key = tok.nextToken();
         key2 = tok.nextToken();
         String value = tok.nextToken();
         if( value != null ) value = value.trim();

         // A FORM=INVSCOUT pair is stored as REC=HDR instead of under FORM; the form name matches
         // in any case.
         if( key.equalsIgnoreCase("FORM") &&
             "INVSCOUT".equalsIgnoreCase(value) )
         {
            super.put("REC","HDR");
         } else if( (key == null) ||
             (key2 == null) ||
             (value == null) ||
             !key2.equals("=") )
         {
            // kluge: if this is an error record, it will contain
            // unquoted text that will cause an error here.  However,
            // we want to keep going!
            String recType = get("REC");

            if( (recType != null) && (recType.equals("ERR")) ) continue;
    
            throw new ParseException("invalid line");
         } else {
            super.put(key.toUpperCase(), value);
         }
      }
   } catch( Exception e ) {
      throw new ParseException( e.toString() );
   }
}

public void add ( LineData lndata )
{
   if( lndata == null ) return;

   Enumeration keys = lndata.keys();
   String name;

   while( keys.hasMoreElements() ) {
      name = (String)keys.nextElement();

      // only move if we don't have a value already
      if( get(name) == null ) {
         put(name,lndata.get(name));
      }
   }
}

public String get ( String str )
{
   return( (String)super.get(str) );
}

public String get ( String str, String defStr )
{
   String tmp;
   
   tmp = (String)super.get(str);

   if( tmp == null ) tmp = defStr;

   return(tmp);
}

////////////////////////////////////////////////////////////////////////
// if baseKey itself is absent, pick up baseKey1, baseKey2, etc.
//
public String[] getValueArr(String baseKey)
{
int cntr=1;
String tmp;
Vector valueVec = new Vector();
String keyStr;
String retArr[];

   String single =
      get(baseKey);

   if( single != null ) {
      retArr = new String[1];
      retArr[0] = single;
      return(retArr);
   }

   // Numbering starts at 1 and stops at the first gap, so with FOO1, FOO2 and FOO4 present only
   // two values are returned; null when none exist.
   while( true ) {
      keyStr = baseKey + cntr;

      tmp = get(keyStr);

      if( tmp == null ) break;

      valueVec.addElement(tmp);
      cntr++;
   }

   if( valueVec.size() > 0 ) {
      retArr = new String[valueVec.size()];

      for( int j=0; j < retArr.length; j++ ) {
         retArr[j] = (String)valueVec.elementAt(j);
      }
      return(retArr);
   } else {
      return(null);
   }
}

public String getErrPfx()
{
   return("line "+lineNo+": ");
}

public String getLine()
{
   if( lineNo > 0 ) {
      return("line "+lineNo+": '"+origLine+"'");
   } else {
      // The default constructor leaves lineNo at 0, so no number is printed.
      return("line "+": '"+origLine+"'");
   }
}

public String toString()
{
   Enumeration keys;
   String name;
   String value;
   String tmp="";

   // Pairs come out in table order, not the order they appeared on the line.
   keys = super.keys();

   while( keys.hasMoreElements() ) {
      name = (String)keys.nextElement();
      value = get(name);
      
      if( value == null ) value = "";
      
      tmp = tmp + name + "=\"" + value + "\" ";
   }

   return(tmp.trim());
}

}
