package com.lorlador.android;

/**
 * Constants shared across the app.
 */
public class LorladorConstants {

	/**
	 * The standing of the user's account, from the id stored in the preferences
	 * (ApplicationPreferences.getAccountUserStandingId).
	 */
	public enum UserStanding {
		OVER_QUOTA(1),
		SUSPENDED(2);

		private final int mId;

		UserStanding(int id) {
			mId = id;
		}

		/**
		 * The standing with this id, or null for an id that names none (an account in good
		 * standing).
		 */
		public static UserStanding getValue(int id) {
			for (UserStanding standing : values()) {
				if (standing.mId == id) {
					return standing;
				}
			}
			return null;
		}
	}
}
