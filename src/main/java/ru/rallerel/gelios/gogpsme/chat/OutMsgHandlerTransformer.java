/*
 * Builds outgoing chat messages from command history entries whose text carries either a text
 * message or a voice record. convert() scans each entry's command text for "*MESSAGE," and "*TK,",
 * and treats the rest of the text, minus its last character, as hex. Text payloads are read as
 * four hex digits per character. Voice payloads are turned into bytes and written to an AMR file,
 * whose path becomes the message's resource URL. call() runs convert() on the computation
 * scheduler for each emitted list, and getEncodedName() produces the same four-digit form that
 * getDecodedName() reads back.
 */
package ru.rallerel.gelios.gogpsme.chat;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.rallerel.gelios.gogpsme.MainPrefs;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.ChatMessage;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.CmdHistory;
import ru.rallerel.gelios.utils.Utils;

import rx.Observable;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class OutMsgHandlerTransformer implements Observable.Transformer<List<CmdHistory>, List<ChatMessage>> {

	private static final Logger logger = LoggerFactory.getLogger(OutMsgHandlerTransformer.class);

	@Override
	public Observable<List<ChatMessage>> call(Observable<List<CmdHistory>> observable) {

		return observable
				.observeOn(Schedulers.computation())
				.map(new Func1<List<CmdHistory>, List<ChatMessage>>() {
					@Override
					public List<ChatMessage> call(List<CmdHistory> cmdHistories) {
						logger.debug("!!!loadCmdRequest!!!:count:" + cmdHistories.size());
						return convert(cmdHistories);
					}
				});
	}

	/**
	 * The two markers are checked independently, so an entry holding both gives two messages and
	 * an entry holding neither gives none.
	 */
	public static List<ChatMessage> convert(List<CmdHistory> cmdHistoryList) {
		List<ChatMessage> chatMessages = new ArrayList<>();

		for (CmdHistory cmdHistory : cmdHistoryList) {
			Pattern patternMsg = Pattern.compile("(\\*MESSAGE,)", Pattern.CASE_INSENSITIVE);
			Matcher matcherMsg = patternMsg.matcher(cmdHistory.getTextCmd());

			boolean enableMsg = matcherMsg.find();

			if (enableMsg) {
				int i = matcherMsg.end();
				// Takes everything after the marker, up to but not including the final character
				// of the command.
				String text = cmdHistory.getTextCmd().substring(i, cmdHistory.getTextCmd().length() - 1);
				String message = getDecodedName(text);

				ChatMessage chatMessage = new ChatMessage();
				chatMessage.setUnit_id(cmdHistory.getIdUnit());
				chatMessage.setMessageText(message);
				chatMessage.setServerId(cmdHistory.getId());
				chatMessage.setTimeOnServer(cmdHistory.getTimeCreate());
				chatMessage.setTimeOnDevise(cmdHistory.getTimeSend());
				// A send time of 0 means the command has not reached the device yet, so the
				// message is still marked as at the server.
				chatMessage.setDeliveryState(cmdHistory.getTimeSend() == 0 ? ChatMessage.STATE_SERVER : ChatMessage.STATE_DEVICE);
				chatMessage.setMessageType(ChatMessage.TYPE_TEXT);

				chatMessages.add(chatMessage);

			}


			Pattern patternVoice = Pattern.compile("(\\*TK,)", Pattern.CASE_INSENSITIVE);
			Matcher matcherVoice = patternVoice.matcher(cmdHistory.getTextCmd());

			boolean enableVoice = matcherVoice.find();

			if (enableVoice) {
				int i = matcherVoice.end();
				String text = cmdHistory.getTextCmd().substring(i, cmdHistory.getTextCmd().length() - 1);
				// The file is written here, during conversion, so each voice entry touches storage
				// every time the list is converted.
				String recordFileName = getDecodedRecord(cmdHistory.getId(), text);

				ChatMessage chatMessage = new ChatMessage();
				chatMessage.setUnit_id(cmdHistory.getIdUnit());
				chatMessage.setResourceUrl(recordFileName);
				chatMessage.setServerId(cmdHistory.getId());
				chatMessage.setTimeOnServer(cmdHistory.getTimeCreate());
				chatMessage.setTimeOnDevise(cmdHistory.getTimeSend());
				chatMessage.setDeliveryState(cmdHistory.getTimeSend() == 0 ? ChatMessage.STATE_SERVER : ChatMessage.STATE_DEVICE);
				chatMessage.setMessageType(ChatMessage.TYPE_SOUND);


				chatMessages.add(chatMessage);

				if (chatMessage.getTimeOnServer() == null) {
					logger.error(chatMessage.getServerId().toString());
				}

			}
		}

		return chatMessages;
	}

	/**
	 * Each UTF-16 code unit becomes four uppercase hex digits, so "Ab" gives "00410062".
	 * Characters outside the basic plane take two groups.
	 */
	public static String getEncodedName(String utf8) {
		String result = "";
		try {
			char chars[] = utf8.toCharArray();
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < chars.length; i++) {
				sb.append(String.format("%04X", (int) chars[i]));
			}
			result = sb.toString();
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Reads four hex digits per character, so "00410062" gives "Ab". A non-hex group, or a final
	 * group shorter than four digits, throws inside the try, and the characters decoded before it
	 * are returned.
	 */
	private static String getDecodedName(String text) {
		String result = "";
		try {
			int i = 0;
			while (i < text.length()) {
				int charCode = Integer.parseInt(text.substring(i, i + 4), 16);
				result += (char) charCode;
				i = i + 4;
			}
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * The file is named after the command id, so converting the same entry again overwrites
	 * voice_<id>.amr instead of adding a new file. An IOException is rethrown unchecked and ends
	 * the conversion.
	 */
	private static String getDecodedRecord(long id, String text) {
		BufferedInputStream in = null;
		BufferedOutputStream out = null;

		String DEFAULT_PATH = MainPrefs.INSTANCE.getAppDir() + "/.go_gps/voice/";

		File file = new File(DEFAULT_PATH);
		if (!file.exists()) {
			file.mkdirs();
		}

		String fileName = DEFAULT_PATH + "voice_" + id + ".amr";

		try {
			InputStream inputStream = new ByteArrayInputStream(Utils.hexStringToByteArray(text));
			out = new BufferedOutputStream(new FileOutputStream(fileName));
			in = new BufferedInputStream(inputStream);

			byte[] buffer = new byte[1024];
			int lengthRead;
			while ((lengthRead = in.read(buffer, 0, buffer.length)) != -1) {
				out.write(buffer, 0, lengthRead);
			}
			out.flush();
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			try {
				in.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				out.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return fileName;
	}
}
