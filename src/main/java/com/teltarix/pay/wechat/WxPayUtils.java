/*
 * Places a WeChat Pay order from an Android app. sendPayRequest turns the order parameters into
 * signed XML with toXml, posts it with httpPost, and reads the prepay id from the reply with
 * parsePrepayId. It then builds a second, separately signed PayReq and hands it to the WeChat SDK.
 * Both signatures are the uppercase MD5 of the key-sorted query string built by buildQueryString.
 * Failures are reported by sendResult as a broadcast whose action comes from the static
 * broadcastAction, so setBroadcastAction must run before a failure can reach a receiver.
 */
package com.teltarix.pay.wechat;

import android.content.Context;
import android.content.Intent;
import android.os.StrictMode;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xmlpull.v1.XmlSerializer;

public class WxPayUtils{


    /**
     * Stays null until setBroadcastAction runs, and sendResult builds its Intent with whatever
     * value this holds.
     */
    private static String broadcastAction = null;

    /**
     * Shared by every createNonceStr call.
     */
    private static final SecureRandom NONCE_RANDOM = new SecureRandom();

    public static int toUnixTime(Date date) {
        if (date == null)
            return 0;

        // Milliseconds are divided down to whole seconds, so 1500000000999 becomes 1500000000.
        // Parsing that text back into an int throws NumberFormatException once the seconds exceed
        // Integer.MAX_VALUE.
        return Integer.valueOf( String.valueOf(date.getTime() / 1000) );
    }

    /**
     * 获取本机Ip地址
     * @return 本机Ip地址，或null
     */
    public static String getLocalIp(){
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf
                        .getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    // The first non-loopback IPv4 address in interface enumeration order wins.
                    // IPv6 addresses are skipped, and null comes back when nothing matches or the
                    // enumeration throws.
                    if (!inetAddress.isLoopbackAddress()
                    		&&( inetAddress instanceof Inet4Address) ) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch ( SocketException e ) {
        }
        return null;
    }
    
    /**
     * 获取字符串资源
     * @param context
     * @param resourceName 资源名称
     * @return
     */
    public static String getResourceString(Context context, String resourceName){
        int strId = context.getResources().getIdentifier(resourceName, "string", context.getPackageName());
        String result = null;
        // getIdentifier returns 0 when no string resource has that name, so a missing name yields
        // null instead of an exception.
        if(strId > 0)
            result = context.getResources().getString(strId);
        return result;
    }
    public static String httpPost( String url, String data,  int connectTimeOut) {

        InputStream is = null;
        BufferedReader br = null;
        OutputStreamWriter out = null;

        // Both policies only log violations, and they replace the current thread's policy and the
        // process-wide VM policy for all later code as well.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().detectDiskReads().detectDiskWrites().detectNetwork().penaltyLog().build();
        StrictMode.setThreadPolicy(policy);
        StrictMode.VmPolicy vmPolicy = new StrictMode.VmPolicy.Builder().detectLeakedSqlLiteObjects().penaltyLog().build();
        StrictMode.setVmPolicy(vmPolicy);

        StringBuffer sbBuffer = new StringBuffer();

        try {
            URLConnection connection = new URL(url).openConnection();

            connection.setConnectTimeout(connectTimeOut);
            // The single timeout value, in milliseconds, bounds both connecting and each read.
            connection.setReadTimeout(connectTimeOut);
            connection.setDoOutput(true);
            connection.setUseCaches( false );
            // No charset is given here, so the body is written in the platform default charset,
            // while the reply below is read as UTF-8.
            out = new OutputStreamWriter(connection.getOutputStream());
            out.write(data);
            out.flush();
            out.close();

            is = connection.getInputStream();
            br = new BufferedReader( new InputStreamReader( is , "UTF-8") );

            String line = null;
            while( (line = br.readLine()) != null )
            {
                // readLine strips line terminators, so a multi-line reply is joined into one line.
                sbBuffer.append( line );
            }
        } catch (MalformedURLException e) {
        } catch (IOException e) {
        }
        finally
        {
            if(out != null)
                try {  out.close(); } catch (IOException e) {  }

            if(br != null)
                try {  br.close(); } catch (IOException e2) {  }

            if(is != null)
                try {  is.close(); } catch (IOException e) {   }
        }
        return sbBuffer.toString();
    }
    public static String toXml( Map<String, String> parameters )
    {
        try
        {
            ByteArrayOutputStream ba = new ByteArrayOutputStream();

            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(ba, "UTF-8");

            serializer.startTag(null, "xml");
            for (Map.Entry<String, String> entry : parameters.entrySet())
            {
                String key = entry.getKey();
                String value = entry.getValue();
                // Entries with null values are left out of the XML, and element order follows the
                // map's iteration order.
                if( value != null)
                {
                    serializer.startTag(null, key);
                    serializer.text( value );
                    serializer.endTag(null, key);
                }
            }
            serializer.startTag(null, "sign");
            // The sign covers the same parameters, sorted by key, joined as key=value with &,
            // MD5-hashed and uppercased. Concatenating with "" turns a null query string into the
            // text "null" before hashing.
            serializer.text(HexMd5.md5(buildQueryString(parameters, false, false) + "").toUpperCase());
            serializer.endTag(null,"sign");
            serializer.endTag(null, "xml");
            serializer.endDocument();

            byte[] bytes = ba.toByteArray();
            String result = new String( bytes, "UTF-8");
            ba.flush();
            ba.close();
            return result;
        }
        catch (IllegalArgumentException e)
        {
            e.printStackTrace();
        }
        catch (IllegalStateException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        // Reached only after one of the caught exceptions. sendPayRequest then skips the POST and
        // reports failure.
        return null;
    }
    public static String buildQueryString( Map<String, String> params, boolean urlEncode, boolean keyToLower )
    {
        String result = null;
        try
        {
            // Sorting a copy of the entries leaves the caller's map untouched and gives a key
            // order that does not depend on the map type.
            List<Map.Entry<String,String>> infoIds = new ArrayList<Map.Entry<String,String>>(params.entrySet());

            Collections.sort(infoIds,
                    new Comparator<Map.Entry<String,String>>()
                    {
                        public int compare(Map.Entry<String,String> o1, Map.Entry<String,String> o2) {
                            // A null key makes compareTo throw, and the catch below turns that
                            // into a null result.
                            return o1.getKey().compareTo(o2.getKey());
                        }
                    });
            StringBuilder buff = new StringBuilder();
            for(Map.Entry<String,String> entry : infoIds )
            {
                // Blank or whitespace-only keys and null values are skipped. For example, {b=2,
                // a=1, c=null} gives "a=1&b=2" once the trailing & is cut.
                if( isNotEmpty( entry.getKey() ) && entry.getValue() != null )
                {
                    String key = entry.getKey();
                    String val = entry.getValue();
                    if( urlEncode )
                    {
                        // Only values are URL-encoded; keys are appended as they are.
                        val = URLEncoder.encode(val, "utf-8");
                    }
                    if( keyToLower )
                    {
                        buff.append( (key.toLowerCase() + "=" + val) );
                    }
                    else
                    {
                        buff.append( (key + "=" + val) );
                    }
                    buff.append("&");
                }
            }
            result = buff.toString();
            if (! result.isEmpty())
                result = result.substring(0, result.length() -1);
        }
        catch(Exception e )
        {
            // Also catches an UnsupportedEncodingException from URLEncoder, so any failure yields
            // null rather than a partial string.
            return null;
        }
        Log.d("eeeee", "buff=="+result);

        return result;
    }
    public static void sendResult( Context ctx , int resultCode, String desc )
    {
        Log.d("", "callbackAction : " + broadcastAction );
        Intent intent = new Intent(broadcastAction);
        // Receivers read the outcome from the RESULT_CODE and RESULT_DESC extras. The calls in
        // this class only send -1 with an empty description.
        intent.putExtra("RESULT_CODE", resultCode);
        intent.putExtra("RESULT_DESC", desc);
        ctx.sendBroadcast(intent);
    }
    public static void sendPayRequest(final Context ctx, Map<String, String> params ) {
        // The whole HTTP round trip runs on the calling thread, taking up to 4000 ms for the
        // connect and up to 4000 ms per read.
        String xml = WxPayUtils.toXml( params );
        // The endpoint can be overridden with the pay.unifiedorder.url system property. A null XML
        // skips the network call and falls into the failure branch.
        String resultXml = xml == null ? null : WxPayUtils.httpPost(System.getProperty("pay.unifiedorder.url", "https://api.mch.weixin.qq.com/pay/unifiedorder"),
                xml, 4000 );
        if( TextUtils.isEmpty(resultXml) )
        {
            WxPayUtils.sendResult(ctx, -1,  "" );
        }
        else
        {
            // parsePrepayId returns "" for a non-SUCCESS reply and null for unparseable XML, and
            // TextUtils.isEmpty treats both as failure.
            String prepayId = WxPayUtils.parsePrepayId( resultXml );
            if( TextUtils.isEmpty(prepayId) )
            {
                WxPayUtils.sendResult( ctx, -1, "" );
            }
            else
            {
                IWXAPI payClient = WXAPIFactory.createWXAPI( ctx, "YOUR_WX_APP_ID" );
                payClient.registerApp("YOUR_WX_APP_ID");
                String nonceStr = WxPayUtils.createNonceStr();
                // Whole seconds since the epoch, shared by the PayReq and its signature so both
                // carry the same value.
                String timestamp = String.valueOf(   WxPayUtils.toUnixTime( new Date() ) );
                PayReq order = new PayReq();
                order.appId = "YOUR_WX_APP_ID";
                order.partnerId = "YOUR_MCH_ID";
                order.prepayId = prepayId;
                order.packageValue = "Sign=WXPay";
                order.nonceStr = nonceStr;
                order.timeStamp = timestamp;
                // The six lowercase keys sort as appid, noncestr, package, partnerid, prepayid,
                // timestamp, and that joined string is hashed into order.sign. Every value set on
                // order must match the value here, or the signature no longer covers it.
                Map<String, String> signMap = new HashMap<String, String>();
                signMap.put("appid", "YOUR_WX_APP_ID");
                signMap.put("partnerid", "YOUR_MCH_ID");
                signMap.put("prepayid", prepayId);
                signMap.put("package", "Sign=WXPay");
                signMap.put("noncestr", nonceStr);
                signMap.put("timestamp", timestamp);
                order.sign = HexMd5.md5(buildQueryString(signMap, false, false) + "").toUpperCase();
                // No success broadcast is sent; only the two failure branches above call
                // sendResult.
                payClient.sendReq( order );
            }
        }
    }
    public static boolean isNotEmpty( String str )
    {
        // Whitespace-only strings count as empty here, unlike isEmpty, which accepts whitespace
        // but rejects the text "null".
        return ( (null != str) && (!"".equals(str.trim())) );
    }

    public static byte[] encodeBytes( String string, String charsetName )
    {

        byte[] bytes;
        // A null, empty or "null" charset name falls back to the platform default charset.
        if( isEmpty( charsetName ) )
        {
            bytes = string.getBytes();
        }
        else
        {
            try
            {
                bytes = string.getBytes(charsetName);
            }
            catch( UnsupportedEncodingException e)
            {
                throw new IllegalStateException( "System doesn't support the character encoding! [charset=" + charsetName + "][string=" + string + "]" );
            }
        }

        return bytes;

    }

    public static String createNonceStr() {
        String res = "";
        for (int i = 0; i < 32; i++) {
            // Appends one decimal digit per pass and keeps leading zeros, so the nonce is always
            // exactly 32 digits.
            res =res +  String.valueOf(NONCE_RANDOM.nextInt(10));
        }
        return res;
    }

    public static String parsePrepayId(String resultXml) {

        String prepayId = "";
        String returnCode = "";
        String resultCode = "";

        try {
            DocumentBuilderFactory newInstance = DocumentBuilderFactory.newInstance();
            // refuse DTDs so the server response cannot pull in external entities
            try {
                newInstance.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException ignored) {
                // parser does not know this feature
            }
            newInstance.setExpandEntityReferences(false);
            DocumentBuilder newDocumentBuilder = newInstance.newDocumentBuilder();
            InputSource inputSource = new InputSource(new StringReader( resultXml ) );
            Document doc = newDocumentBuilder.parse( inputSource );
            Element root = doc.getDocumentElement();
            // Only direct children of the root element are examined, so nested elements with these
            // names are ignored.
            NodeList allNodes = root.getChildNodes();
            if (allNodes != null) {
                int length = allNodes.getLength();
                for (int i = 0; i < length; ++i) {
                    Node item = allNodes.item(i);
                    if (item.getNodeName().equals("return_code"))
                    {
                        // An empty element has no first child, so getFirstChild() returns null.
                        // The resulting NullPointerException ends in the catch below with a null
                        // result.
                        returnCode = item.getFirstChild().getNodeValue();
                    }
                    if (item.getNodeName().equals("result_code"))
                    {
                        resultCode = item.getFirstChild().getNodeValue();
                    }
                    if (item.getNodeName().equals("prepay_id"))
                    {
                        prepayId = item.getFirstChild().getNodeValue();
                    }
                }
            }
            // Both codes start as "", so a reply missing either element fails these checks and
            // returns "" even if it carries a prepay_id.
            if( !returnCode.equals("SUCCESS") )
            {
                return "";
            }
            if( !resultCode.equals("SUCCESS") )
            {
                return "";
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        // Reached only when both codes were SUCCESS. A reply without a prepay_id element still
        // yields "".
        return prepayId;
    }

    public static byte[] getUtf8Bytes( String value )
    {
        return encodeBytes( value, "UTF-8" );
    }

    public static boolean isEmpty( String str )
    {
        return ((null == str) || (str.equals("")) || (str.equals("null")));
    }

    public static void setBroadcastAction( String action )
    {
        broadcastAction = action;
    }
}
