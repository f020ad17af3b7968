package com.lanmelio.mizudroid.sipstack;

import androidx.fragment.app.Fragment;

import com.lanmelio.jvoip.SipStack;

/**
 * The fragment that hosts a video call (SipStack.VideoCall); what it shows comes with the video issue.
 */
public class VideoFragment extends Fragment
{
    public SipStack sipStack = null;

    public VideoFragment()
    {
    }

    public boolean runScript(String script)
    {
        return(false);
    }
}
