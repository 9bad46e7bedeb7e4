/*
 * Subtype of IHttpDownloader adding no methods, so it offers only both downloadFromURL overloads.
 */
package com.welnemex.radar.java;

public interface IHttpTimingDownloader extends IHttpDownloader {
}
