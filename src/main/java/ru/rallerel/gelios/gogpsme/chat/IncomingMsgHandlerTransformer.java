/*
 * Turns a unit id paired with a list of server file records into incoming chat messages, keeping
 * only photo and voice files. call() moves each emitted pair onto the computation scheduler and
 * hands it to convert(), which can also be called directly and gives the same result. Each kept
 * record becomes one message stamped with the unit id, with the record's creation time as both its
 * server and device time, and with the incoming delivery state.
 */
package ru.rallerel.gelios.gogpsme.chat;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.rallerel.gelios.gogpsme.api.dto.responce.DtoUnitFile;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.ChatMessage;

import rx.Observable;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class IncomingMsgHandlerTransformer implements Observable.Transformer<Pair<Long, List<DtoUnitFile>>, List<ChatMessage>> {

	private static final Logger logger = LoggerFactory.getLogger(IncomingMsgHandlerTransformer.class);

	@Override
	public Observable<List<ChatMessage>> call(Observable<Pair<Long, List<DtoUnitFile>>> observable) {

		return observable
				.observeOn(Schedulers.computation())
				.map(new Func1<Pair<Long, List<DtoUnitFile>>, List<ChatMessage>>() {
					@Override
					public List<ChatMessage> call(Pair<Long, List<DtoUnitFile>> unitFiles) {
						return convert(unitFiles.first, unitFiles.second);
					}
				});
	}

	/**
	 * Gives one message per matching record, in input order. Records whose URL ends in neither
	 * pattern are dropped, so an empty input, or one with only other files, gives an empty list.
	 */
	public static List<ChatMessage> convert(Long unitId, List<DtoUnitFile> dtoUnitFiles) {
		logger.debug("!!!loadCmdRequest!!!:count:" + dtoUnitFiles.size());
		List<ChatMessage> chatMessages = new ArrayList<>();


		for (DtoUnitFile dtoUnitFile : dtoUnitFiles) {
			logger.debug("Message detected: " + dtoUnitFile.getUrlString());
			ChatMessage chatMessage = new ChatMessage();
			chatMessage.setUnit_id(unitId);
			chatMessage.setMessageText("");
			chatMessage.setServerId(null);
			chatMessage.setTimeOnServer(dtoUnitFile.getTimeCreate());
			chatMessage.setTimeOnDevise(dtoUnitFile.getTimeCreate());
			chatMessage.setDeliveryState(ChatMessage.STATE_INCOMING);


			// Both patterns ignore case and are anchored at the end, so "photo.JPG" counts as a
			// picture; the dot matches any single character.
			Pattern picturePattern = Pattern.compile("(.jpg)$", Pattern.CASE_INSENSITIVE);
			Pattern voicePattern = Pattern.compile("(.amr)$", Pattern.CASE_INSENSITIVE);

			Matcher pictureMatcher = picturePattern.matcher(dtoUnitFile.getUrlString());
			Matcher voiceMatcher = voicePattern.matcher(dtoUnitFile.getUrlString());
			boolean enablePict = pictureMatcher.find();
			boolean enableVoice = voiceMatcher.find();

			// The two endings cannot both match one URL, so a record adds at most one message.
			if (enablePict) {
				chatMessage.setResourceUrl(dtoUnitFile.getUrlString());
				chatMessage.setMessageType(ChatMessage.TYPE_PHOTO);
				chatMessages.add(chatMessage);
			}
			if (enableVoice) {
				chatMessage.setResourceUrl(dtoUnitFile.getUrlString());
				chatMessage.setMessageType(ChatMessage.TYPE_SOUND);
				chatMessages.add(chatMessage);
			}

		}

		return chatMessages;
	}
}
