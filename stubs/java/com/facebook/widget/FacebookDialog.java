// Stand-in for the Facebook SDK's share dialog: a sign-in and share service that is not rebuilt here.
package com.facebook.widget;

import android.app.Activity;
import android.util.Log;

/**
 * A share dialog that cannot be shown on this device: present() only logs what would have been
 * shared.
 */
public class FacebookDialog {

	private static final String TAG = "FacebookDialog";

	private final String link;

	private FacebookDialog(String link) {
		this.link = link;
	}

	public void present() {
		Log.w(TAG, "share dialog cannot be shown on this device: " + link);
	}

	public static class ShareDialogBuilder {

		private String link;

		public ShareDialogBuilder(Activity activity) {
		}

		public ShareDialogBuilder setLink(String link) {
			this.link = link;
			return this;
		}

		public ShareDialogBuilder setDescription(String description) {
			return this;
		}

		public ShareDialogBuilder setCaption(String caption) {
			return this;
		}

		public ShareDialogBuilder setPicture(String picture) {
			return this;
		}

		public ShareDialogBuilder setName(String name) {
			return this;
		}

		public FacebookDialog build() {
			return new FacebookDialog(link);
		}
	}
}
