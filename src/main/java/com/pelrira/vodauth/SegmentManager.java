/*
 * Keeps a synchronized list of segment paths waiting to download, plus a prefetch index for
 * display. addDownload adds a path once, shouldDownload reports whether it is still waiting, and
 * markCached or removeTorrent take it out again. clear() resets both the list and the index.
 */
package com.pelrira.vodauth;

import java.util.ArrayList;

/**
 * AppSettings.downloadManager: the segments queued for download (by path), which the download
 * routines fetch, and the prefetch index shown in the debug overlay. No block map is kept, so
 * every segment is fetched whole.
 */
class SegmentManager {
    final ArrayList<String> queued = new ArrayList<>();
    int currentIndex;

    // Queues the segment file at path; false when it is queued already.
    synchronized boolean addDownload(String path, int index, String url, int playingIndex, long delayMs) {
        if (queued.contains(path)) {
            return false;
        }
        queued.add(path);
        return true;
    }

    synchronized boolean shouldDownload(String path, int index) {
        // True only between addDownload and the matching markCached or removeTorrent; the index
        // argument plays no part.
        return queued.contains(path);
    }

    synchronized void markCached(String path) {
        queued.remove(path);
    }

    // torrentPath is the segment path plus ".torrent".
    synchronized void removeTorrent(String torrentPath) {
        // Strips the eight-character suffix, so "seg1.ts.torrent" becomes "seg1.ts". A name
        // shorter than the suffix makes substring throw.
        queued.remove(torrentPath.substring(0, torrentPath.length() - ".torrent".length()));
    }

    int getBlockSize(String path) {
        return 1048576;
    }

    boolean[] getBlockFlags(String path) {
        return null;
    }

    synchronized void clear() {
        queued.clear();
        currentIndex = 0;
    }

    void setCurrentIndex(Integer index) {
        currentIndex = index;
    }

    synchronized String summary() {
        // For example, three queued paths at index 12 read "3@12".
        return queued.size() + "@" + currentIndex;
    }
}
