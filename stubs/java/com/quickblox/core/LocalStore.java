// Stand-in for the QuickBlox servers: the in-process store behind the QuickBlox SDK stand-in
// (com.quickblox.*). It keeps users, sessions, custom objects, chat dialogs, messages with their read
// state, and push events in static memory for the life of the process, and delivers every answer to
// its QBEntityCallback later on the main looper, as the SDK does. Work is done when the request is
// made; only the answer waits for the looper.
package com.quickblox.core;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.quickblox.auth.model.QBSession;
import com.quickblox.chat.QBChatService;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.chat.model.QBDialog;
import com.quickblox.chat.model.QBDialogType;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.request.QBRequestGetBuilder;
import com.quickblox.customobjects.model.QBCustomObject;
import com.quickblox.messages.model.QBEvent;
import com.quickblox.users.model.QBUser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class LocalStore {

    /** A request's work; it answers a result or throws the error to answer. */
    public interface Op<T> {
        T run() throws QBResponseException;
    }

    private static final Object LOCK = new Object();

    /** Field types of the custom-object classes; fields not named here keep what they were given. */
    private static final Map<String, Map<String, Class<?>>> SCHEMAS = new HashMap<>();

    static {
        Map<String, Class<?>> settings = new HashMap<>();
        settings.put("new_matches", Boolean.class);
        settings.put("messages", Boolean.class);
        settings.put("moment_likes", Boolean.class);
        settings.put("distance", String.class);
        settings.put("facebook_id", String.class);
        settings.put("login_user_id", String.class);
        SCHEMAS.put("appsettingsData", settings);
    }

    private static final class DialogRec {
        String id;
        String name;
        QBDialogType type;
        ArrayList<Integer> occupants;
        long createdSeq;
        long lastActivitySeq;
        String lastMessage;
        final List<MessageRec> messages = new ArrayList<>();
    }

    private static final class MessageRec {
        QBChatMessage message;
        long seq;
        final Set<Integer> readBy = new HashSet<>();
    }

    private static final Map<Integer, QBUser> users = new LinkedHashMap<>();
    private static final Map<String, QBCustomObject> customObjects = new LinkedHashMap<>();
    private static final Map<String, DialogRec> dialogs = new LinkedHashMap<>();
    private static final List<QBEvent> events = new ArrayList<>();
    private static int nextUserId = 1;
    private static long seq;
    private static Integer sessionUserId;

    private LocalStore() {
    }

    // ---- delivery on the main looper -------------------------------------------------------------

    public static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static <T> void success(final QBEntityCallback<T> callback, final T result) {
        if (callback == null) {
            return;
        }
        post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(result, new Bundle());
            }
        });
    }

    public static void failure(final QBEntityCallback<?> callback, final QBResponseException e) {
        if (callback == null) {
            return;
        }
        post(new Runnable() {
            @Override
            public void run() {
                callback.onError(e);
            }
        });
    }

    /** Does the work now and answers it (or its error) on the main looper. */
    public static <T> void answer(QBEntityCallback<T> callback, Op<T> op) {
        T result;
        try {
            result = op.run();
        } catch (QBResponseException e) {
            failure(callback, e);
            return;
        }
        success(callback, result);
    }

    private static QBResponseException error(String message) {
        return new QBResponseException(message);
    }

    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 24);
    }

    /** Empties the whole store and closes every chat session (for a clean start, e.g. between tests). */
    public static void reset() {
        synchronized (LOCK) {
            users.clear();
            customObjects.clear();
            dialogs.clear();
            events.clear();
            nextUserId = 1;
            seq = 0;
            sessionUserId = null;
        }
        QBChatService.getInstance().closeAllSessions();
    }

    // ---- sessions and users ----------------------------------------------------------------------

    public static QBSession createSession() {
        synchronized (LOCK) {
            sessionUserId = null;
            return new QBSession();
        }
    }

    /** The user signed in to the REST session, or null. */
    public static Integer sessionUserId() {
        synchronized (LOCK) {
            return sessionUserId;
        }
    }

    private static QBUser copyUser(QBUser u, boolean withPassword) {
        QBUser c = new QBUser();
        c.setId(u.getId());
        c.setLogin(u.getLogin());
        c.setFullName(u.getFullName());
        c.setEmail(u.getEmail());
        c.setExternalId(u.getExternalId());
        c.setFacebookId(u.getFacebookId());
        c.setCustomData(u.getCustomData());
        c.setLastRequestAt(u.getLastRequestAt() == null ? null : new Date(u.getLastRequestAt().getTime()));
        if (withPassword) {
            c.setPassword(u.getPassword());
        }
        return c;
    }

    private static QBUser byLogin(String login) {
        for (QBUser u : users.values()) {
            if (login != null && login.equals(u.getLogin())) {
                return u;
            }
        }
        return null;
    }

    public static QBUser signUp(QBUser user) throws QBResponseException {
        synchronized (LOCK) {
            if (user == null || isEmpty(user.getLogin())) {
                throw error("login can't be blank");
            }
            if (isEmpty(user.getPassword())) {
                throw error("password can't be blank");
            }
            if (byLogin(user.getLogin()) != null) {
                throw error("login has already been taken");
            }
            QBUser rec = copyUser(user, true);
            rec.setId(nextUserId++);
            rec.setLastRequestAt(new Date());
            users.put(rec.getId(), rec);
            return copyUser(rec, false);
        }
    }

    public static QBUser signIn(QBUser user) throws QBResponseException {
        synchronized (LOCK) {
            QBUser rec = user == null ? null : byLogin(user.getLogin());
            if (rec == null || !rec.getPassword().equals(user.getPassword())) {
                throw error("Unauthorized");
            }
            rec.setLastRequestAt(new Date());
            sessionUserId = rec.getId();
            return copyUser(rec, false);
        }
    }

    /**
     * Checks a chat login (by id, or by login when there is no id) and marks the user active now.
     * Answers the account with the password that was given.
     */
    public static QBUser verifyChatLogin(QBUser user) throws QBResponseException {
        synchronized (LOCK) {
            if (user == null) {
                throw error("Unauthorized");
            }
            QBUser rec = user.getId() != null && user.getId() != 0 ? users.get(user.getId()) : byLogin(user.getLogin());
            if (rec == null || !rec.getPassword().equals(user.getPassword())) {
                throw error("Unauthorized");
            }
            rec.setLastRequestAt(new Date());
            return copyUser(rec, true);
        }
    }

    public static QBUser updateUser(QBUser user) throws QBResponseException {
        synchronized (LOCK) {
            QBUser rec = user == null || user.getId() == null ? null : users.get(user.getId());
            if (rec == null) {
                throw error("Entity you are looking for was not found.");
            }
            if (user.getOldPassword() != null && !user.getOldPassword().equals(rec.getPassword())) {
                throw error("old_password is invalid");
            }
            if (user.getPassword() != null && !user.getPassword().equals(rec.getPassword())) {
                if (user.getOldPassword() == null) {
                    throw error("old_password is required to change the password");
                }
                rec.setPassword(user.getPassword());
            }
            if (user.getLogin() != null && !user.getLogin().equals(rec.getLogin())) {
                if (byLogin(user.getLogin()) != null) {
                    throw error("login has already been taken");
                }
                rec.setLogin(user.getLogin());
            }
            if (user.getFullName() != null) {
                rec.setFullName(user.getFullName());
            }
            if (user.getEmail() != null) {
                rec.setEmail(user.getEmail());
            }
            if (user.getExternalId() != null) {
                rec.setExternalId(user.getExternalId());
            }
            if (user.getFacebookId() != null) {
                rec.setFacebookId(user.getFacebookId());
            }
            if (user.getCustomData() != null) {
                rec.setCustomData(user.getCustomData());
            }
            return copyUser(rec, false);
        }
    }

    public static QBUser userByExternalId(String externalId) throws QBResponseException {
        synchronized (LOCK) {
            for (QBUser u : users.values()) {
                if (externalId != null && externalId.equals(u.getExternalId())) {
                    return copyUser(u, false);
                }
            }
            throw error("Entity you are looking for was not found.");
        }
    }

    public static ArrayList<QBUser> usersByIds(Collection<Integer> ids) {
        synchronized (LOCK) {
            ArrayList<QBUser> out = new ArrayList<>();
            if (ids != null) {
                for (Integer id : new LinkedHashSet<Integer>(ids)) {
                    QBUser u = users.get(id);
                    if (u != null) {
                        out.add(copyUser(u, false));
                    }
                }
            }
            return out;
        }
    }

    public static void deleteByExternalId(String externalId) throws QBResponseException {
        synchronized (LOCK) {
            for (QBUser u : users.values()) {
                if (externalId != null && externalId.equals(u.getExternalId())) {
                    users.remove(u.getId());
                    if (u.getId().equals(sessionUserId)) {
                        sessionUserId = null;
                    }
                    return;
                }
            }
            throw error("Entity you are looking for was not found.");
        }
    }

    // ---- custom objects --------------------------------------------------------------------------

    private static Object typed(String className, String field, Object value) {
        Map<String, Class<?>> schema = SCHEMAS.get(className);
        Class<?> type = schema == null ? null : schema.get(field);
        if (type == null || value == null) {
            return value;
        }
        if (type == Boolean.class) {
            return value instanceof Boolean ? value : Boolean.valueOf("true".equalsIgnoreCase(value.toString().trim()));
        }
        return value.toString();
    }

    private static QBCustomObject copyObject(QBCustomObject o) {
        QBCustomObject c = new QBCustomObject();
        c.setClassName(o.getClassName());
        c.setCustomObjectId(o.getCustomObjectId());
        c.setFields(new HashMap<String, Object>(o.getFields()));
        return c;
    }

    public static QBCustomObject createObject(QBCustomObject object) throws QBResponseException {
        synchronized (LOCK) {
            if (object == null || isEmpty(object.getClassName())) {
                throw error("class name can't be blank");
            }
            QBCustomObject rec = new QBCustomObject();
            rec.setClassName(object.getClassName());
            rec.setCustomObjectId(newId());
            for (Map.Entry<String, Object> e : object.getFields().entrySet()) {
                rec.getFields().put(e.getKey(), typed(rec.getClassName(), e.getKey(), e.getValue()));
            }
            customObjects.put(rec.getCustomObjectId(), rec);
            return copyObject(rec);
        }
    }

    public static ArrayList<QBCustomObject> getObjects(String className, QBRequestGetBuilder builder) {
        synchronized (LOCK) {
            ArrayList<QBCustomObject> out = new ArrayList<>();
            for (QBCustomObject o : customObjects.values()) {
                if (className == null || !className.equals(o.getClassName())) {
                    continue;
                }
                boolean match = true;
                if (builder != null) {
                    for (Map.Entry<String, Object> f : builder.getEqFilters().entrySet()) {
                        Object have = o.getFields().get(f.getKey());
                        Object want = typed(className, f.getKey(), f.getValue());
                        if (have == null ? want != null : !String.valueOf(have).equals(String.valueOf(want))) {
                            match = false;
                            break;
                        }
                    }
                }
                if (match) {
                    out.add(copyObject(o));
                }
            }
            return limit(out, builder == null ? 0 : builder.getLimit());
        }
    }

    public static QBCustomObject updateObject(QBCustomObject object) throws QBResponseException {
        synchronized (LOCK) {
            QBCustomObject rec = object == null || object.getCustomObjectId() == null
                    ? null : customObjects.get(object.getCustomObjectId());
            if (rec == null || (object.getClassName() != null && !object.getClassName().equals(rec.getClassName()))) {
                throw error("Entity you are looking for was not found.");
            }
            for (Map.Entry<String, Object> e : object.getFields().entrySet()) {
                rec.getFields().put(e.getKey(), typed(rec.getClassName(), e.getKey(), e.getValue()));
            }
            return copyObject(rec);
        }
    }

    // ---- push events -----------------------------------------------------------------------------

    public static QBEvent recordEvent(QBEvent event) throws QBResponseException {
        synchronized (LOCK) {
            if (event == null || event.getUserIds() == null || event.getUserIds().isEmpty()) {
                throw error("No recipients. At least one user should be subscribed for APNS or GCM");
            }
            if (isEmpty(event.getMessage())) {
                throw error("message can't be blank");
            }
            QBEvent rec = new QBEvent();
            rec.setNotificationType(event.getNotificationType());
            rec.setEnvironment(event.getEnvironment());
            rec.getUserIds().addAll(event.getUserIds());
            rec.setMessage(event.getMessage());
            // The event is only kept here for getEvents to read back; no push notification goes
            // out to the recipients, unlike the QuickBlox server, which sends one.
            events.add(rec);
            return event;
        }
    }

    /** The push events recorded for this chat user, oldest first. */
    public static List<QBEvent> getEvents(Integer userId) {
        synchronized (LOCK) {
            List<QBEvent> out = new ArrayList<>();
            for (QBEvent e : events) {
                if (e.getUserIds().contains(userId)) {
                    out.add(e);
                }
            }
            return out;
        }
    }

    // ---- dialogs and messages --------------------------------------------------------------------

    private static DialogRec findPrivate(int a, int b) {
        for (DialogRec d : dialogs.values()) {
            if (d.type == QBDialogType.PRIVATE && d.occupants.size() == 2
                    && d.occupants.contains(a) && d.occupants.contains(b)) {
                return d;
            }
        }
        return null;
    }

    private static DialogRec newPrivate(int a, int b, String name) {
        DialogRec d = new DialogRec();
        d.id = newId();
        d.name = name;
        d.type = QBDialogType.PRIVATE;
        d.occupants = new ArrayList<>();
        d.occupants.add(a);
        d.occupants.add(b);
        d.createdSeq = ++seq;
        d.lastActivitySeq = d.createdSeq;
        dialogs.put(d.id, d);
        return d;
    }

    private static int unreadFor(DialogRec d, int userId) {
        int n = 0;
        for (MessageRec m : d.messages) {
            Integer sender = m.message.getSenderId();
            if ((sender == null || sender != userId) && !m.readBy.contains(userId)) {
                n++;
            }
        }
        return n;
    }

    private static QBDialog view(DialogRec d, int forUser) {
        QBDialog v = new QBDialog();
        v.setDialogId(d.id);
        v.setName(d.name);
        v.setType(d.type);
        v.setOccupantsIds(new ArrayList<Integer>(d.occupants));
        v.setLastMessage(d.lastMessage);
        v.setUnreadMessageCount(unreadFor(d, forUser));
        return v;
    }

    private static QBChatMessage copyMessage(QBChatMessage m) {
        QBChatMessage c = new QBChatMessage();
        c.setId(m.getId());
        c.setBody(m.getBody());
        c.getProperties().putAll(m.getProperties());
        c.setDateSent(m.getDateSent());
        c.setSenderId(m.getSenderId());
        c.setRecipientId(m.getRecipientId());
        c.setDialogId(m.getDialogId());
        return c;
    }

    /**
     * The private dialog between the user and the other occupant of the given one: the existing dialog
     * of the pair, else a new one.
     */
    public static QBDialog createPrivateDialog(Integer userId, QBDialog dialog) throws QBResponseException {
        synchronized (LOCK) {
            if (userId == null) {
                throw error("You have to be logged in to the chat to create a dialog");
            }
            if (dialog == null || dialog.getType() != QBDialogType.PRIVATE) {
                throw error("Only private dialogs are supported");
            }
            Integer other = null;
            for (Integer id : dialog.getOccupants()) {
                if (id != null && !id.equals(userId)) {
                    if (other != null && !other.equals(id)) {
                        throw error("A private dialog has exactly one other occupant");
                    }
                    other = id;
                }
            }
            if (other == null || !users.containsKey(other)) {
                throw error("Occupant not found");
            }
            DialogRec d = findPrivate(userId, other);
            if (d == null) {
                d = newPrivate(userId, other, dialog.getName());
            }
            return view(d, userId);
        }
    }

    /** The user's dialogs with last message and the user's unread count, latest activity first. */
    public static ArrayList<QBDialog> dialogsOf(Integer userId, QBRequestGetBuilder builder) throws QBResponseException {
        synchronized (LOCK) {
            if (userId == null) {
                throw error("Token is required");
            }
            List<DialogRec> mine = new ArrayList<>();
            for (DialogRec d : dialogs.values()) {
                if (d.occupants.contains(userId)) {
                    mine.add(d);
                }
            }
            Collections.sort(mine, (x, y) -> Long.compare(y.lastActivitySeq, x.lastActivitySeq));
            ArrayList<QBDialog> out = new ArrayList<>();
            for (DialogRec d : mine) {
                out.add(view(d, userId));
            }
            return limit(out, builder == null ? 0 : builder.getLimit());
        }
    }

    /**
     * Stores a message from sender to recipient in their private dialog (made if missing): fills in
     * the message's id, sender, recipient, dialog and (if unset) date sent, and makes it the dialog's
     * last message, unread for the recipient. Answers a copy of the stored message.
     */
    public static QBChatMessage storeMessage(Integer senderId, Integer recipientId, QBChatMessage message)
            throws QBResponseException {
        synchronized (LOCK) {
            if (senderId == null || recipientId == null || !users.containsKey(recipientId)) {
                throw error("Recipient not found");
            }
            DialogRec d = findPrivate(senderId, recipientId);
            if (d == null) {
                d = newPrivate(senderId, recipientId, null);
            }
            message.setId(newId());
            message.setSenderId(senderId);
            message.setRecipientId(recipientId);
            message.setDialogId(d.id);
            if (message.getDateSent() == 0) {
                message.setDateSent(System.currentTimeMillis() / 1000);
            }
            MessageRec m = new MessageRec();
            m.message = copyMessage(message);
            m.seq = ++seq;
            m.readBy.add(senderId);
            d.messages.add(m);
            d.lastMessage = message.getBody();
            d.lastActivitySeq = m.seq;
            return copyMessage(message);
        }
    }

    /** The dialog's messages, oldest first, or newest first with sortDesc("date_sent"); limit honoured. */
    public static ArrayList<QBChatMessage> dialogMessages(String dialogId, QBRequestGetBuilder builder)
            throws QBResponseException {
        synchronized (LOCK) {
            DialogRec d = dialogId == null ? null : dialogs.get(dialogId);
            if (d == null) {
                throw error("Entity you are looking for was not found.");
            }
            List<MessageRec> sorted = new ArrayList<>(d.messages);
            Collections.sort(sorted, (x, y) -> x.message.getDateSent() != y.message.getDateSent()
                    ? Long.compare(x.message.getDateSent(), y.message.getDateSent()) : Long.compare(x.seq, y.seq));
            if (builder != null && "date_sent".equals(builder.getSortDescField())) {
                Collections.reverse(sorted);
            }
            ArrayList<QBChatMessage> out = new ArrayList<>();
            for (MessageRec m : sorted) {
                out.add(copyMessage(m.message));
            }
            return limit(out, builder == null ? 0 : builder.getLimit());
        }
    }

    /** Marks the messages (all of the dialog's when no ids are given) as read by the user. */
    public static void markRead(String dialogId, Integer userId, Collection<String> messageIds)
            throws QBResponseException {
        synchronized (LOCK) {
            if (userId == null) {
                throw error("Token is required");
            }
            DialogRec d = dialogId == null ? null : dialogs.get(dialogId);
            if (d == null) {
                throw error("Entity you are looking for was not found.");
            }
            boolean all = messageIds == null || messageIds.isEmpty();
            for (MessageRec m : d.messages) {
                if (all || messageIds.contains(m.message.getId())) {
                    m.readBy.add(userId);
                }
            }
        }
    }

    public static void deleteDialog(String dialogId) throws QBResponseException {
        synchronized (LOCK) {
            // The dialog and all its messages go for both occupants at once in this stub, whereas
            // QuickBlox by default removes a dialog only for the user who deletes it.
            if (dialogId == null || dialogs.remove(dialogId) == null) {
                throw error("Entity you are looking for was not found.");
            }
        }
    }

    // ---- helpers ---------------------------------------------------------------------------------

    private static <T> ArrayList<T> limit(ArrayList<T> list, int limit) {
        // A limit of 0 or less answers every match in this stub, unlike the QuickBlox API, which
        // answers at most 100 records when no limit is given; this helper serves the
        // custom-object, dialog and message reads alike.
        if (limit > 0 && list.size() > limit) {
            return new ArrayList<>(list.subList(0, limit));
        }
        return list;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
