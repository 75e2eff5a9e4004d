/*
 * Stand-in for the support media router (android.support.v7.media.MediaRouter); mediarouter-v7 is
 * not served by a reachable registry. No cast device is ever found here, so no route is ever
 * reported; only the RouteInfo type named by the app's cast callback is given.
 */
package android.support.v7.media;

public final class MediaRouter {

	private MediaRouter() {
	}

	public static class RouteInfo {

		RouteInfo() {
		}
	}
}
