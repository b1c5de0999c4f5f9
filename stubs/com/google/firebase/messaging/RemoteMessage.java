// Stand-in for Firebase Cloud Messaging (no network); written for this project.
package com.google.firebase.messaging;

public final class RemoteMessage {
	private final String messageId;
	private final Notification notification;

	/** A push as delivered; without title and body it carries no notification. */
	public RemoteMessage(String messageId, String title, String body) {
		this.messageId = messageId;
		this.notification = title == null && body == null ? null : new Notification(title, body);
	}

	public String getMessageId() {
		return messageId;
	}

	public Notification getNotification() {
		return notification;
	}

	public static final class Notification {
		private final String title;
		private final String body;

		Notification(String title, String body) {
			this.title = title;
			this.body = body;
		}

		public String getTitle() {
			return title;
		}

		public String getBody() {
			return body;
		}
	}
}
