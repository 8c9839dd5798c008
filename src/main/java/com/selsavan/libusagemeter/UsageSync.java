/*
 * Runs one background usage synchronization and reports its outcome to the owning service, and
 * gives subclasses helpers for HTTP, XML and dates. run() asks the subclass whether it is ready,
 * then calls its StartSync, and reports NOT_READY, OK or ERROR through the context's
 * finishSynchro. A subclass typically fetches response text with ExecuteRequestGet or
 * ExecuteRequest, turns it into a DOM with ReadXml, and pulls typed values out with the element
 * and attribute getters, each of which falls back to a default. Subclasses write results into
 * m_Usage, so SetUsageMeterToSync should be called before run.
 */
package com.selsavan.libusagemeter;

import android.util.Log;


import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

abstract public class UsageSync implements Runnable
{
    /**
     * Receives the result code from run through finishSynchro.
     */
    protected MainUsageService m_Context = null;
    /**
     * Stays null until SetUsageMeterToSync is called; subclasses fill it with plans during
     * StartSync.
     */
    protected UsageMeter m_Usage = null;

    /**
     * Result codes passed to finishSynchro; no code 2 is defined here.
     */
    static public final int MESSAGE_OK = 0;
    static public final int MESSAGE_ERROR = 1;
    static public final int MESSAGE_NOT_READY = 3;

    public UsageSync(MainUsageService context) {
        m_Context = context;
    }

    public void SetUsageMeterToSync(UsageMeter usage) {
        m_Usage = usage;
    }

    /**
     * Any exception thrown by the readiness check or by StartSync is swallowed and falls through
     * to ERROR, and so does a StartSync that returns false.
     */
    @Override
    public void run() {
        try {
            if (!IsReadyForSync()) {
                m_Context.finishSynchro(MESSAGE_NOT_READY);
                return;
            }

            if (StartSync())
            {
                m_Context.finishSynchro(MESSAGE_OK);
                return;
            }

        } catch (Exception e) {}
        m_Context.finishSynchro(MESSAGE_ERROR);
    }

    /**
     * Builds a new client for every call and returns the response body, or "" if anything fails
     * (the error is only logged). Callers therefore cannot tell a failed request from an empty
     * reply.
     */
    protected String ExecuteRequestGet(String strRequest) {

        SchemeRegistry schemeRegistry = new SchemeRegistry();
        // http scheme
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        // https scheme
        schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

        HttpParams params = new BasicHttpParams();
        // Only the connect timeout is set here, at 15000 ms.
        HttpConnectionParams.setConnectionTimeout(params, 15000);

        SingleClientConnManager mgr = new SingleClientConnManager(params, schemeRegistry);

        HttpClient client = new DefaultHttpClient(mgr, params);
        String returnvalue = "";
        HttpGet get = new HttpGet(strRequest);
        try {
            HttpResponse response = client.execute(get);
            returnvalue = this.ReadHttpResponse(response);
        } catch (Exception ex) {
            Log.d("UsageMeterService", "Error : " + ex.toString());
        } finally {
            // Shutting the manager down in finally releases its single connection whether the
            // request succeeded or threw.
            mgr.shutdown();
        }

        return returnvalue;
    }

    /**
     * Sends a POST with the same client setup as ExecuteRequestGet, plus a SOAPAction header of
     * getUsage. A null entity sends the POST with no body.
     */
    protected String ExecuteRequest(String strRequest, AbstractHttpEntity entity) {

        SchemeRegistry schemeRegistry = new SchemeRegistry();
        // http scheme
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        // https scheme
        schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, 15000);

        SingleClientConnManager mgr = new SingleClientConnManager(params, schemeRegistry);

        HttpClient client = new DefaultHttpClient(mgr, params);
        String returnvalue = "";
        HttpPost post = new HttpPost(strRequest);
        post.addHeader("SOAPAction", "getUsage");
        try {

            if (entity != null)
                post.setEntity(entity);

            HttpResponse response = client.execute(post);
            returnvalue = this.ReadHttpResponse(response);
        } catch (Exception ex) {
            Log.d("UsageMeterService", "Error : " + ex.toString());
        } finally {
            mgr.shutdown();
        }

        return returnvalue;
    }

    /**
     * Reads the whole body line by line and appends the platform line separator after every line.
     * The text therefore always ends with a separator and its original line endings are replaced.
     * The stream is decoded with the default charset. On an IOException it returns "", and any
     * lines already read are discarded.
     */
    protected String ReadHttpResponse(HttpResponse response) {
        String returnvalue = "";
        BufferedReader in = null;
        try {
            in = new BufferedReader(
                    new InputStreamReader(response.getEntity().getContent()));
            StringBuffer sb = new StringBuffer("");
            String line = "";
            String NL = System.getProperty("line.separator");
            while ((line = in.readLine()) != null) {
                sb.append(line + NL);
            }
            returnvalue = sb.toString();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try { in.close(); } catch (IOException e) { }
            }
        }
        return returnvalue;
    }

    abstract protected boolean IsReadyForSync();
    abstract protected boolean IsEnableAutoNextCycle();
    abstract protected boolean IsAutoLoadLastKnowSim();
    abstract protected boolean StartSync();

    abstract public void SendAlertUsage(long percent);

    /**
     * Rewrites Z as -0000 because the Z pattern letter expects a numeric offset. For example,
     * "2013-04-05T10:20:30.123Z" becomes "2013-04-05T10:20:30.123-0000" and parses as that UTC
     * instant. Returns null if parsing fails; a null input throws.
     */
    public Date FullDateIsoFromString(String strDate) {
        Date dateVal = null;
        strDate = strDate.replace("Z", "-0000");
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        try {
            dateVal = dateFormat.parse(strDate);
        } catch (ParseException ex) {
        }
        return dateVal;
    }

    /**
     * The result is midnight in the default time zone, or null on a parse failure.
     * SimpleDateFormat is lenient by default, so "2013-02-30" rolls over to March 2.
     */
    public Date DateFromString(String strDate) {
        Date dateVal = null;

        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy-MM-dd");
        try {
            dateVal = dateFormat.parse(strDate);
        } catch (ParseException ex) {
        }
        return dateVal;
    }

    /**
     * A malformed pattern makes the SimpleDateFormat constructor throw IllegalArgumentException,
     * which is not caught here.
     */
    public Date DateFromString(String strDate, String format) {
        Date dateVal = null;

        SimpleDateFormat dateFormat = new SimpleDateFormat(
                format);
        try {
            dateVal = dateFormat.parse(strDate);
        } catch (ParseException ex) {
        }
        return dateVal;
    }

    /**
     * Calendar clamps to the last day of the target month, so January 31 plus 1 month gives
     * February 28 or 29. A negative nbmonth moves backwards.
     */
    public Date AddMonthToDate(Date refDate, int nbmonth) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(refDate);
        cal.add(Calendar.MONTH, nbmonth);
        return cal.getTime();
    }

    /**
     * Works in seconds, so large values roll over minutes, hours and days.
     */
    public Date AddSecondToDate(Date refDate, int secondes) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(refDate);
        cal.add(Calendar.SECOND, secondes);
        return cal.getTime();
    }

    /**
     * Converts the string with the default charset, then parses it. DTDs are refused where the
     * parser supports that feature; if it does not, the feature is silently skipped. Returns null
     * on any failure, including invalid XML.
     */
    protected Document ReadXml(String strXml) {
        Document returnVal = null;

        try {
            InputStream in = new ByteArrayInputStream(
                    strXml.getBytes());
            DocumentBuilderFactory dbf = DocumentBuilderFactory
                    .newInstance();
            // Refuse DTDs and entity expansion where the parser supports it
            try {
                dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (Exception featureEx) {
            }
            dbf.setExpandEntityReferences(false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(in);
            returnVal = doc;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return returnVal;
    }

    /**
     * Searches all descendants, not only direct children. Returns null instead of an empty list,
     * so callers need only a null check. Node types other than Element and Document also give
     * null.
     */
    protected NodeList GetElementsByTagName(Node xmlnode, String tagName)
    {
        NodeList returnVal = null;
        if (xmlnode instanceof Element) {
            returnVal = ((Element) xmlnode).getElementsByTagName(tagName);
        } else if (xmlnode instanceof Document) {
            returnVal = ((Document) xmlnode).getElementsByTagName(tagName);
        }
        if (returnVal != null && returnVal.getLength() <= 0) {
            returnVal = null;
        }
        return returnVal;
    }

    /**
     * Returns the first match in document order among all descendants, so an outer element wins
     * over a nested one with the same name.
     */
    protected Node GetElementByTagName(Node xmlnode, String tagName)
    {
        Node returnVal = null;
        NodeList lstNode = null;
        if (xmlnode instanceof Element) {
            lstNode = ((Element) xmlnode).getElementsByTagName(tagName);
        } else if (xmlnode instanceof Document) {
            lstNode = ((Document) xmlnode).getElementsByTagName(tagName);
        }
        if (lstNode != null && lstNode.getLength() > 0) {
            returnVal = lstNode.item(0);
        }
        return returnVal;
    }

    /**
     * getTextContent joins the text of all descendants. An element that is present but empty gives
     * "" rather than defaultValue.
     */
    protected String GetElementValue(Node xmlnode, String tagName, String defaultValue)
    {
        String returnVal = defaultValue;
        Node currentNode = GetElementByTagName(xmlnode,tagName);
        if (currentNode != null) {
            returnVal = currentNode.getTextContent();
        }

        return returnVal;
    }

    /**
     * A missing tag yields "", which fails to parse, so defaultValue is returned.
     * Double.parseDouble trims surrounding whitespace, so " 12.5 " gives 12.5.
     */
    protected Double GetElementValueDouble(Node xmlnode, String tagName, Double defaultValue)
    {
        Double returnVal = defaultValue;
        String strVal = GetElementValue(xmlnode, tagName, "");
        try
        {
            returnVal = Double.parseDouble(strVal);
        }
        catch (Exception ex)
        {

        }
        return returnVal;
    }

    /**
     * Long.parseLong does not trim whitespace, so " 42" falls back to defaultValue, while "42"
     * gives 42.
     */
    protected Long GetElementValueLong(Node xmlnode, String tagName, Long defaultValue)
    {
        Long returnVal = defaultValue;
        String strVal = GetElementValue(xmlnode, tagName, "");
        try
        {
            returnVal = Long.parseLong(strVal);
        }
        catch (Exception ex)
        {

        }
        return returnVal;
    }

    /**
     * Boolean.parseBoolean never throws, so defaultValue is effectively never returned. Any text
     * other than a case-insensitive "true", including a missing tag, gives false.
     */
    protected Boolean GetElementValueBoolean(Node xmlnode, String tagName, Boolean defaultValue)
    {
        Boolean returnVal = defaultValue;
        String strVal = GetElementValue(xmlnode, tagName, "");
        try
        {
            returnVal = Boolean.parseBoolean(strVal);
        }
        catch (Exception ex)
        {

        }
        return returnVal;
    }

    /**
     * A missing attribute makes getNamedItem return null. Dereferencing it throws, and the catch
     * returns defaultValue after printing the stack trace. Unparsable text follows the same path.
     */
    protected Double GetAttributeValueDouble(Node node, String key, Double defaultValue)
    {
        Double returnVal = defaultValue;

        try
        {
            NamedNodeMap attribute = node.getAttributes();
            Node idAttribute = attribute.getNamedItem(key);
            String strValue = idAttribute.getNodeValue();
            returnVal = Double.parseDouble(strValue);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return returnVal;
    }

    protected Long GetAttributeValueLong(Node node, String key, Long defaultValue)
    {
        Long returnVal = defaultValue;

        try
        {
            NamedNodeMap attribute = node.getAttributes();
            Node idAttribute = attribute.getNamedItem(key);
            String strValue = idAttribute.getNodeValue();
            returnVal = Long.parseLong(strValue);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return returnVal;
    }

    /**
     * A present attribute is returned as it is, even if empty. The default is used only when the
     * attribute or the attribute map is absent.
     */
    protected String GetAttributeValue(Node node, String key, String defaultValue)
    {
        String returnVal = defaultValue;

        try
        {
            NamedNodeMap attribute = node.getAttributes();
            Node idAttribute = attribute.getNamedItem(key);
            returnVal = idAttribute.getNodeValue();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return returnVal;
    }


}
