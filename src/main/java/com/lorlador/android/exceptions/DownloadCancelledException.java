package com.lorlador.android.exceptions;

import com.lorlador.android.api.datamodels.NewInfraFileMetaData;

/**
 * Occurs when download has been canceled.
 * 
 */
public class DownloadCancelledException extends Exception {

	/**
	 * Serial UID.
	 */
	private static final long serialVersionUID = -6060146224525258368L;

	/**
     * File related to the cancelled download.
     */
    private NewInfraFileMetaData mFile;

    /**
     * Instantiates a new download cancelled exception.
     */
    public DownloadCancelledException() {
    }

	/**
     * Instantiates a new download cancelled exception.
     * 
     * @param msg - Exception msg.
     * @param file - Downloaded file.
     */
    public DownloadCancelledException(String msg, NewInfraFileMetaData file) {
        // Keeps the metadata of the cancelled file with the message. The no-argument constructor
        // leaves both null.
        super(msg);
        mFile = file;
    }
}
