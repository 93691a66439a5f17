/*
 * Hashtable keys for LastPod.service, plus a fallback timeout in milliseconds.
 */
package com.cj.lastpod;

public interface LastPodInterface
{
    String PROXYHOST = "proxyHost";
    String PROXYPORT = "proxyPort";
    String RSSURL = "rssUrl";
    String TIMEOUT = "timeout";
    int DEFAULT_TIMEOUT = 20000;
}
