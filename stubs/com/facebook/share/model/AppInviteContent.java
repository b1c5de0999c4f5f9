// Stand-in for the Facebook SDK (no network); written for this project.
package com.facebook.share.model;

/**
 * Keeps the app link and preview image URLs copied from the builder at build().
 */
public final class AppInviteContent {
	private final String applinkUrl;
	private final String previewImageUrl;

	private AppInviteContent(Builder b) {
		applinkUrl = b.applinkUrl;
		previewImageUrl = b.previewImageUrl;
	}

	public String getApplinkUrl() {
		return applinkUrl;
	}

	public String getPreviewImageUrl() {
		return previewImageUrl;
	}

	public static final class Builder {
		private String applinkUrl;
		private String previewImageUrl;

		public Builder setApplinkUrl(String url) {
			applinkUrl = url;
			return this;
		}

		public Builder setPreviewImageUrl(String url) {
			previewImageUrl = url;
			return this;
		}

		public AppInviteContent build() {
			return new AppInviteContent(this);
		}
	}
}
