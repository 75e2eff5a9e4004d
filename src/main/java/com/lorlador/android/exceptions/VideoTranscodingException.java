/*
 * A checked exception for video transcoding failures that stores only the caller's message text.
 */
package com.lorlador.android.exceptions;

/**
 * Transcoding video exception.
 *
 */
public class VideoTranscodingException extends Exception {

    private static final long serialVersionUID = -1026372638753808762L;

    public VideoTranscodingException(String message) {
        super(message);
    }

}
