package ru.rallerel.gelios.gogpsme.utils;

import java.util.List;

import ru.rallerel.gelios.gogpsme.chat.OutMsgHandlerTransformer;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.GoGpsAlarm;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.GoGpsContact;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.GoGpsLocale;
import ru.rallerel.gelios.gogpsme.mvp.model.entity.GoGpsSilent;

/**
 * Builds the command texts sent to a watch through send_cmd. Each command is one frame,
 * "[3G*hwId*LLLL*content]", where LLLL is the content length in hex (at least four digits). The
 * closing bracket is the one trailing char that OutMsgHandlerTransformer drops, and frames can be
 * joined into one send. Names and texts go as four hex digits per char (getEncodedName), voice as
 * two hex digits per byte.
 */
public class GoGpsUtils {

    private static final String FRAME_PREFIX = "3G";

    private static String frame(String hvId, String content) {
        return "[" + FRAME_PREFIX + "*" + hvId + "*" + String.format("%04X", content.length()) + "*" + content + "]";
    }

    /**
     * Example: "Hi" gives "[3G*hwId*0010*MESSAGE,00480069]".
     */
    public static String getTextMsgCommand(String hvId, String text) {
        return frame(hvId, "MESSAGE," + OutMsgHandlerTransformer.getEncodedName(text));
    }

    public static String getVoiceMsgCommand(String hvId, String hexAmr) {
        return frame(hvId, "TK," + hexAmr);
    }

    /**
     * Position 0 is the centre number, 1 to 3 the SOS numbers, each a frame of its own. Positions
     * 4 to 13 are the phone book, five "number,name" pairs per frame (PHB, then PHB2); a book frame
     * is sent only when one of its slots is in the list.
     */
    public static String getContactCommand(String hvId, List<GoGpsContact> contacts) {
        StringBuilder sb = new StringBuilder();
        String[] book = new String[10];
        for (GoGpsContact contact : contacts) {
            int position = contact.getPosition();
            switch (position) {
                case 0:
                    sb.append(frame(hvId, GoGpsContact.CENTER + "," + contact.getNumber()));
                    break;
                case 1:
                    sb.append(frame(hvId, GoGpsContact.SOS1 + "," + contact.getNumber()));
                    break;
                case 2:
                    sb.append(frame(hvId, GoGpsContact.SOS2 + "," + contact.getNumber()));
                    break;
                case 3:
                    sb.append(frame(hvId, GoGpsContact.SOS3 + "," + contact.getNumber()));
                    break;
                default:
                    book[position - 4] = contact.getNumber() + "," + OutMsgHandlerTransformer.getEncodedName(contact.getName());
            }
        }
        sb.append(getPhoneBook(hvId, "PHB", book, 0));
        sb.append(getPhoneBook(hvId, "PHB2", book, 5));
        return sb.toString();
    }

    private static String getPhoneBook(String hvId, String keyword, String[] book, int from) {
        StringBuilder sb = new StringBuilder(keyword);
        boolean any = false;
        for (int i = from; i < from + 5; i++) {
            any |= book[i] != null;
            sb.append(",").append(book[i] == null ? "," : book[i]);
        }
        return any ? frame(hvId, sb.toString()) : "";
    }

    /**
     * One "HH:mm-on-type" item per alarm: type 1 rings once, 2 every day, 3 on the days that
     * follow as seven 0/1 digits from Sunday. Example: 07:30 on, days "12345" gives
     * "07:30-1-3-0111110".
     */
    public static String getAlarmCommand(String hvId, List<GoGpsAlarm> alarms) {
        StringBuilder sb = new StringBuilder("REMIND");
        for (GoGpsAlarm alarm : alarms) {
            sb.append(",").append(alarm.getTimeText()).append("-").append(alarm.getState() ? 1 : 0).append("-");
            int days = alarm.getDaysSetByte();
            if (days == GoGpsAlarm.ALARM_DAYS_SET_ONCE) {
                sb.append(1);
            } else if (days == GoGpsAlarm.ALARM_DAYS_SET_EVERYDAY) {
                sb.append(2);
            } else {
                // Same rotation as GoGpsAlarm.getNearAlarm: bit 0 becomes Sunday.
                int mask = days >> 6 & 1 | 0b1111111 & (days << 1);
                sb.append(3).append("-");
                for (int i = 0; i < 7; i++) {
                    sb.append(mask >> i & 1);
                }
            }
        }
        return frame(hvId, sb.toString());
    }

    /**
     * One "start-end" item per interval. A switched-off interval goes as "00:00-00:00".
     */
    public static String getSilenceCommand(String hvId, List<GoGpsSilent> silent) {
        StringBuilder sb = new StringBuilder("SILENCETIME");
        for (GoGpsSilent interval : silent) {
            sb.append(",").append(interval.getState() ? interval.getStartTime() + "-" + interval.getEndTime() : "00:00-00:00");
        }
        return frame(hvId, sb.toString());
    }

    /**
     * 1 turns the pedometer on, 0 off.
     */
    public static String getWalkCommand(String hvId, int pedometer) {
        return frame(hvId, "PEDO," + pedometer);
    }

    /**
     * 1 turns power saving on, 0 off.
     */
    public static String getPwrSaveModeCommand(String hvId, int pwrSaving) {
        return frame(hvId, "PWRSAVEMODE," + pwrSaving);
    }

    /**
     * Example: "LZ,eng,+3", the language code and the signed hour offset as stored.
     */
    public static String getLocaleCommand(String hvId, GoGpsLocale locale) {
        return frame(hvId, "LZ," + locale.getLang() + "," + locale.getTimezone());
    }

    public static String getResetCommand(String hvId) {
        return frame(hvId, "RESET");
    }

    public static String getPowerCommand(String hvId) {
        return frame(hvId, "POWEROFF");
    }

    /**
     * Asks the watch for its position now.
     */
    public static String getWakeUpCommand(String hvId) {
        return frame(hvId, "CR");
    }

    /**
     * Asks the watch to take a photo; it arrives later as a .jpg unit file.
     */
    public static String getTakePhotoCommand(String hvId) {
        return frame(hvId, "RCAPTURE");
    }

    /**
     * Makes the watch ring.
     */
    public static String getFindCommand(String hvId) {
        return frame(hvId, "FIND");
    }

    /**
     * The watch calls the centre number back.
     */
    public static String getOverhearCommand(String hvId) {
        return frame(hvId, "MONITOR");
    }

    /**
     * Asks for a body temperature reading (the "btemp2" parameter).
     */
    public static String getMeasurementCommand(String hvId) {
        return frame(hvId, "bodytemp");
    }

    /**
     * Starts one heart rate reading (the "heart_rate" parameter).
     */
    public static String getHRStartCommand(String hvId) {
        return frame(hvId, "hrtstart,1");
    }

    /**
     * Sets the likes shown on the watch to the new total.
     */
    public static String getEncourageCommand(String hvId, int likes) {
        return frame(hvId, "FLOWER," + likes);
    }
}
