// Stand-in for Firebase Cloud Messaging (a Google push service that cannot be had here): plain,
// a token for this install and messages delivered to the service through an Intent.
package com.google.firebase.messaging;

import android.os.Bundle;

/**
 * A pushed message: its notification's title is the extra "title", its body the extra "body".
 */
public final class RemoteMessage {

    private final Bundle data;

    public RemoteMessage(Bundle data) {
        this.data = data;
    }

    public Notification getNotification() {
        return new Notification(data.getString("title"), data.getString("body"));
    }

    public static class Notification {

        private final String title;
        private final String body;

        private Notification(String title, String body) {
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
