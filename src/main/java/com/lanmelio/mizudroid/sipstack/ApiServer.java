package com.lanmelio.mizudroid.sipstack;

import java.net.Socket;

/**
 * The phone's API server and client over TCP, TLS and UDP (tasks 22 to 26).
 */
public final class ApiServer
{
    // The API is not served over the network: nothing listens.
    public void startServer(int transport)
    {
    }

    public void startTcpClient()
    {
    }

    public void startTcpUdp()
    {
    }

    public void handleClient(AsyncTaskThread task, int id, Socket socket)
    {
    }
}
