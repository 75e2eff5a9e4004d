/*
 * Stand-in for the Play services cast MediaInfo (com.google.android.gms.cast.MediaInfo); Play
 * services cast is not served by a reachable registry. The Builder makes a MediaInfo that holds the
 * content id, stream type, content type and metadata the app sets on it.
 */
package com.google.android.gms.cast;

public class MediaInfo {

	public static final int STREAM_TYPE_BUFFERED = 1;

	private final String mContentId;

	private int mStreamType;

	private String mContentType;

	private MediaMetadata mMetadata;

	MediaInfo(String contentId) {
		mContentId = contentId;
	}

	public String getContentId() {
		return mContentId;
	}

	public static class Builder {

		private final MediaInfo mMediaInfo;

		public Builder(String contentId) {
			mMediaInfo = new MediaInfo(contentId);
		}

		public Builder setStreamType(int streamType) {
			mMediaInfo.mStreamType = streamType;
			return this;
		}

		public Builder setContentType(String contentType) {
			mMediaInfo.mContentType = contentType;
			return this;
		}

		public Builder setMetadata(MediaMetadata metadata) {
			mMediaInfo.mMetadata = metadata;
			return this;
		}

		public MediaInfo build() {
			return mMediaInfo;
		}
	}
}
