package com.Selsavan;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.HashMap;

// ----------------------------------
// Handles file requests from web component
// ----------------------------------
class BaseWebViewClient extends WebViewClient
  {
  private boolean useSimulatedWorkers = false;

  @Override
  public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request)
    {
    try
      {
      // Check here if the URL is something Selsavan likes to handle
      String URLstring = request.getUrl().toString(); 
      // A malformed URL throws here; the catch below then returns null and the WebView loads the
      // request itself.
      URI uri_request = new URI(URLstring);
      if (Glb.debug == true)
        {
        String logString = URLstring;
        // Long URLs are cut to 1000 characters plus "..." before logging.
        if ( logString.length() > 1000 ) logString = logString.substring(0, 1000) + "..."; 
        Glb.DLog("[BaseWebViewClient::shouldInterceptRequest] Requested URL = " + logString);
        }
      Service mainSvc = Glb.getViewController().mainSvc;
      if (mainSvc == null)
        {
        return null;
        }
      // Only _CMD URLs are handled for services of type 3
      else if ((mainSvc.Type_2 == 3) && 
               ((uri_request.getQuery() == null) || (!uri_request.getQuery().contains("_CMD"))))
        {
        return null;
        }
      // A null scheme throws here and ends in the catch, so the request is passed through.
      if ((uri_request.getPath() == null) || (uri_request.getScheme().compareToIgnoreCase("file") == 0))
        {
        return null;
        }
      String uri_query = uri_request.getQuery();
      if ((uri_query != null) && (uri_query.startsWith("WCI=OAUTH")))
        {
        // Special Selsavan command for OAuth2 => redirect
        Glb.DLog("[BaseWebViewClient::shouldInterceptRequest] OAUTH REQUEST DETECTED -> Redirect command");
        HashMap<String, String> cmd = new HashMap<String, String>();
        cmd.put("CMD", "OAUTH");
        // The query is non-null here, so the URL contains "?"; this keeps everything before it.
        cmd.put("URL", URLstring.substring(0, URLstring.indexOf("?")));
        // Skips "WCI=OAUTH" and the one character after it, e.g. "WCI=OAUTH&a=1" gives "a=1"; a
        // bare "WCI=OAUTH" throws and the request is passed through.
        cmd.put("PARAMS", uri_query.substring(10)); 
        mainSvc.SVCCMD(cmd);
        // A one-space body answers the request so the WebView does not load the OAuth URL itself.
        return new WebResourceResponse("", "UTF-8", new ByteArrayInputStream(" ".getBytes("UTF8")));
        }
      // Let the WebView load URLs that are not from the same domain
      else if (mainSvc.isSameDomain(uri_request.toURL()) == false)
        {
        return null;
        }
      else if (uri_query != null)
        {
        // The length check guards the substring; the "_CMD=" match is case-sensitive.
        if (uri_query.length() > 4 && uri_query.substring(0, 5).compareTo("_CMD=") == 0)
          return mainSvc.handleCommand(uri_request.toURL());
        else if (uri_query.startsWith("WCI=AndroidShell"))
          {
          return ((IDWebView) view).handleShellCommand(request);
          }
        else if (uri_query.length() < 18 || uri_query.substring(0, 18).compareToIgnoreCase("WCI=RD3&WCE=GZ&FN=") != 0)
          return null;
        }



      // Check if this is not the startup JS module
      if (!URLstring.endsWith("custom3.js") && !URLstring.endsWith("JScript/full.js"))
        {
        if (URLstring.endsWith("custom.css"))
          {
          ConcatInputStream cis = new ConcatInputStream();
          WebResourceResponse resp = mainSvc.getDataForURL(uri_request.toURL());
          // Font definitions come before the stylesheet body, so rules in the file follow them.
          cis.addInputStream(new ByteArrayInputStream(mainSvc.defineFonts().getBytes()));
          cis.addInputStream(resp.getData());
          cis.lastInputStreamAdded();

          resp.setData(cis);
          
          return resp;
          }
        else
          {
          WebResourceResponse resp = mainSvc.getDataForURL(uri_request.toURL());
          if (resp == null)
            {
            // Give response anyway in case a wrong XMLHttpRequest was sent from JavaScript
            Glb.DLog("[BaseWebViewClient::shouldInterceptRequest]   Empty RESPONSE -> Answering with dummy data");
            // One-space body, as for OAuth, instead of a null that would let the WebView fetch it.
            resp = new WebResourceResponse("", "UTF-8", new ByteArrayInputStream(" ".getBytes("UTF8")));
            }
          return resp;
          }
        }

      // Startup JS module: prepend the shell javascript modules
      ConcatInputStream cis = new ConcatInputStream();
      WebResourceResponse resp = mainSvc.getDataForURL(uri_request.toURL());
      if (resp == null)
        return null;
      // Both shell scripts are streamed ahead of the startup module, so their code comes first in
      // the response.
      InputStream dbStream = Glb.theApp.getAssets().open("WebDatabase.js");
      InputStream shellStream;
      try
        {
        shellStream = Glb.theApp.getAssets().open("AndroidShell.js");
        }
      catch (IOException e)
        {
        dbStream.close();
        throw e;
        }
      cis.addInputStream(dbStream);
      cis.addInputStream(shellStream);
      cis.addInputStream(resp.getData());
      cis.lastInputStreamAdded();

      resp.setData(cis);
      
      return resp;
      }
    catch (Exception e)
      {
      }

    // Reached only after an exception; null lets the WebView load the URL normally.
    return null;
    }

  @Override
  public boolean shouldOverrideUrlLoading(WebView view, String URLstring)
    {
    // With no main service the WebView loads the URL itself; otherwise same-domain links stay in
    // the WebView and any other URL is handed to an external app.
    Service mainSvc = Glb.getViewController().mainSvc;
    if (mainSvc == null)
      {
      return false;
      }
    if (mainSvc.isSameDomain(URLstring))
      {
      return false;
      }
    Glb.DLog("[BaseWebViewClient::shouldOverrideUrlLoading] Start activity for uri = " + URLstring);

    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setData(Uri.parse(URLstring));
    try
      {
      Glb.theApp.startActivity(intent);
      }
    catch (ActivityNotFoundException e)
      {
      Glb.DLog("[BaseWebViewClient::shouldOverrideUrlLoading] No activity found for uri = " + URLstring);
      }
    // Returning true keeps the WebView from loading the URL itself
    
    return true;
    }


  }
