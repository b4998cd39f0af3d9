package com.drarodor.chapp.server;

import com.drarodor.chapp.Group;
import com.drarodor.chapp.GroupMessage;
import com.drarodor.chapp.User;
import com.drarodor.chapp.retrofit.chapp.models.CompassFilter;
import com.drarodor.chapp.server.ChappServer.HttpError;
import com.drarodor.chapp.server.ChappServer.Part;
import com.drarodor.chapp.server.ChappServer.Request;
import com.drarodor.chapp.server.ChappServer.Response;
import com.google.firebase.database.FirebaseDatabase;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

/**
 * Part of the backend stand-in (see ChappServer): the app's REST API over in-memory data. The
 * caller is known from X-Authorization-Firebase, the Firebase Authentication stand-in's token
 * "token-" + uid; a uid is "u" + the phone number's digits.
 */
public final class Backend {

    private static final String TOKEN_PREFIX = "token-";

    private final ChappServer server;
    private final Set<String> devices = new HashSet<>();
    private final Map<String, String> fcmTokens = new HashMap<>();
    private final Map<String, User> profiles = new LinkedHashMap<>();
    private final Map<String, CompassFilter> filters = new HashMap<>();
    private final Map<String, Group> groups = new LinkedHashMap<>();
    private final Map<String, Set<String>> members = new HashMap<>();
    private final Map<String, Set<String>> groupBlocked = new HashMap<>();
    private final Map<String, Set<String>> blocked = new HashMap<>();
    private final Set<String> chats = new LinkedHashSet<>();
    private final Map<String, Map<String, Long>> lastSeen = new HashMap<>();
    private final Map<String, List<GroupMessage>> messages = new HashMap<>();
    private final Map<String, List<String>> reports = new HashMap<>();
    private final Map<String, byte[]> storage = new HashMap<>();
    private long lastKeyTime;
    private int keySequence;

    Backend(ChappServer server) {
        this.server = server;
        server.route("GET", "/api/countries/{language}", r -> server.json(Countries.forLanguage(r.groups[0])));
        server.route("POST", "/api/user-device/signup", this::signUp);

        server.route("POST", "/api/profiles", this::addProfile);
        server.route("GET", "/api/profiles/current-user", r -> server.json(profileOf(caller(r))));
        server.route("PUT", "/api/profiles/current-user", this::updateProfile);
        server.route("PUT", "/api/profiles/current-user/location", this::updateLocation);
        server.route("GET", "/api/profiles/current-user/radius-filter", r -> server.json(filterOf(caller(r))));
        server.route("PUT", "/api/profiles/current-user/radius-filter", this::updateFilter);
        server.route("PUT", "/api/profiles/current-user/fcm", this::updateFcm);
        server.route("GET", "/api/profiles", this::searchProfiles);
        server.route("POST", "/api/profiles/phones", this::findByPhones);
        server.route("POST", "/api/profiles/radius-search", this::searchUsersInRadius);
        server.route("GET", "/api/profiles/{id}", this::profileOfPath);

        server.route("GET", "/api/groups", this::searchGroups);
        server.route("POST", "/api/groups", this::addGroup);
        server.route("GET", "/api/groups/current-user", this::myGroups);
        server.route("POST", "/api/groups/radius-search", this::searchGroupsInRadius);
        server.route("POST", "/api/groups/messages", r -> sendMessage(r, true));
        server.route("GET", "/api/groups/{groupId}", r -> server.json(group(r)));
        server.route("GET", "/api/groups/{groupId}/info", this::groupInfo);
        server.route("GET", "/api/groups/{groupId}/members", r -> server.json(users(membersOf(group(r)))));
        server.route("POST", "/api/groups/{groupId}/members/current-user", r -> join(group(r), caller(r)));
        server.route("DELETE", "/api/groups/{groupId}/members/current-user", this::leave);
        server.route("POST", "/api/groups/{groupId}/members/{userId}", this::invite);
        server.route("POST", "/api/groups/{groupId}/messages/indecent-request", this::report);
        server.route("GET", "/api/groups/{groupId}/messages/indecent-messages", this::reportedMessages);
        server.route("PUT", "/api/groups/{groupId}/indecent-messages/{messageId}/block-user", this::blockAuthor);
        server.route("DELETE", "/api/groups/{groupId}/indecent-messages/{messageId}", this::removeReport);
        server.route("GET", "/api/groups/{groupId}/block-users", r -> server.json(users(blockedIn(adminGroup(r)))));
        server.route("DELETE", "/api/groups/{groupId}/block-users/{userId}", this::unblockInGroup);

        server.route("GET", "/api/private-chats/current-user", this::myChats);
        server.route("PUT", "/api/private-chats/{chatId}/last-seen", this::updateLastSeen);
        server.route("POST", "/api/private-chats/messages", r -> sendMessage(r, false));
        server.route("POST", "/api/private-chats", this::addChat);
        server.route("DELETE", "/api/private-chats/{chatId}", this::deleteChat);

        server.route("GET", "/api/blocked-users/current-user", r -> server.json(users(blockedBy(caller(r)))));
        server.route("POST", "/api/blocked-users", r -> changeBlocked(r, true));
        server.route("DELETE", "/api/blocked-users", r -> changeBlocked(r, false));

        server.route("POST", "/api/storage", this::upload);
        server.route("GET", "/api/storage/{fileId}", this::download);
    }

    // --- callers and profiles ---

    private static String uidOf(String token) {
        // Only "token-" followed by a uid of "u" and 6 to 15 digits passes. Firebase
        // Authentication itself issues ID tokens as signed JWTs, which this check would refuse.
        if (token == null || !token.matches(TOKEN_PREFIX + "u[0-9]{6,15}")) {
            throw new HttpError(401, "Unknown token");
        }
        return token.substring(TOKEN_PREFIX.length());
    }

    private String caller(Request r) {
        String uid = uidOf(r.header("X-Authorization-Firebase"));
        if (!devices.contains(uid)) throw new HttpError(401, "Device not signed up");
        return uid;
    }

    private Response signUp(Request r) {
        devices.add(uidOf(r.header("firebaseToken")));
        return server.ok();
    }

    /** The national number of a uid's phone, as the app's contact search compares it. */
    static String nationalNumber(String uid) {
        String digits = uid.substring(1);
        try {
            return String.valueOf(PhoneNumberUtil.getInstance().parse("+" + digits, "").getNationalNumber());
        } catch (NumberParseException e) {
            return digits;
        }
    }

    private User profileOf(String uid) {
        User user = profiles.get(uid);
        if (user == null) throw new HttpError(404, "No profile");
        User copy = server.gson.fromJson(server.gson.toJson(user), User.class);
        copy.setChatRooms(new ArrayList<>(partnersOf(uid)));
        return copy;
    }

    private Response profileOfPath(Request r) {
        caller(r);
        return server.json(profileOf(r.groups[0]));
    }

    private List<User> users(Iterable<String> ids) {
        List<User> list = new ArrayList<>();
        for (String id : ids) {
            if (profiles.containsKey(id)) list.add(profileOf(id));
        }
        return list;
    }

    private Response addProfile(Request r) {
        String uid = caller(r);
        User user = r.json(server.gson, User.class);
        user.setId(uid);
        user.setMobileNumber(nationalNumber(uid));
        profiles.put(uid, user);
        return server.json(profileOf(uid));
    }

    private Response updateProfile(Request r) {
        String uid = caller(r);
        User old = profileOf(uid);
        User user = r.json(server.gson, User.class);
        user.setId(uid);
        user.setMobileNumber(old.getMobileNumber());
        user.setLatitude(old.getLatitude());
        user.setLongitude(old.getLongitude());
        profiles.put(uid, user);
        return server.json(profileOf(uid));
    }

    private Response updateLocation(Request r) {
        User user = profiles.get(caller(r));
        if (user == null) throw new HttpError(404, "No profile");
        JsonObject location = r.json(server.gson, JsonObject.class);
        user.setLatitude(location.get("lat").getAsDouble());
        user.setLongitude(location.get("lon").getAsDouble());
        return server.ok();
    }

    private Response updateFcm(Request r) {
        fcmTokens.put(caller(r), r.json(server.gson, JsonObject.class).get("fcmToken").getAsString());
        return server.ok();
    }

    /** The saved compass filter, or one that shows everybody aged 13 to 100. */
    private CompassFilter filterOf(String uid) {
        CompassFilter filter = filters.get(uid);
        if (filter == null) {
            filter = new CompassFilter(100, 13, uid, true, true, true);
        }
        return filter;
    }

    private Response updateFilter(Request r) {
        String uid = caller(r);
        CompassFilter filter = r.json(server.gson, CompassFilter.class);
        filter.setUserId(uid);
        filters.put(uid, filter);
        return server.ok();
    }

    private static boolean contains(String value, String search) {
        return value != null && value.toLowerCase().contains(search);
    }

    private Response searchProfiles(Request r) {
        String caller = caller(r);
        String search = r.query.getOrDefault("search", "").toLowerCase().trim();
        List<User> found = new ArrayList<>();
        for (User user : profiles.values()) {
            if (!user.getId().equals(caller) && !search.isEmpty()
                    && (contains(user.getNickname(), search) || contains(user.getFirstname(), search) || contains(user.getSurname(), search))) {
                found.add(profileOf(user.getId()));
            }
        }
        return server.json(found);
    }

    private Response findByPhones(Request r) {
        caller(r);
        Set<String> numbers = new HashSet<>();
        for (JsonElement number : r.json(server.gson, JsonObject.class).getAsJsonArray("phoneNumbers")) {
            numbers.add(number.getAsString());
        }
        List<User> found = new ArrayList<>();
        for (User user : profiles.values()) {
            if (numbers.contains(user.getMobileNumber())) found.add(profileOf(user.getId()));
        }
        return server.json(found);
    }

    /** Great-circle distance in kilometres. */
    static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** Age in whole years from a dd/MM/yyyy birth date, or -1 when it has none. */
    static int age(String birthDate) {
        if (birthDate == null) return -1;
        try {
            SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
            format.setLenient(false);
            Calendar birth = Calendar.getInstance();
            birth.setTime(format.parse(birthDate));
            Calendar today = Calendar.getInstance();
            int age = today.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
            if (today.get(Calendar.DAY_OF_YEAR) < birth.get(Calendar.DAY_OF_YEAR)) age--;
            return age;
        } catch (ParseException e) {
            return -1;
        }
    }

    /**
     * Users within the radius of the point, as the caller's filter lets through: friends (users
     * the caller has a private chat with) when friends are on, others by gender, all within the age
     * range; and each user only as their own privacy allows (friends, everybody).
     */
    private Response searchUsersInRadius(Request r) {
        String caller = caller(r);
        JsonObject request = r.json(server.gson, JsonObject.class);
        double lat = request.get("lat").getAsDouble();
        double lon = request.get("lon").getAsDouble();
        double radius = request.get("radius").getAsDouble();
        CompassFilter filter = filterOf(caller);
        Set<String> friends = partnersOf(caller);
        List<User> found = new ArrayList<>();
        for (User user : profiles.values()) {
            if (user.getId().equals(caller) || user.getLatitude() == null) continue;
            if (distanceKm(lat, lon, user.getLatitude(), user.getLongitude()) > radius) continue;
            boolean friend = friends.contains(user.getId());
            boolean wanted = friend ? filter.isVisibleFriends()
                    : "f".equals(user.getGender()) ? filter.isVisibleWomen() : filter.isVisibleMen();
            int age = age(user.getBirthDate());
            boolean ageFits = age < 0 || (age >= filter.getMinAge() && age <= filter.getMaxAge());
            boolean visible = friend ? user.isVisibilityFriends() : user.isVisibilityGlobal();
            if (wanted && ageFits && visible) found.add(profileOf(user.getId()));
        }
        return server.json(found);
    }

    // --- groups ---

    private Group group(String groupId) {
        Group group = groups.get(groupId);
        if (group == null) throw new HttpError(404, "No group " + groupId);
        return group;
    }

    /** The group of the path, for a signed-up caller. */
    private Group group(Request r) {
        caller(r);
        return group(r.groups[0]);
    }

    private Set<String> membersOf(Group group) {
        return members.computeIfAbsent(group.getId(), k -> new LinkedHashSet<>());
    }

    private Set<String> blockedIn(Group group) {
        return groupBlocked.computeIfAbsent(group.getId(), k -> new LinkedHashSet<>());
    }

    /** The group of the path, whose creator must be the caller. */
    private Group adminGroup(Request r) {
        Group group = group(r.groups[0]);
        if (!group.getCreatorId().equals(caller(r))) throw new HttpError(403, "Only the admin may do this");
        return group;
    }

    /** Groups anyone may find: all but private ones, unless the caller belongs to them. */
    private List<Group> findable(String caller, java.util.function.Predicate<Group> test) {
        List<Group> found = new ArrayList<>();
        for (Group group : groups.values()) {
            if (("private".equals(group.getType()) && !membersOf(group).contains(caller)) || !test.test(group)) continue;
            found.add(group);
        }
        found.sort(new Group.TimestampComparator().reversed());
        return found;
    }

    private Response searchGroups(Request r) {
        String caller = caller(r);
        if (r.query.containsKey("categoryId")) {
            int categoryId = Integer.parseInt(r.query.get("categoryId"));
            return server.json(findable(caller, g -> categoryId < 0 || g.getCategoryId() == categoryId));
        }
        String search = r.query.getOrDefault("search", "").toLowerCase().trim();
        return server.json(findable(caller, g -> contains(g.getName(), search)));
    }

    private Response searchGroupsInRadius(Request r) {
        String caller = caller(r);
        JsonObject request = r.json(server.gson, JsonObject.class);
        double lat = request.get("lat").getAsDouble();
        double lon = request.get("lon").getAsDouble();
        double radius = request.get("radius").getAsDouble();
        List<Group> found = findable(caller, g -> distanceKm(lat, lon, g.getLat(), g.getLon()) <= radius);
        found.sort(Comparator.comparingDouble(g -> distanceKm(lat, lon, g.getLat(), g.getLon())));
        return server.json(found);
    }

    private Response addGroup(Request r) {
        String caller = caller(r);
        Group group = r.json(server.gson, Group.class);
        if (group.getName() == null || group.getName().trim().length() < 3) throw new HttpError(400, "Name too short");
        group.setId(UUID.randomUUID().toString().replace("-", ""));
        group.setCreatorId(caller);
        group.setTimestamp(Math.max(group.getTimestamp(), lastGroupTimestamp() + 1));
        groups.put(group.getId(), group);
        membersOf(group).add(caller);
        return server.json(group);
    }

    /** Groups made in the same second still come out newest first. */
    private long lastGroupTimestamp() {
        long last = 0;
        for (Group group : groups.values()) last = Math.max(last, group.getTimestamp());
        return last;
    }

    private Response myGroups(Request r) {
        String caller = caller(r);
        List<Group> mine = new ArrayList<>();
        for (Group group : groups.values()) {
            if (membersOf(group).contains(caller)) mine.add(group);
        }
        return server.json(mine);
    }

    private Response groupInfo(Request r) {
        Group group = group(r);
        JsonObject info = new JsonObject();
        info.addProperty("numberOfUsers", membersOf(group).size());
        info.addProperty("numberOfBlockedUsers", blockedIn(group).size());
        info.addProperty("IndecentAdminRequests", reports.getOrDefault(group.getId(), new ArrayList<>()).size());
        return server.json(info);
    }

    private Response join(Group group, String uid) {
        if (blockedIn(group).contains(uid)) throw new HttpError(403, "Blocked in this group");
        membersOf(group).add(uid);
        return server.ok();
    }

    private Response leave(Request r) {
        membersOf(group(r.groups[0])).remove(caller(r));
        return server.ok();
    }

    private Response invite(Request r) {
        Group group = group(r.groups[0]);
        if (!membersOf(group).contains(caller(r))) throw new HttpError(403, "Not a member");
        if (!profiles.containsKey(r.groups[1])) throw new HttpError(404, "No user " + r.groups[1]);
        return join(group, r.groups[1]);
    }

    private GroupMessage message(String room, String messageId) {
        for (GroupMessage message : messages.getOrDefault(room, new ArrayList<>())) {
            if (message.getId().equals(messageId)) return message;
        }
        throw new HttpError(404, "No message " + messageId);
    }

    private Response report(Request r) {
        Group group = group(r);
        String messageId = r.json(server.gson, JsonObject.class).get("messageId").getAsString();
        message("rooms/" + group.getId(), messageId);
        List<String> reported = reports.computeIfAbsent(group.getId(), k -> new ArrayList<>());
        if (!reported.contains(messageId)) reported.add(messageId);
        return server.ok();
    }

    private Response reportedMessages(Request r) {
        Group group = adminGroup(r);
        List<GroupMessage> reported = new ArrayList<>();
        for (String messageId : reports.getOrDefault(group.getId(), new ArrayList<>())) {
            reported.add(message("rooms/" + group.getId(), messageId));
        }
        return server.json(reported);
    }

    /** Blocks the reported message's author in the group, which settles the report. */
    private Response blockAuthor(Request r) {
        Group group = adminGroup(r);
        GroupMessage message = message("rooms/" + group.getId(), r.groups[1]);
        blockedIn(group).add(message.getUserId());
        membersOf(group).remove(message.getUserId());
        reports.getOrDefault(group.getId(), new ArrayList<>()).remove(r.groups[1]);
        return server.ok();
    }

    private Response removeReport(Request r) {
        Group group = adminGroup(r);
        if (!reports.getOrDefault(group.getId(), new ArrayList<>()).remove(r.groups[1])) {
            throw new HttpError(404, "No report " + r.groups[1]);
        }
        return server.ok();
    }

    private Response unblockInGroup(Request r) {
        blockedIn(adminGroup(r)).remove(r.groups[1]);
        return server.ok();
    }

    // --- private chats and blocked users ---

    private static String[] participants(String chatId) {
        return chatId.split("-");
    }

    private Set<String> partnersOf(String uid) {
        Set<String> partners = new LinkedHashSet<>();
        for (String chatId : chats) {
            String[] ids = participants(chatId);
            if (ids[0].equals(uid)) partners.add(ids[1]);
            if (ids[1].equals(uid)) partners.add(ids[0]);
        }
        return partners;
    }

    private String chat(String chatId, String caller) {
        if (!chats.contains(chatId)) throw new HttpError(404, "No chat " + chatId);
        String[] ids = participants(chatId);
        if (!ids[0].equals(caller) && !ids[1].equals(caller)) throw new HttpError(403, "Not in this chat");
        return ids[0].equals(caller) ? ids[1] : ids[0];
    }

    private JsonObject chatResponse(String chatId, String caller) {
        String partnerId = chat(chatId, caller);
        User partner = profiles.get(partnerId);
        long seen = lastSeen.getOrDefault(chatId, new HashMap<>()).getOrDefault(caller, 0L);
        int unread = 0;
        for (GroupMessage message : messages.getOrDefault("user-chats/" + chatId, new ArrayList<>())) {
            if (!message.getUserId().equals(caller) && message.getTimestamp() > seen) unread++;
        }
        JsonObject response = new JsonObject();
        response.addProperty("chatId", chatId);
        response.addProperty("chatPartnerId", partnerId);
        response.addProperty("chatPartnerName", partner != null ? partner.getNickname() : null);
        response.addProperty("chatPartnerAvatarId", partner != null ? partner.getAvatarUrl() : null);
        response.addProperty("numberOfUnreadMessages", unread);
        return response;
    }

    private Set<String> blockedBy(String uid) {
        return blocked.computeIfAbsent(uid, k -> new LinkedHashSet<>());
    }

    private boolean eitherBlocked(String a, String b) {
        return blockedBy(a).contains(b) || blockedBy(b).contains(a);
    }

    private Response addChat(Request r) {
        String caller = caller(r);
        String partnerId = r.json(server.gson, JsonObject.class).get("chatPartnerId").getAsString();
        if (!profiles.containsKey(partnerId) || partnerId.equals(caller)) throw new HttpError(404, "No user " + partnerId);
        if (eitherBlocked(caller, partnerId)) throw new HttpError(403, "Blocked");
        String chatId = caller.compareTo(partnerId) < 0 ? caller + "-" + partnerId : partnerId + "-" + caller;
        chats.add(chatId);
        return server.json(chatResponse(chatId, caller));
    }

    private Response myChats(Request r) {
        String caller = caller(r);
        JsonArray mine = new JsonArray();
        for (String chatId : chats) {
            String[] ids = participants(chatId);
            if (ids[0].equals(caller) || ids[1].equals(caller)) mine.add(chatResponse(chatId, caller));
        }
        return server.json(mine);
    }

    private Response deleteChat(Request r) {
        String caller = caller(r);
        JsonObject response = chatResponse(r.groups[0], caller);
        chats.remove(r.groups[0]);
        return server.json(response);
    }

    private Response updateLastSeen(Request r) {
        String caller = caller(r);
        String chatId = r.groups[0];
        chat(chatId, caller);
        long now = System.currentTimeMillis();
        lastSeen.computeIfAbsent(chatId, k -> new HashMap<>()).put(caller, now);
        FirebaseDatabase.getInstance().getReference().child("user-chats").child(chatId).child("lastSeen").child(caller).setValue(now);
        return server.ok();
    }

    private Response changeBlocked(Request r, boolean block) {
        String caller = caller(r);
        String blockedUserId = r.json(server.gson, JsonObject.class).get("blockedUserId").getAsString();
        if (block) {
            blockedBy(caller).add(blockedUserId);
        } else {
            blockedBy(caller).remove(blockedUserId);
        }
        return server.ok();
    }

    // --- messages and files ---

    /** Firebase-like keys: they sort in the order the messages were sent. */
    private String nextKey(long now) {
        // A key is 13 digits of epoch milliseconds plus a 4-digit count of earlier keys in the
        // same millisecond. Two messages at 1000 ms therefore get 00000000010000000 and
        // 00000000010000001. Firebase push IDs are instead 20 characters from a 64-symbol
        // alphabet, with a time prefix and a random tail.
        keySequence = now == lastKeyTime ? keySequence + 1 : 0;
        lastKeyTime = now;
        return String.format("%013d%04d", now, keySequence);
    }

    /**
     * Sends a text or a file (the one part of the body) to a group or a private chat, and writes
     * it to the Firebase path the app reads. A video also gets its thumbnail, "<mediaId>-image".
     */
    private Response sendMessage(Request r, boolean toGroup) {
        String caller = caller(r);
        String chatId = r.query.get("chatId");
        String room;
        if (toGroup) {
            Group group = group(chatId);
            if (!membersOf(group).contains(caller)) throw new HttpError(403, "Not a member");
            if ("public_read_only".equals(group.getType()) && !group.getCreatorId().equals(caller)) {
                throw new HttpError(403, "Only the admin writes here");
            }
            room = "rooms/" + chatId;
        } else {
            if (eitherBlocked(caller, chat(chatId, caller))) throw new HttpError(403, "Blocked");
            room = "user-chats/" + chatId;
        }
        int typeId = Integer.parseInt(r.query.getOrDefault("mediaTypeId", "0"));
        long now = System.currentTimeMillis();
        GroupMessage message = new GroupMessage();
        message.setId(nextKey(now));
        message.setName(r.query.get("name"));
        message.setUserId(caller);
        message.setTimestamp(now);
        message.setTypeId(typeId);
        if (typeId == GroupMessage.TEXT) {
            message.setText(r.query.get("text"));
        } else {
            Part file = ChappServer.multipart(r).get("file");
            if (file == null) throw new HttpError(400, "No file");
            String mediaId = UUID.randomUUID().toString();
            storage.put(mediaId, file.content());
            if (typeId == GroupMessage.VIDEO) storage.put(mediaId + "-image", thumbnail());
            message.setMediaId(mediaId);
        }
        messages.computeIfAbsent(room, k -> new ArrayList<>()).add(message);
        FirebaseDatabase.getInstance().getReference().child(room).child("messages").child(message.getId()).setValue(message);
        return server.ok();
    }

    /** A plain grey picture standing for a video's first frame. */
    private static byte[] thumbnail() {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 64; y++) image.setRGB(x, y, 0x607D8B);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private Response upload(Request r) {
        caller(r);
        Map<String, Part> parts = ChappServer.multipart(r);
        Part file = parts.get("file");
        if (file == null || file.filename() == null) throw new HttpError(400, "No file");
        storage.put(file.filename(), file.content());
        return server.ok();
    }

    private Response download(Request r) {
        byte[] content = storage.get(r.groups[0]);
        if (content == null) throw new HttpError(404, "No file " + r.groups[0]);
        return new Response(200, content, "application/octet-stream");
    }

    // --- for the start harness and tests: what the backend holds ---

    public synchronized User profile(String uid) {
        return profiles.get(uid);
    }

    public synchronized byte[] file(String fileId) {
        return storage.get(fileId);
    }

    public synchronized String fcmToken(String uid) {
        return fcmTokens.get(uid);
    }

    public synchronized List<String> reportedMessageIds(String groupId) {
        return new ArrayList<>(reports.getOrDefault(groupId, new ArrayList<>()));
    }
}
