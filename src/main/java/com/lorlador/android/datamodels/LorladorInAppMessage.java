package com.lorlador.android.datamodels;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.lorlador.android.data.NewInfraLorladorDatabase.InAppMessageColumns;
import com.lorlador.android.utils.LogUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of the in_app_messages table, as written by ParserHelper: a "data" message shown as a
 * dialog, or a "banner_text" / "banner_action" message shown as a banner. It travels in local
 * broadcasts as a Parcelable and on the event bus as itself.
 */
public class LorladorInAppMessage implements Parcelable {
	private static final String TAG = LorladorInAppMessage.class.getSimpleName();

	/**
	 * Keys inside the JSON texts of the actions and flags columns.
	 */
	private static final String TAG_TEXT = "text";
	private static final String TAG_URI = "uri";
	private static final String FLAG_DISMISSABLE = "dismissable";

	private String mId;
	private String mType;
	private String mTitle;
	private String mBody;
	private boolean mDismissable = false;
	private boolean mVisible = false;
	private ArrayList<Action> mActions = new ArrayList<Action>();

	public LorladorInAppMessage() {
	}

	/**
	 * Reads the fields in the order writeToParcel writes them.
	 */
	public LorladorInAppMessage(Parcel from) {
		mId = from.readString();
		mType = from.readString();
		mTitle = from.readString();
		mBody = from.readString();
		mDismissable = from.readInt() == 1;
		mVisible = from.readInt() == 1;
		mActions = from.createTypedArrayList(Action.CREATOR);
	}

	public static final Parcelable.Creator<LorladorInAppMessage> CREATOR = new Parcelable.Creator<LorladorInAppMessage>() {
		@Override
		public LorladorInAppMessage createFromParcel(Parcel in) {
			return new LorladorInAppMessage(in);
		}

		@Override
		public LorladorInAppMessage[] newArray(int size) {
			return new LorladorInAppMessage[size];
		}
	};

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mId);
		dest.writeString(mType);
		dest.writeString(mTitle);
		dest.writeString(mBody);
		dest.writeInt(mDismissable ? 1 : 0);
		dest.writeInt(mVisible ? 1 : 0);
		dest.writeTypedList(mActions);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Builds one message per row, reading from the cursor's current position to its end. The
	 * cursor stays open; the caller closes it.
	 */
	public static ArrayList<LorladorInAppMessage> getMessageFromCursor(Cursor cursor) {
		ArrayList<LorladorInAppMessage> messages = new ArrayList<LorladorInAppMessage>();
		if (cursor == null) {
			return messages;
		}
		final int idIndex = cursor.getColumnIndex(InAppMessageColumns.MESSAGE_ID);
		final int typeIndex = cursor.getColumnIndex(InAppMessageColumns.MESSAGE_TYPE);
		final int titleIndex = cursor.getColumnIndex(InAppMessageColumns.MESSAGE_TITLE);
		final int bodyIndex = cursor.getColumnIndex(InAppMessageColumns.MESSAGE_BODY);
		final int flagsIndex = cursor.getColumnIndex(InAppMessageColumns.MESSAGE_FLAGS);
		final int actionsIndex = cursor.getColumnIndex(InAppMessageColumns.MESSAGE_ACTIONS);

		while (cursor.moveToNext()) {
			LorladorInAppMessage message = new LorladorInAppMessage();
			message.mId = cursor.getString(idIndex);
			message.mType = cursor.getString(typeIndex);
			message.mTitle = cursor.getString(titleIndex);
			message.mBody = cursor.getString(bodyIndex);

			// flags is a JSON object of booleans, or NULL when the server sent none.
			String flags = cursor.getString(flagsIndex);
			if (flags != null) {
				try {
					message.mDismissable = new JSONObject(flags).optBoolean(FLAG_DISMISSABLE, false);
				} catch (JSONException e) {
					LogUtil.e(TAG, "Unreadable flags for message " + message.mId, e);
				}
			}

			// actions is a JSON array such as [{"text":"Open","uri":"x"}]; an action whose uri was
			// null is stored with its text only.
			String actions = cursor.getString(actionsIndex);
			if (actions != null) {
				try {
					JSONArray jsonArray = new JSONArray(actions);
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						Action action = new Action();
						action.mText = jsonObject.isNull(TAG_TEXT) ? null : jsonObject.getString(TAG_TEXT);
						action.mUri = jsonObject.isNull(TAG_URI) ? null : jsonObject.getString(TAG_URI);
						message.mActions.add(action);
					}
				} catch (JSONException e) {
					LogUtil.e(TAG, "Unreadable actions for message " + message.mId, e);
				}
			}
			messages.add(message);
		}
		return messages;
	}

	public String getId() {
		return mId;
	}

	public String getType() {
		return mType;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getBody() {
		return mBody;
	}

	/**
	 * Never null; a message without actions has an empty list.
	 */
	public List<Action> getActions() {
		return mActions;
	}

	public boolean isDismissable() {
		return mDismissable;
	}

	public boolean isVisible() {
		return mVisible;
	}

	public void setVisible(boolean visible) {
		mVisible = visible;
	}

	/**
	 * A button of the message: its label and the URI it opens, which may be null.
	 */
	public static class Action implements Parcelable {
		private String mText;
		private String mUri;

		public Action() {
		}

		public Action(Parcel from) {
			mText = from.readString();
			mUri = from.readString();
		}

		public static final Parcelable.Creator<Action> CREATOR = new Parcelable.Creator<Action>() {
			@Override
			public Action createFromParcel(Parcel in) {
				return new Action(in);
			}

			@Override
			public Action[] newArray(int size) {
				return new Action[size];
			}
		};

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(mText);
			dest.writeString(mUri);
		}

		@Override
		public int describeContents() {
			return 0;
		}

		public String getText() {
			return mText;
		}

		public String getUri() {
			return mUri;
		}
	}
}
