package com.drarodor.chapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.drarodor.chapp.Utils.SharedPrefUtil;
import com.drarodor.chapp.retrofit.chapp.AccessToken;
import com.drarodor.chapp.server.ChappServer;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.FirebaseException;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Base of the app's tests: the backend stand-in runs, the app is started as it starts itself, and
 * the main looper turns until what the test waits for has happened.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    private static final AtomicInteger NEXT_PHONE = new AtomicInteger((int) (System.nanoTime() % 100000));
    private static final Gson GSON = new Gson();
    private static final OkHttpClient HTTP = new OkHttpClient.Builder().readTimeout(10, TimeUnit.SECONDS).build();

    protected ChappServer server;
    protected Application app;

    @Before
    public void startServer() {
        server = ChappServer.start();
        app = RuntimeEnvironment.getApplication();
        ShadowLog.clear();
    }

    /** A phone number (Slovak) no other test uses. */
    protected static String newPhone() {
        return "4219" + String.format("%08d", NEXT_PHONE.incrementAndGet());
    }

    /** Turns the main looper, letting background work finish, until the condition holds. */
    protected static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        fail("Timed out waiting for " + what);
    }

    /** Lets background work and the main looper settle for a moment. */
    protected static void settle() {
        long end = System.currentTimeMillis() + 300;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    protected static <T extends Activity> T start(Class<T> activityClass, Intent intent) {
        return Robolectric.buildActivity(activityClass, intent).setup().get();
    }

    private Intent started;

    /**
     * Waits until the app starts one of its own activities (implicit intents to other apps are
     * passed over) and starts it, as the system would.
     */
    protected <T extends Activity> T next(Class<T> expected) {
        waitUntil("an activity to start", () -> {
            while (started == null) {
                Intent intent = shadowOf(app).getNextStartedActivity();
                if (intent == null) {
                    return false;
                }
                if (intent.getComponent() != null) {
                    started = intent;
                }
            }
            return true;
        });
        Intent intent = started;
        started = null;
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return start(expected, intent);
    }

    /** The texts a user sees on the activity's screen, in layout order. */
    protected static String screenText(Activity activity) {
        StringBuilder text = new StringBuilder();
        collect(activity.getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence shown = ((TextView) view).getText();
            if (shown.length() == 0) {
                shown = ((TextView) view).getHint();
            }
            if (shown != null && shown.length() > 0) {
                text.append(shown).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    /** Lets an app of another package answer this intent filter, as a gallery or camera would. */
    protected void installApp(String name, IntentFilter filter) {
        ComponentName component = new ComponentName("com.example." + name, "com.example." + name + ".Main");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    /** A gallery app holding one photo (a JPEG), whose content URI is returned. */
    protected Uri galleryPhoto() throws IntentFilter.MalformedMimeTypeException {
        IntentFilter pick = new IntentFilter(Intent.ACTION_GET_CONTENT);
        pick.addCategory(Intent.CATEGORY_OPENABLE);
        pick.addDataType("image/*");
        installApp("gallery", pick);
        Uri photo = Uri.parse("content://com.example.gallery/photo/" + NEXT_PHONE.incrementAndGet());
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(600, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        shadowOf(app.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(jpeg.toByteArray()));
        return photo;
    }

    /** Location permitted, GPS on, and a last known GPS fix at this place. */
    protected void locatedAt(double lat, double lon) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    /** Answers the activity the app started for a result (a gallery, a camera) and returns to the app. */
    protected static void answer(ActivityController<? extends Activity> controller, Intent data) {
        Intent request = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        controller.pause();
        shadowOf(controller.get()).receiveResult(request, Activity.RESULT_OK, data);
        controller.resume();
    }

    /** A laid-out row of a RecyclerView, scrolled into view. */
    protected static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        settle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Renders one row of a list through its adapter, as the list would show it. */
    protected static View row(AdapterView<?> list, int position) {
        return list.getAdapter().getView(position, null, (ViewGroup) list);
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The code the auth stand-in "sent by SMS" last, read from the log as from the phone. */
    protected static String lastSmsCode() {
        List<ShadowLog.LogItem> sms = ShadowLog.getLogsForTag("SMS");
        Matcher code = Pattern.compile("code is (\\d{6})").matcher(sms.get(sms.size() - 1).msg);
        code.find();
        return code.group(1);
    }

    /** Signs the app in with this phone through the auth stand-in. */
    protected static FirebaseUser signIn(String phone) {
        final AtomicReference<String> verification = new AtomicReference<>();
        PhoneAuthProvider.getInstance().verifyPhoneNumber(phone, 60, TimeUnit.SECONDS, null,
                new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
                    @Override
                    public void onVerificationCompleted(PhoneAuthCredential credential) {
                    }

                    @Override
                    public void onVerificationFailed(FirebaseException exception) {
                    }

                    @Override
                    public void onCodeSent(String verificationId, PhoneAuthProvider.ForceResendingToken token) {
                        verification.set(verificationId);
                    }
                });
        waitUntil("the code", () -> verification.get() != null);
        FirebaseAuth.getInstance().signInWithCredential(PhoneAuthProvider.getCredential(verification.get(), lastSmsCode()));
        return FirebaseAuth.getInstance().getCurrentUser();
    }

    /** Calls the backend stand-in as the user with this uid. */
    protected String call(String uid, String method, String path, Object body) {
        RequestBody requestBody = body == null ? (method.equals("GET") ? null : RequestBody.create(null, new byte[0]))
                : RequestBody.create(MediaType.parse("application/json"), GSON.toJson(body));
        Request request = new Request.Builder().url(server.url() + path).method(method, requestBody)
                .header("X-Authorization-Firebase", "token-" + uid).header("firebaseToken", "token-" + uid).build();
        try (Response response = HTTP.newCall(request).execute()) {
            String answer = response.body().string();
            if (!response.isSuccessful()) {
                throw new IllegalStateException(method + " " + path + ": " + response.code() + " " + answer);
            }
            return answer;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts a private chat between two users, as the first of them would; returns its id. */
    protected String newChat(User from, User to) {
        return GSON.fromJson(call(from.getId(), "POST", "api/private-chats",
                java.util.Collections.singletonMap("chatPartnerId", to.getId())), com.google.gson.JsonObject.class)
                .get("chatId").getAsString();
    }

    /** Sends a text message as this user to a private chat ("private-chats") or a group ("groups"). */
    protected void sendText(User from, String chats, String chatId, String text) {
        call(from.getId(), "POST", "api/" + chats + "/messages?mediaTypeId=0&chatId=" + chatId
                + "&name=" + from.getNickname() + "&text=" + text.replace(" ", "%20"), null);
    }

    /** Sends a file message (GroupMessage.AUDIO, VIDEO or IMAGE) as this user; returns its media id. */
    protected String sendFile(User from, String chats, String chatId, int type) {
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", "upload", RequestBody.create(MediaType.parse("application/octet-stream"), new byte[]{1, 2, 3}))
                .build();
        Request request = new Request.Builder().url(server.url() + "api/" + chats + "/messages?chatId=" + chatId
                + "&mediaTypeId=" + type + "&name=" + from.getNickname()).post(body)
                .header("X-Authorization-Firebase", "token-" + from.getId()).build();
        try (Response response = HTTP.newCall(request).execute()) {
            assertEquals(200, response.code());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        String mediaId = null;
        String path = (chats.equals("groups") ? "rooms/" : "user-chats/") + chatId + "/messages";
        for (DataSnapshot message : firebase(path).getChildren()) {
            mediaId = message.getValue(GroupMessage.class).getMediaId();
        }
        return mediaId;
    }

    /** Puts this user at a place, as their phone would report it. */
    protected void placeAt(User user, double lat, double lon) {
        java.util.Map<String, Double> location = new java.util.HashMap<>();
        location.put("lat", lat);
        location.put("lon", lon);
        call(user.getId(), "PUT", "api/profiles/current-user/location", location);
    }

    /** A group made on the backend by its creator. */
    protected Group newGroup(User creator, String name, String type, int categoryId, double lat, double lon) {
        Group group = new Group();
        group.setName(name);
        group.setDatabaseName(name.toLowerCase());
        group.setType(type);
        group.setCategoryId(categoryId);
        group.setDisplayLocation("Bratislava");
        group.setLat(lat);
        group.setLon(lon);
        group.setTimestamp(System.currentTimeMillis() / 1000);
        return GSON.fromJson(call(creator.getId(), "POST", "api/groups", group), Group.class);
    }

    protected void join(User user, Group group) {
        call(user.getId(), "POST", "api/groups/" + group.getId() + "/members/current-user", null);
    }

    /** What the Firebase stand-in holds at this path, read as the app reads it. */
    protected static DataSnapshot firebase(String path) {
        AtomicReference<DataSnapshot> snapshot = new AtomicReference<>();
        FirebaseDatabase.getInstance().getReference().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                snapshot.set(dataSnapshot);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        waitUntil(path, () -> snapshot.get() != null);
        return snapshot.get();
    }

    /** The profile a user fills in at sign-up. */
    protected static User profile(String nickname, String gender, String birthDate) {
        User user = new User();
        user.setNickname(nickname);
        user.setFirstname(nickname + "first");
        user.setSurname(nickname + "last");
        user.setGender(gender);
        user.setBirthDate(birthDate);
        user.setStatus("Hi, I am " + nickname);
        user.setVisibilityFriends(true);
        user.setVisibilityGlobal(true);
        return user;
    }

    /** A user made on the backend directly, as another phone would: signed up, with a profile. */
    protected User newUser(String nickname, String gender, String birthDate) {
        String uid = "u" + newPhone();
        call(uid, "POST", "api/user-device/signup", null);
        return GSON.fromJson(call(uid, "POST", "api/profiles", profile(nickname, gender, birthDate)), User.class);
    }

    /** Signs the app in as a new user with a profile, as the login check leaves it. */
    protected User signedInUser(String nickname) {
        FirebaseUser firebaseUser = signIn(newPhone());
        call(firebaseUser.getUid(), "POST", "api/user-device/signup", null);
        User created = GSON.fromJson(call(firebaseUser.getUid(), "POST", "api/profiles",
                profile(nickname, "m", "01/01/1990")), User.class);
        AccessToken.INSTANCE.setToken("token-" + firebaseUser.getUid());
        SharedPrefUtil.putObject("USER", created, app);
        return created;
    }
}
