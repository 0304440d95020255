package com.ixlerel.dev5495.app665077;

/** How an episode plays: streamed, or downloaded first. */
public enum PlayMode { STREAM, DOWNLOAD }
