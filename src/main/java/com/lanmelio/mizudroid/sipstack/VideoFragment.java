package com.lanmelio.mizudroid.sipstack;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.lanmelio.jvoip.SipStack;

/**
 * The fragment that hosts a video call (SipStack.VideoCall): the RTC server's web phone for the
 * destination, in a WebView made here; SipStack's video calls reach its webphone_api script.
 */
public class VideoFragment extends Fragment
{
    public SipStack sipStack = null;
    public WebView webView = null;

    public VideoFragment()
    {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        this.webView = new WebView(this.requireContext());
        this.webView.getSettings().setJavaScriptEnabled(true);
        String server = SipEngine.rtcServer;
        if (server.indexOf("://") < 0) server = "https://" + server;
        String destination = this.getArguments() != null ? this.getArguments().getString("destination", "") : "";
        this.webView.loadUrl(server + (server.indexOf('?') < 0 ? "?" : "&") + "destination=" + Uri.encode(destination));
        return(this.webView);
    }

    // The script runs on the main thread, where the WebView lives; false before the page is made.
    public boolean runScript(final String script)
    {
        final WebView view = this.webView;
        if (view == null) return(false);
        if (Looper.myLooper() == Looper.getMainLooper()) view.evaluateJavascript(script, null);
        else new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            public void run()
            {
                view.evaluateJavascript(script, null);
            }
        });
        return(true);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        this.webView = null;
        if (this.sipStack != null) this.sipStack.OnVideoRemoved(this);
    }
}
