package ru.rallerel.gelios.gogpsme.chat;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerNotificationManager;

import ru.rallerel.gelios.gogpsme.R;
import ru.rallerel.gelios.gogpsme.ui.activity.MainActivity;

/**
 * Fills the voice playback notification: the app name as title, the chat as text, and a tap that
 * opens MainActivity. There is no large icon.
 */
public class DescriptionAdapter implements PlayerNotificationManager.MediaDescriptionAdapter {

	private final Context context;

	public DescriptionAdapter(Context context) {
		this.context = context;
	}

	@Override
	public CharSequence getCurrentContentTitle(Player player) {
		return context.getString(R.string.app_name);
	}

	@Nullable
	@Override
	public PendingIntent createCurrentContentIntent(Player player) {
		Intent intent = new Intent(context, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Newer Android versions reject a PendingIntent without a mutability flag.
		int flag = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M
				? PendingIntent.FLAG_IMMUTABLE : 0;
		return PendingIntent.getActivity(context, 0, intent, flag);
	}

	@Nullable
	@Override
	public CharSequence getCurrentContentText(Player player) {
		return context.getString(R.string.chat_unit_title);
	}

	@Nullable
	@Override
	public Bitmap getCurrentLargeIcon(Player player, PlayerNotificationManager.BitmapCallback callback) {
		return null;
	}
}
