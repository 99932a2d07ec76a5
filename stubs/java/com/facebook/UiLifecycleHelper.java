// Stand-in for the Facebook SDK's UI lifecycle helper: a sign-in and share service that is not rebuilt here.
package com.facebook;

/**
 * Only named as a field type by the app; nothing creates it.
 */
public class UiLifecycleHelper {
}
